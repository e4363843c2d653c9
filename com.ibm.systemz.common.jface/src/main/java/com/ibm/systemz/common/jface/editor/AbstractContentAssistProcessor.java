/*
 * Supplies completion proposals and context information for an Eclipse text editor, letting
 * repeated presses of the content-assist key cycle through a language's proposal categories. The
 * ContentAssistant's session callbacks set the startingAnew, restarting and currentCategory
 * fields, and computeCompletionProposals reads them to decide whether to stay on the current
 * category or move to the next. Reconciler events are recorded so proposal computation can wait
 * briefly while the model is still being lexed. Every proposal, whether from the subclass or from
 * content assist extensions, ends up in a sorted array. Extension proposals are wrapped in
 * LazyCompletionProposal, which re-indents multi-line text and hands the edit to the subclass's
 * updateDocument.
 */
package com.ibm.systemz.common.jface.editor;

import com.ibm.ftt.common.language.manager.contentassist.PossibleProposal;
import com.ibm.systemz.common.editor.extensionpoints.contentassist.IContentAssistInvocationContext;
import com.ibm.systemz.common.editor.extensionpoints.contentassist.SimpleCompletionProposal;
import com.ibm.systemz.common.editor.extensionpoints.internal.ContentAssistExtensionsUtil;
import com.ibm.systemz.common.jface.Messages;
import com.ibm.systemz.common.jface.Tracer;
import com.ibm.systemz.common.jface.editor.parse.IReconcilerEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionListenerExtension;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationPresenter;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;
import org.eclipse.ui.services.IDisposable;

/**
 * A content assist processor that populates only the chosen category of proposals.
 * 
 */
public abstract class AbstractContentAssistProcessor implements IContentAssistProcessor,
    ICompletionListener, ICompletionListenerExtension, IDisposable, IReconcilerEventListener {

    public static final String copyright = "Licensed Materials - Property of IBM"
        + " 5724T07 (C) Copyright IBM Corp. 2010 All Rights Reserved."
        + " US Government Users Restricted Rights - Use, duplication"
        + " or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    /**
     * Assistant this processor configures and listens to; dispose sets it to null, so no method
     * that uses it should run after dispose.
     */
    ContentAssistant contentAssistant;
    /**
     * True from the end of a session until the first proposal computation of the next one, so that
     * first computation keeps category 0 instead of advancing.
     */
    boolean startingAnew = true;
    /**
     * Set by assistSessionRestarted and cleared on the next computation, so a restart keeps the
     * current category and allows a longer wait for lexing.
     */
    boolean restarting = false;
    /**
     * Becomes true only after a key binding has been found and repeated-invocation mode set up;
     * until then each session start retries the lookup.
     */
    boolean initialized = false;
    /**
     * Key binding of the content-assist command; shown in the status message as the key that moves
     * to the next category.
     */
    TriggerSequence triggerSequence;

    /**
     * Looked up once, in the constructor; index 0 is the category each session starts on.
     */
    ContentAssistExtensionsUtil.Category[] categories;
    int currentCategory = 0;

    /**
     * Starts at -1, meaning no reconciler event has been received yet.
     */
    int lastReconcilerEvent = -1;
    boolean initialLexComplete = false;
    /**
     * Offset of the latest computeCompletionProposals call;
     * LazyCompletionProposal.apply(IDocument) replaces text up to this offset.
     */
    int mostRecentOffset = 0;

    public AbstractContentAssistProcessor(ContentAssistant contentAssistant) {
        this.contentAssistant = contentAssistant;
        // Registering as completion listener is what makes the session callbacks below drive
        // category cycling.
        this.contentAssistant.addCompletionListener(this);
        this.contentAssistant.enableAutoActivation(true);
        this.contentAssistant.setAutoActivationDelay(500);
        this.contentAssistant.setProposalPopupOrientation(ContentAssistant.PROPOSAL_OVERLAY);
        this.contentAssistant
            .setContextInformationPopupOrientation(ContentAssistant.CONTEXT_INFO_ABOVE);
        // Runs in the superclass constructor, so a subclass's getExtensionLanguage must not depend
        // on the subclass's own instance fields, which are not yet assigned at this point.
        categories = ContentAssistExtensionsUtil.getCategories(getExtensionLanguage());
    }

    /**
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#computeContextInformation(org.eclipse.jface.text.ITextViewer,
     *      int)
     */
    public IContextInformation[] computeContextInformation(ITextViewer textViewer, int offset) {
        // Context information comes only from the registered extensions for this language; the
        // processor adds none of its own.
        List<IContextInformation> extensionInformation = ContentAssistExtensionsUtil
            .computeContextInformation(getExtensionLanguage(),
                createInvocationContext(offset, textViewer));
        return extensionInformation
            .toArray(new IContextInformation[] {});
    }

    /**
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#computeCompletionProposals(org.eclipse.jface.text.ITextViewer,
     *      int)
     */
    public ICompletionProposal[] computeCompletionProposals(ITextViewer textViewer, int offset) {
        ArrayList<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
        // Recorded before anything else, because every proposal's apply(IDocument) uses it as the
        // end of the replaced range.
        mostRecentOffset = offset;

        boolean isRestarting;

        // Only a repeated invocation inside the same session advances the category; the first call
        // of a session or a call after a restart keeps it. With three categories, calls in one
        // session show 0, then 1, then 2, then 0 again.
        if (!startingAnew && !restarting) {
            currentCategory = nextCategory();
            isRestarting = false;
        } else {
            isRestarting = restarting;
        }

        // Both flags are cleared so the next invocation in this session counts as a repeat and
        // moves on to the next category.
        startingAnew = false;
        restarting = false;

        // The wait happens only once at least one reconciler event has arrived; before that,
        // proposals are computed at once.
        if (initialLexComplete) {
            waitForLexComplete(isRestarting);
        }

        // Needs at least one category; with a single category nextCategory returns 0 and no status
        // message is shown.
        String nextCategory = categories[nextCategory()].getName();
        if (categories.length > 1) {
            final String statusMessage = Messages
                .bind(Messages.AbstractContentAssistProcessor_VIEW_NEXT_PROPOSALS,
                    new Object[] { triggerSequence, nextCategory });
            // syncExec runs the status update on the UI thread whichever thread is computing
            // proposals, and blocks until it has run.
            Display.getDefault().syncExec(new Runnable() {
                public void run() {
                    contentAssistant.setStatusMessage(statusMessage);
                }
            });
        }

        // The subclass computes proposals only for the default and template categories; any other
        // category gets extension proposals alone.
        if (categories[currentCategory].isDefault()) {
            proposals.addAll(computeContentAssistProposals(textViewer, mostRecentOffset));
        } else if (categories[currentCategory].isTemplate()) {
            proposals.addAll(computeTemplateProposals(textViewer, mostRecentOffset));
        }

        List<SimpleCompletionProposal> extensionProposals = ContentAssistExtensionsUtil
            .computeCompletionProposals(getExtensionLanguage(),
                categories[currentCategory].getId(), createInvocationContext(offset,
                    textViewer));
        if (extensionProposals != null) {
            for (SimpleCompletionProposal p : extensionProposals) {
                // Wrapping extension proposals gives them the same indentation, validation and
                // apply behaviour as the subclass's proposals.
                proposals.add(new LazyCompletionProposal(p.getDisplayString(), p
                    .getReplacementString(), p.getImage(), p.getContextInformation(), p
                    .getAdditionalProposalInfo(), p.getReplacementOffset()));
            }
        }

        // Subclass and extension proposals are merged into a single list ordered by display string
        // without regard to case.
        Collections.sort(proposals, new Comparator<ICompletionProposal>() {
            public int compare(ICompletionProposal proposal1, ICompletionProposal proposal2) {
                return proposal1.getDisplayString().compareToIgnoreCase(proposal2.getDisplayString());
            }
        });

        return proposals.toArray(new ICompletionProposal[] {});
    }

    /**
     * Update the document : apply the proposal changes
     * 
     * @param document
     */
    protected abstract void updateDocument(IDocument document, int replacementOffset,
        int replacementLength, String replacementString, IRewriteTarget target);

    /*
     * Format the replacement string when the replacement offset includes syntactic constructs *
     * string[] contains { displayString, replacementString }
     */
    protected abstract String[] formatReplacementString(PossibleProposal proposal);

    /**
     * Computes the proposals of the default category.
     */
    protected abstract List<ICompletionProposal> computeContentAssistProposals(
        ITextViewer textViewer, int offset);

    /**
     * Computes the proposals of the template category.
     */
    protected abstract List<ICompletionProposal> computeTemplateProposals(ITextViewer textViewer,
        int offset);

    /**
     * Returns the language used to look up the content assist extensions.
     */
    abstract protected ContentAssistExtensionsUtil.LANGUAGE getExtensionLanguage();
    
    /**
     * Factory method to create the content assist invocation context.
     * @param offset
     * @param textViewer
     * @return
     */
    abstract protected IContentAssistInvocationContext createInvocationContext (int offset, ITextViewer textViewer);

    /**
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.text.contentassist.ICompletionListener#assistSessionEnded(org.eclipse.jface.text.contentassist.ContentAssistEvent)
     */
    public void assistSessionEnded(ContentAssistEvent event) {
        // Ending a session resets cycling so the next session begins again on the first category.
        startingAnew = true;
        currentCategory = 0;
    }

    /**
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.text.contentassist.ICompletionListener#assistSessionStarted(org.eclipse.jface.text.contentassist.ContentAssistEvent)
     */
    public void assistSessionStarted(ContentAssistEvent event) {
        if (!initialized) {
            IBindingService bindingService = PlatformUI
                .getWorkbench().getAdapter(IBindingService.class);
            // If the workbench has no IBindingService adapter this dereference fails; the binding
            // found is the one for the standard content-assist proposals command.
            triggerSequence = bindingService
                .getBestActiveBindingFor("org.eclipse.ui.edit.text.contentAssist.proposals"); //$NON-NLS-1$
            // Repeated-invocation mode needs a KeySequence trigger, so a binding of another kind,
            // or none, leaves initialized false and the lookup is tried again at the next session
            // start.
            if (triggerSequence instanceof KeySequence) {
                contentAssistant.setRepeatedInvocationMode(true);
                contentAssistant.setStatusLineVisible(true);
                contentAssistant.setShowEmptyList(true);
                contentAssistant.setRepeatedInvocationTrigger((KeySequence) triggerSequence);
                initialized = true;
            }
        }
    }

    /**
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.text.contentassist.ICompletionListener#assistSessionRestarted(org.eclipse.jface.text.contentassist.ContentAssistEvent)
     */
    public void assistSessionRestarted(ContentAssistEvent event) {
        restarting = true;
    }

    /**
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.text.contentassist.ICompletionListenerExtension#selectionChanged(org.eclipse.jface.text.contentassist.ICompletionProposal,
     *      boolean)
     */
    public void selectionChanged(ICompletionProposal proposal, boolean smartToggle) {
    }

    /**
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#getContextInformationValidator()
     */
    public IContextInformationValidator getContextInformationValidator() {
        return new ContextInformationValidator();
    }

    /**
     * Delegates to the context information itself when it implements the validator or presenter
     * interface; otherwise the information stays valid only while the caret is on the line where
     * it was installed.
     */
    protected class ContextInformationValidator implements IContextInformationValidator,
        IContextInformationPresenter {

        IContextInformation info;
        IDocument document;
        int line;

        public void install(IContextInformation info, ITextViewer viewer, int offset) {
            this.info = info;
            this.document = viewer.getDocument();
            try {
                // If the offset cannot be mapped to a line, line keeps its previous value, which
                // is 0 on first install.
                this.line = viewer.getDocument().getLineOfOffset(offset);
            } catch (BadLocationException e) {
                e.printStackTrace();
            }

            // Validator is checked first, so information implementing both interfaces is installed
            // only once, through the validator path.
            if (info instanceof IContextInformationValidator) {
                ((IContextInformationValidator) info).install(info, viewer, offset);
            } else if (info instanceof IContextInformationPresenter) {
                ((IContextInformationPresenter) info).install(info, viewer, offset);
            }
        }

        public boolean isContextInformationValid(int offset) {
            if (info instanceof IContextInformationValidator) {
                return ((IContextInformationValidator) info).isContextInformationValid(offset);
            } else {
                try {
                    if (line != document.getLineOfOffset(offset)) {
                        return false;
                    }
                    return true;
                } catch (BadLocationException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }

        public boolean updatePresentation(int offset, TextPresentation presentation) {
            if (info instanceof IContextInformationPresenter) {
                return ((IContextInformationPresenter) info).updatePresentation(offset,
                    presentation);
            }
            // False means the presentation was left unchanged.
            return false;
        }
    }

    /**
     * Stores a replacement string and the offset where replacement starts; the end of the replaced
     * range is supplied at apply time by the caret offset or by mostRecentOffset.
     */
    protected class LazyCompletionProposal implements ICompletionProposal,
        ICompletionProposalExtension2 {
        
        protected Image image;
        protected String displayString;
        protected IContextInformation contextInformation;
        protected String additionalProposalInfo;

        protected String replacementString;
        protected int replacementOffset;

        public LazyCompletionProposal(PossibleProposal proposal, int currentOffset) {
            super();
            this.displayString = proposal.getDisplayString();
            this.replacementString = proposal.getDecoratedProposedString();
            this.image = proposal.getImage();
            this.contextInformation = proposal.getContextInformation();
            this.additionalProposalInfo = proposal.getAdditionalProposalInfo();
            // Replacement starts at the beginning of the word being typed: at offset 120 with
            // current word "MOV", replacementOffset is 117.
            this.replacementOffset = (proposal.getCurrentWord() != null) ? currentOffset
                - proposal.getCurrentWord().length() : currentOffset;
            
            //Format display and string when the string contains meta characters.
        	String[] formattedReplacements = formatReplacementString(proposal);
        	this.displayString = formattedReplacements[0];
        	this.replacementString = formattedReplacements[1];            
        	
        }

        public LazyCompletionProposal(String displayString, String replacementString, Image image,
            IContextInformation contextInformation, String additionalProposalInfo,
            int replacementOffset) {
            this.displayString = displayString;
            this.replacementString = replacementString;
            this.image = image;
            this.contextInformation = contextInformation;
            this.additionalProposalInfo = additionalProposalInfo;
            this.replacementOffset = replacementOffset;
        }

        /**
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.text.contentassist.ICompletionProposal#apply(org.eclipse.jface.text.IDocument)
         */

        public void apply(IDocument document) {
            try {
                // The replacement column is replacementOffset minus the start of its line; if the
                // line starts at 100 and replacementOffset is 108, each following line gets 8
                // spaces.
                int lineOffset = document.getLineOffset(document.getLineOfOffset(replacementOffset));
                String proposal =
                    insertIndentation(replacementString, replacementOffset - lineOffset,
                        document);
                // Replaces from replacementOffset to the offset of the latest proposal
                // computation, covering the partially typed word.
                document.replace(replacementOffset, mostRecentOffset - replacementOffset, proposal);
            } catch (BadLocationException ble) {
                Tracer.trace(AbstractContentAssistProcessor.class, 1, ble
                    .getLocalizedMessage(), ble);
                ble.printStackTrace();
            }
        }

        /**
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.text.contentassist.ICompletionProposalExtension#getAdditionalProposalInfo()
         */

        public String getAdditionalProposalInfo() {
            return additionalProposalInfo;
        }

        public void setAdditionalProposalInfo(String additionalProposalInfo) {
            this.additionalProposalInfo = additionalProposalInfo;
        }

        /**
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.text.contentassist.ICompletionProposal#getContextInformation()
         */

        public IContextInformation getContextInformation() {
            return contextInformation;
        }

        /**
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.text.contentassist.ICompletionProposal#getDisplayString()
         */

        public String getDisplayString() {
            return displayString;
        }

        /**
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.text.contentassist.ICompletionProposal#getImage()
         */

        public Image getImage() {
            return image;
        }

        /**
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.text.contentassist.ICompletionProposal#getSelection(org.eclipse.jface.text.IDocument)
         */

        public Point getSelection(IDocument document) {
            String proposal = replacementString;
            // Fallback caret position, the end of the unindented text, which stays in use if a
            // BadLocationException is thrown below.
            int offset = replacementOffset + proposal.length();
            try {

                int lineOffset = document.getLineOffset(document.getLineOfOffset(replacementOffset));
                proposal =
                    insertIndentation(proposal, replacementOffset - lineOffset,
                        document);

                // For multi-line text the caret goes to the end of the first inserted line;
                // indentation is added only after delimiters, so that index is the same in the raw
                // and indented text.
                if (document.computeNumberOfLines(proposal) > 1) {
                    String[] dl = document.getLegalLineDelimiters();
                    Vector<String> delimiters = new Vector<String>(dl.length);
                    for (String d : dl) {
                        delimiters.add(d);
                    }
                    // Longest delimiters first, so "\r\n" is matched before "\r".
                    Collections.sort(delimiters, new Comparator<String>() {
                        public int compare(String delimiter1, String delimiter2) {
                            return delimiter2.length() - delimiter1.length();
                        }
                    });
                    int index = 0;
                    boolean found = false;
                    for (index = 0; index < proposal.length(); index++) {
                        for (int j = 0; j < delimiters.size(); j++) {
                            if (proposal.substring(index).startsWith(delimiters.get(j))) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            break;
                        }
                    }
                    // Example: inserting "IF X\n  END-IF" at offset 200 finds the delimiter at
                    // index 4, placing the caret at 204.
                    offset = replacementOffset + index;
                } else {
                    offset = replacementOffset + proposal.length();
                }
            } catch (BadLocationException ble) {
                Tracer.trace(AbstractContentAssistProcessor.class, 1, ble
                    .getLocalizedMessage(), ble);
                ble.printStackTrace();
            }

            // Zero length means a caret with no selected text.
            return new Point(offset, 0);
        }

        /**
         * Inserts spaces at line breaks to maintain indentation
         * 
         * @param string
         * @param indentationLength
         * @param document
         * @return String
         */
        private String insertIndentation(String string, int indentationLength, IDocument document) {
            // Indentation is made of spaces only, one per column of the replacement offset.
            StringBuffer indent = new StringBuffer(indentationLength);
            for (int i = 0; i < indentationLength; i++) {
                indent.append(" "); //$NON-NLS-1$
            }
            String[] dl = document.getLegalLineDelimiters();
            Vector<String> delimiters = new Vector<String>(dl.length);
            for (String d : dl) {
                delimiters.add(d);
            }

            // Sorting longest first keeps a two-character delimiter such as "\r\n" from being
            // matched as "\r" followed by a separate "\n".
            Collections.sort(delimiters, new Comparator<String>() {
                public int compare(String delimiter1, String delimiter2) {
                    return delimiter2.length() - delimiter1.length();
                }
            });

            StringBuffer followBuffer = new StringBuffer(string.length());

            int foundMatch = -1;

            for (int i = 0; i < string.length(); i++) {

                foundMatch = -1;

                for (int j = 0; j < delimiters.size(); j++) {
                    if (string.substring(i).startsWith(delimiters.get(j))) {
                        foundMatch = j;
                        break;
                    }
                }

                // A delimiter is copied whole, followed by the indent, and i skips past the
                // delimiter's remaining characters; for "A\r\nB" with indentation 2 the result is
                // "A\r\n  B".
                if (foundMatch >= 0) {
                    followBuffer.append(string.substring(i, i
                        + delimiters.get(foundMatch).length()));
                    followBuffer.append(indent.toString());
                    i = i + delimiters.get(foundMatch).length() - 1;
                } else {
                    followBuffer.append(string.charAt(i));
                }
            }
            return followBuffer.toString();
        }

        /**
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.text.contentassist.ICompletionProposalExtension2#selected(org.eclipse.jface.text.ITextViewer,
         *      boolean)
         */

        public void selected(ITextViewer viewer, boolean smartToggle) {
        }

        /**
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.text.contentassist.ICompletionProposalExtension2#unselected(org.eclipse.jface.text.ITextViewer)
         */

        public void unselected(ITextViewer viewer) {
        }

        /**
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.text.contentassist.ICompletionProposalExtension2#validate(IDocument,
         *      int, DocumentEvent)
         */

        public boolean validate(IDocument document, int offset, DocumentEvent event) {
            try {
                // Moving the caret before the start of the replacement drops the proposal.
                if (offset < replacementOffset) {
                    return false;
                }
                // Text typed since replacementOffset must be a case-insensitive prefix of the
                // display string: "mo" keeps "MOVE", "mx" drops it.
                String prefix = document.get(replacementOffset, offset - replacementOffset);
                return displayString.toLowerCase().startsWith(prefix.toLowerCase());
            } catch (BadLocationException e) {
                return false;
            }
        }

        /**
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.text.contentassist.ICompletionProposalExtension2#apply(org.eclipse.jface.text.ITextViewer,
         *      char, int, int)
         */

        public void apply(ITextViewer viewer, char trigger, int stateMask, int offset) {
            try {
                IDocument document = viewer.getDocument();
                int lineOffset = document.getLineOffset(document.getLineOfOffset(replacementOffset));
                String proposal =
                    insertIndentation(replacementString, replacementOffset - lineOffset,
                        document);
                if (viewer instanceof ITextViewerExtension) {
                    // Replaced length is what was typed since replacementOffset plus any selected
                    // text: replacementOffset 117, offset 120 and a 2-character selection give
                    // length 5.
                    updateDocument(document, replacementOffset, offset - replacementOffset
                        + viewer.getSelectedRange().y, proposal, ((ITextViewerExtension) viewer)
                        .getRewriteTarget());
                } else {
                    // Without ITextViewerExtension there is no rewrite target, so updateDocument
                    // receives null and must handle that case.
                    updateDocument(document, replacementOffset, offset - replacementOffset
                        + viewer.getSelectedRange().y, proposal, null);
                }
            } catch (BadLocationException ble) {
                Tracer.trace(AbstractContentAssistProcessor.class, 1, ble
                    .getLocalizedMessage(), ble);
                ble.printStackTrace();
            }
        }
    }

    /**
     * Cleans up the allocated resources.
     */
    public void dispose() {
        // Clears references only; the listener registered in the constructor is not removed here.
        contentAssistant = null;
        triggerSequence = null;
    }

    /**
     * Records the most recent reconciler event and marks the initial lex as complete.
     * 
     * @param eventType
     */
    public void reconcilerEvent(int eventType) {
        // Stored so waitForLexComplete can tell whether the reconciler is still busy.
        lastReconcilerEvent = eventType;

        if (!initialLexComplete && eventType == LEX_OF_ALL_RESOURCES_COMPLETE) {
        }

        // Set after the first event of any type, which switches on the wait in
        // computeCompletionProposals.
        initialLexComplete = true;
    }

    /**
     * Waits, up to a time limit, while the last reconciler event reports that the model is
     * still being updated.
     */
    private synchronized void waitForLexComplete(boolean restarting) {
        // A restart may wait up to 15 seconds, a normal invocation up to 5; the loop also ends as
        // soon as the last event is not one of the four busy states.
        long endTime = System.currentTimeMillis() + (restarting ? 15000 : 5000);
        while (System.currentTimeMillis() < endTime
            && (lastReconcilerEvent == LEX_BEGINING
                || lastReconcilerEvent == RECONCILIATION_STARTING
                || lastReconcilerEvent == LEX_OF_MAIN_RESOURCE_COMPLETE || lastReconcilerEvent == CANCEL_REQUESTED)) {
            try {
                // On restart, pending UI events are dispatched instead of sleeping, with a status
                // message telling the user proposals are being recalculated.
                if (restarting) {
                    contentAssistant
                        .setStatusMessage(Messages.AbstractContentAssistProcessor_RECALCULATING_PROPOSALS);
                    Display.getDefault().readAndDispatch();
                } else {
                    // wait releases this object's monitor, which is why the method is
                    // synchronized; the 50 ms timeout means the loop polls even if no notify
                    // comes.
                    this.wait(50);
                }
            } catch (Exception ble) {
                Tracer.trace(AbstractContentAssistProcessor.class, 3, ble
                    .getLocalizedMessage(), ble);
                ble.printStackTrace();
            }
        }
    }

    /**
     * Index after the current category, wrapping around: with three categories, 2 gives 0.
     */
    private int nextCategory() {
        if (currentCategory + 1 >= categories.length) {
            return 0;
        }
        return currentCategory + 1;
    }
}
