package com.ibm.systemz.common.jface.editor;

import com.ibm.systemz.common.editor.cache.CharsetEncoding;
import com.ibm.systemz.common.editor.parse.SectionedParseController;
import com.ibm.systemz.common.jface.Tracer;
import com.ibm.systemz.common.jface.editor.parse.ReconcilingStrategy;
import com.ibm.systemz.common.jface.hexwidget.TextToHexConversionUtility;
import com.ibm.systemz.common.jface.preferences.PreferenceUtils;

import java.util.ArrayList;
import java.util.Stack;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultLineTracker;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.DocumentRewriteSession;
import org.eclipse.jface.text.DocumentRewriteSessionType;
import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IBlockTextSelection;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentAdapter;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextPresentationListener;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.JFaceTextUtil;
import org.eclipse.jface.text.TabsToSpacesConverter;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.services.IDisposable;

public class CommonProjectionViewer extends ProjectionViewer implements
		IDisposable, IPropertyChangeListener, ITextPresentationListenerApplier {

	public static final String copyright = "Licensed Materials - Property of Example Corp. 0000X00 (C) Copyright Example Corp. 2010, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	/**
	 * An empty array means no custom tab stops; shifting then uses the indent prefix width.
	 */
	private int[] customTabStops = new int[0];
	private CommonSourceViewerConfiguration configuration = null;
	private CommonTabsToSpacesConverter t2sConverter = null;
	private IPreferenceStore editorPreferenceStore = null;
	private String customTabStopsPreferenceKey = null;
	private CommonFindReplaceDocumentAdapter findReplaceDA = null;
	private boolean ignoreSelectsAndReveals = false;
	private TextToHexConversionUtility conversionUtility = null;

	/**
	 * Create a new CommonProjectionViewer
	 * 
	 * @param parent
	 *            the SWT parent control
	 * @param ruler
	 *            the vertical ruler used by this source viewer
	 * @param overviewRuler
	 *            the overview ruler used by this source viewer
	 * @param showsAnnotationOverview
	 *            <code>true</code> if the overview ruler should be visible,
	 *            <code>false</code> otherwise
	 * @param styles
	 *            the SWT style bits used to create the text widget
	 * @see org.eclipse.jface.text.source.SourceViewer#SourceViewer(Composite,
	 *      IVerticalRuler, IOverviewRuler, boolean, int)
	 */
	public CommonProjectionViewer(Composite parent, IVerticalRuler ruler,
			IOverviewRuler overviewRuler, boolean showsAnnotationOverview,
			int styles) {
		super(parent, ruler, overviewRuler, showsAnnotationOverview, styles);
	}

	@Override
	public void configure(SourceViewerConfiguration configuration) {
		// The text widget's tab width is reduced to one column after the superclass applies the
		// configuration.
		super.configure(configuration);
		// Use a tab width of a single column; tab stops are handled by the
		// tabs-to-spaces converter
		this.getTextWidget().setTabs(1);

		// Other configuration types leave this field as it was, and most methods here dereference
		// it.
		if (configuration instanceof CommonSourceViewerConfiguration) {
			this.configuration = ((CommonSourceViewerConfiguration) configuration);
		}
	}

	/**
	 * Get the Custom Tab Stops settings from the passed IPreferenceStore, and
	 * register appropriate listeners for changes.
	 * 
	 * @param store
	 *            The preference store containing the custom tab stops
	 *            preference
	 * @param preferenceKey
	 *            The key to the custom tab stop preference
	 */
	public void setCustomTabStops(IPreferenceStore store, String preferenceKey) {
		String spaceSeparatedIntegerList = store.getString(preferenceKey);
		this.customTabStops = PreferenceUtils
				.getCustomTabStops(spaceSeparatedIntegerList);

		// Ensure that there is a CommonTabsToSpacesConverter installed
		if (this.t2sConverter == null) {
			// setTabsToSpacesConverter wraps this converter and assigns t2sConverter, so the call
			// at the end of this block always finds a converter.
			TabsToSpacesConverter tabToSpacesConverter = new TabsToSpacesConverter();
			tabToSpacesConverter.setLineTracker(new DefaultLineTracker());
			tabToSpacesConverter
					.setNumberOfSpacesPerTab(configuration.getTabWidth(this));
			setTabsToSpacesConverter(tabToSpacesConverter);
		}
		this.t2sConverter.setCustomTabStops(customTabStops);

		// Detaches from the previous store so that only one store drives tab-stop updates.
		if (editorPreferenceStore != null)
			editorPreferenceStore.removePropertyChangeListener(this);
		editorPreferenceStore = store;
		editorPreferenceStore.addPropertyChangeListener(this);

		this.customTabStopsPreferenceKey = preferenceKey;
	}

	/**
	 * The whole shift is one compound change, so a single undo reverts every line.
	 */
	@Override
	protected void shift(boolean useDefaultPrefixes, boolean right,
			boolean ignoreWhitespace) {
		DocumentRewriteSession rewriteSession = null;
		this.getRewriteTarget().beginCompoundChange();
		IDocument d = this.getDocument();
		boolean bUseCustomTabStops = true;
		try {

			if (d instanceof IDocumentExtension4)
				rewriteSession = ((IDocumentExtension4) d)
						.startRewriteSession(DocumentRewriteSessionType.SEQUENTIAL);

			ITextSelection selection = (ITextSelection) this.getSelection();

			int lineNumber = d.getLineOfOffset(selection.getOffset());
			int endLineNumber = selection.getEndLine();

			boolean seqnumManagementEnabled = this.configuration
					.getSequenceNumberAutoEditStrategy()
					.getSeqnumManagementEnabled();
			int leftCodeMargin = this.configuration
					.getSequenceNumberAutoEditStrategy().getLeftCodeMargin();
			int rightCodeMargin = this.configuration
					.getSequenceNumberAutoEditStrategy().getRightCodeMargin();

			// A selection spanning several lines is shifted by the indent prefix width only, never
			// to tab stops.
			if (endLineNumber > lineNumber) {
				// Don't use tabstops for multi-line block shifting
				bUseCustomTabStops = false;
			}
			for (int line = lineNumber; line <= endLineNumber; line++) {
				int indentLength = 4;
				int lineOffset = getDocument().getLineOffset(line);
				IRegion regionInfo = d.getLineInformation(d
						.getLineOfOffset(lineOffset));
				int lineLength = regionInfo.getLength();

				// Establish the 'x' coordinate to use when considering
				// tab stops.
				int leadingSpaces = 0;
				// On the first line the starting column is the selection start, measured from the
				// line start.
				if (line == lineNumber) {
					// Select from the beginning of the selection
					leadingSpaces = selection.getOffset() - lineOffset;
				}

				// With sequence number management on, only the code area between the left and
				// right margins is scanned. The end is clamped to the line end.
				int scanStart = seqnumManagementEnabled ? lineOffset
						+ leftCodeMargin : lineOffset;
				int scanEnd = seqnumManagementEnabled ? Math.min(lineOffset
						+ lineLength, lineOffset + rightCodeMargin) : lineOffset
						+ lineLength;

				// Use the first non-whitespace character of the code area,
				// if any, as the 'x' coordinate
				if (d.getLineOfOffset(scanStart) == line) {
					for (int i = scanStart; i < scanEnd; i++) {
						if (!Character.isWhitespace(getDocument().getChar(i))) {
							// Save off the new x coordinate
							leadingSpaces = (i - (lineOffset));
							break;
						}
					}
				}

				// Default to the length of the configured indent prefix
				String[] defaultIndents = this.configuration
						.getIndentPrefixes(this, IDocument.DEFAULT_CONTENT_TYPE);
				// The first indent prefix sets the width; 4 is used when there are none.
				if (defaultIndents != null) {
					indentLength = defaultIndents[0].length();
				}

				// Example with stops 8, 16 and 24 and text at column 20: a right shift moves to 24
				// (indent 4). A left shift moves to 16 (indent 4). With text at column 5, a left
				// shift finds no stop below it and moves by all 5 columns.
				if (customTabStops.length > 0 && bUseCustomTabStops) {
					if (right) {
						for (int i = 0; i < customTabStops.length; i++) {
							if (leadingSpaces < customTabStops[i]) {
								indentLength = customTabStops[i] - leadingSpaces;
								break;
							}
						}
					} else {
						// Columns at or beyond the last stop plus the indent width keep the
						// default indent width.
						if (leadingSpaces < customTabStops[customTabStops.length - 1]
								+ indentLength) {
							for (int i = customTabStops.length - 1; i >= 0; i--) {
								if (leadingSpaces > customTabStops[i]) {
									indentLength = leadingSpaces
											- customTabStops[i];
									break;
								}
								indentLength = leadingSpaces;
							}
						}
					}
				}

				// A width of zero, for example a left shift of text already at column 0, changes
				// nothing.
				if (indentLength > 0) {
					if (right) {
						shiftRight(line, line, indentLength);
					} else {
						shiftLeft(line, line, indentLength);
					}
				}
			}
		} catch (BadLocationException e) {
			Tracer.trace(CommonProjectionViewer.class, 1,
					e.getLocalizedMessage(), e);
			e.printStackTrace();
		} finally {
			// The rewrite session is stopped before the compound change is ended.
			if (rewriteSession != null)
				((IDocumentExtension4) d).stopRewriteSession(rewriteSession);

			this.getRewriteTarget().endCompoundChange();
		}
	}

	/**
	 * Shifts right for the current document
	 * 
	 * @param startLine
	 *            the start line
	 * @param endLine
	 *            the end line
	 * @param indentLength
	 *            the number of spaces by which text should be shifted
	 * @throws BadLocationException
	 *             in case some error occurs accessing the targeted document
	 */
	private void shiftRight(int startLine, int endLine, int indentLength)
			throws BadLocationException {
		IDocument d = this.getDocument();
		StringBuffer indent = new StringBuffer(indentLength);

		boolean seqnumManagementEnabled = this.configuration
				.getSequenceNumberAutoEditStrategy().getSeqnumManagementEnabled();
		int leftCodeMargin = this.configuration
				.getSequenceNumberAutoEditStrategy().getLeftCodeMargin();

		// Add the insertion String
		for (int i = 0; i < indentLength; i++) {
			indent.append(" ");
		}

		// Perform shifting to the right
		for (int i = startLine; i <= endLine; i++) {
			int lineLength = d.getLineLength(i);
			String delimiters = d.getLineDelimiter(i);
			if (delimiters != null)
				lineLength -= delimiters.length();

			int lineOffset = d.getLineOffset(i);
			// Text is inserted at the left code margin, or at the line end if the line is shorter
			// than that margin.
			int insertionOffset = 
				seqnumManagementEnabled ?
						/*
						 * NOTE: If the line is shorter than the left code
						 * margin, insert at the end of the line instead
						 */
						Math.min(lineOffset + leftCodeMargin, lineOffset +
								lineLength)
				: lineOffset;

			// The edit goes through the sequence number strategy, which can split it into several
			// commands; they are applied in pop order.
			Stack<DocumentCommand> commandStack = this.configuration.getSequenceNumberAutoEditStrategy().
				createSequenceOfDocumentCommands(d, insertionOffset, 0, indent.toString());
			
			while (!commandStack.isEmpty()) {
				DocumentCommand poppedDc = commandStack.pop();
				d.replace(poppedDc.offset, poppedDc.length, poppedDc.text);
			}
			
		}
	}

	/**
	 * Shifts left for the current document
	 * 
	 * @param startLine
	 *            the start line
	 * @param endLine
	 *            the end line
	 * @param indentLength
	 *            the amount by which content should be shifted
	 * @throws BadLocationException
	 *             in case some error occurs accessing the targeted document
	 */
	private void shiftLeft(int startLine, int endLine, int indentLength)
			throws BadLocationException {
		IDocument d = this.getDocument();

		boolean seqnumManagementEnabled = this.configuration
				.getSequenceNumberAutoEditStrategy()
				.getSeqnumManagementEnabled();
		int leftCodeMargin = this.configuration
				.getSequenceNumberAutoEditStrategy().getLeftCodeMargin();

		for (int i = startLine; i <= endLine; i++) {
			int lineLength = d.getLineLength(i);
			String delimiters = d.getLineDelimiter(i);
			if (delimiters != null)
				lineLength -= delimiters.length();

			int lineOffset = d.getLineOffset(i);
			int deletionOffset = seqnumManagementEnabled ? lineOffset
					+ leftCodeMargin : lineOffset;

			// Lines not longer than the margin plus the indent width are left untouched.
			int lineLengthMinimum = seqnumManagementEnabled ? leftCodeMargin
					+ indentLength : indentLength;
			if (lineLength > lineLengthMinimum) {
				// Only remove the leading whitespace, up to indentLength
				int correctedIndentLength = 0;
				// Only leading whitespace is removed, at most indentLength characters. With
				// indentLength 4 and text "  X", 2 characters go.
				for (int j = deletionOffset; j < deletionOffset + indentLength; j++) {
					if (Character.isWhitespace(d.getChar(j)))
						correctedIndentLength++;
					else
						// don't bother going any further
						break;
				}
				if (correctedIndentLength > 0) {
					Stack<DocumentCommand> commandStack = this.configuration.getSequenceNumberAutoEditStrategy().
						createSequenceOfDocumentCommands(d, deletionOffset, correctedIndentLength, "");
					
					while (!commandStack.isEmpty()) {
						DocumentCommand poppedDc = commandStack.pop();
						d.replace(poppedDc.offset, poppedDc.length, poppedDc.text);
					}
				}
			}
		}
	}

	/**
	 * Any earlier wrapper is disposed. The wrapper keeps the configuration that is current at this
	 * call.
	 */
	@Override
	public void setTabsToSpacesConverter(IAutoEditStrategy converter) {
		// Wrap a plain TabsToSpacesConverter so that the custom tab stops
		// are honoured.
		if (converter instanceof TabsToSpacesConverter) {
			if (t2sConverter != null)
				t2sConverter.dispose();
			t2sConverter = new CommonTabsToSpacesConverter(
					((TabsToSpacesConverter) converter), configuration, this);
			t2sConverter.setCustomTabStops(customTabStops);
			super.setTabsToSpacesConverter(t2sConverter);
		} else {
			super.setTabsToSpacesConverter(converter);
		}
	}

	/**
	 * Drops references and the preference listener. After this the configuration is null, so
	 * shifting and copying can no longer run.
	 */
	@Override
	public void dispose() {
		// Reduce flashing by explicitly turning off redraw before the dispose..
		setRedraw(false);

		if (t2sConverter != null)
			t2sConverter.dispose();

		t2sConverter = null;
		configuration = null;

		if (editorPreferenceStore != null)
			editorPreferenceStore.removePropertyChangeListener(this);
		editorPreferenceStore = null;

		findReplaceDA = null;
		conversionUtility = null;
	}

	/**
	 * The listener is registered only in setCustomTabStops, after a converter is installed, so
	 * t2sConverter is set when this runs.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent pce) {
		if (pce.getProperty().equals(this.customTabStopsPreferenceKey)) {
			String spaceSeparatedIntegerList = editorPreferenceStore
					.getString(this.customTabStopsPreferenceKey);
			// A changed preference will require the re-computing of the array
			this.customTabStops = PreferenceUtils
					.getCustomTabStops(spaceSeparatedIntegerList);
			this.t2sConverter.setCustomTabStops(this.customTabStops);
		}
	}

	@Override
	protected FindReplaceDocumentAdapter getFindReplaceDocumentAdapter() {
	
		/*
		 * A new adapter is created whenever the target document changes.
		 * In projection mode the base document is used, otherwise the
		 * visible document.
		 */
		IDocument document = this.isProjectionMode() ? this.getDocument()
				: this.getVisibleDocument();
	
		// The adapter is reused while the target document stays the same and is replaced when the
		// document changes.
		if (findReplaceDA == null)
			findReplaceDA = new CommonFindReplaceDocumentAdapter(document,
					this.configuration.getSequenceNumberAutoEditStrategy(),
					this.getRewriteTarget(), this.conversionUtility);
		else if (!document.equals(findReplaceDA.document)) {
			findReplaceDA = new CommonFindReplaceDocumentAdapter(document,
					this.configuration.getSequenceNumberAutoEditStrategy(),
					this.getRewriteTarget(), this.conversionUtility);
		}
		return findReplaceDA;
	}

	@Override
	public void doOperation(int operation) {
		switch (operation) {
		/**
		 * Ensure that the clipboard never includes seqnums and that NUL
		 * characters are not placed on the clipboard
		 */
		case ITextOperationTarget.CUT:
		// CUT falls through to COPY. The copy is done first, the clipboard is cleaned, and then
		// the selection is deleted.
		case ITextOperationTarget.COPY:

			ISelection selection = getSelection();
			// For a non-text selection nothing is copied, and a cut deletes nothing.
			if (selection instanceof ITextSelection) {
				ITextSelection ts = (ITextSelection) selection;
				int offset = ts.getOffset();
				int length = ts.getLength();

				super.doOperation(ITextOperationTarget.COPY);

				Clipboard clipboard = new Clipboard(this.getTextWidget()
						.getDisplay());
				// Get the current clipboard contents
				Object originalCopy = clipboard.getContents(TextTransfer
						.getInstance());

				// Perform processing IF the contents are a String and there are
				// selections.
				if (originalCopy instanceof String && length > 0) {
					String clipboardString = (String) originalCopy;

					// If we have the same number of characters on the Clipboard as
					// in the ITextSelection, the clipboard contents are used as is
					if (clipboardString.length() != length) {
						clipboardString = ts.getText();

						// Replace any NUL characters with spaces
						StringBuffer buf = new StringBuffer();
						for (int i = 0; i < clipboardString.length(); i++) {
							char c = clipboardString.charAt(i);
							if (Character.isISOControl(c)) {
								if (c == '\0')
									buf.append(' ');
								else
									buf.append(c);
							} else {
								buf.append(c);
							}
						}
						clipboardString = buf.toString();

						// Ensure that what is placed on the clipboard is a pure
						// string
						clipboard.setContents(new Object[] { clipboardString },
								new Transfer[] { TextTransfer.getInstance() });
						// The cleaned text is the input to the sequence number stripping below.
						originalCopy = clipboardString;
					}

					/*
					 * If sequence numbers are being managed by the source viewer,
					 * further process the Clipboard contents to strip out line
					 * numbers.
					 */
					SequenceNumberAutoEditStrategy sqNAES = this.configuration
							.getSequenceNumberAutoEditStrategy();
					// Stripping happens only when management and ignore-on-copy are both enabled.
					if (sqNAES.getSeqnumManagementEnabled()
							&& sqNAES.getIgnoreSeqnumOnCopy()) {
						String replacement = this.configuration
								.getSequenceNumberAutoEditStrategy()
								.extractSmartCopy(getDocument(), offset,
										(String) originalCopy,
										selection instanceof IBlockTextSelection);

						// A null or empty result leaves the clipboard as it already was.
						if (replacement != null && replacement.length() > 0)
							clipboard.setContents(new Object[] { replacement },
									new Transfer[] { TextTransfer
											.getInstance() });

					}
				}

				clipboard.dispose();

				// DELETE takes the default branch, so this recursion runs only once.
				if (operation == ITextOperationTarget.CUT)
					this.doOperation(DELETE);

			}
			break;
		default:
			super.doOperation(operation);
		}
	}

	/**
	 * Allows client code to suppress selection changes and reveals.
	 * 
	 * @param ignore
	 */
	void ignoreSelectsAndReveals(boolean ignore) {
		this.ignoreSelectsAndReveals = ignore;
	}

	public boolean exposeModelRange(IRegion modelRange) {
		if (!ignoreSelectsAndReveals)
			return super.exposeModelRange(modelRange);
		else
			return false;
	}

	public void revealRange(int start, int length) {
		if (!ignoreSelectsAndReveals)
			super.revealRange(start, length);
	}

	public void setSelectedRange(int selectionOffset, int selectionLength) {
		if (!ignoreSelectsAndReveals)
			super.setSelectedRange(selectionOffset, selectionLength);
	}

	/**
	 * Only find/replace adapters created later pick this up. An existing adapter keeps its utility
	 * until the document changes.
	 */
	public void setTextToHexConversionUtility(TextToHexConversionUtility conversionUtility) {
		this.conversionUtility = conversionUtility;
	}
	
	/**
	 * Resume the presentation updates before redrawing is enabled again.
	 * 
	 * @see org.eclipse.jface.text.source.projection.ProjectionViewer#enabledRedrawing(int)
	 */
	@Override
	protected void enabledRedrawing(int topIndex) {
		// Presentation updates resume before the superclass turns redrawing back on.
		IPresentationReconciler pr = configuration.getPresentationReconciler(this);
		if (pr instanceof PresentationReconciler)
		{
			((PresentationReconciler)configuration.getPresentationReconciler(this)).resumePresentationUpdates();
		}
		super.enabledRedrawing(topIndex);
	}
	
	/**
	 * When the reconciler has determined that SOSI encoding is in play, the
	 * visible range of the text widget covered by the presentation is
	 * redrawn instead of applying the presentation directly.
	 * 
	 * The call to the superclass's version of changeTextPresentation() represents
	 * original behavior.
	 * 
	 *  @see ITextPresentationListener#applyTextPresentation(TextPresentation)
	 */
	@Override
	public void changeTextPresentation(
			TextPresentation presentation, boolean controlRedraw) {
		
		// Test whether Reconciler has determined that mixed encoding is in play
		IReconciler reconciler = configuration.getReconciler(this);
		// Requires the default content type's strategy to be a ReconcilingStrategy whose parse
		// controller is a SectionedParseController; otherwise the casts throw.
		ReconcilingStrategy strategy = (ReconcilingStrategy) reconciler.getReconcilingStrategy(IDocument.DEFAULT_CONTENT_TYPE);
		CharsetEncoding cache = 
			 ((SectionedParseController)strategy.getParseController(true)).cloneCharsetEncodingCache();
		if (cache!=null && cache.isSosiEncoding())
		{
			IRegion extent = presentation.getExtent();
			int minStartLine = JFaceTextUtil.getPartialTopIndex(getTextWidget());
			int maxEndLine = JFaceTextUtil.getPartialBottomIndex(getTextWidget());
			//FIXME - Should pull the extra lines out into preference
			minStartLine = Math.max(0, minStartLine -1);
			maxEndLine = Math.min(maxEndLine +128, getTextWidget().getLineCount() - 1);
			// The redraw covers only where that window overlaps the presentation extent. With no
			// overlap the range is 0.
			int startOffset = Math.max(getTextWidget().getOffsetAtLine(minStartLine), extent.getOffset());
			int endOffset = Math.min(getTextWidget().getOffsetAtLine(maxEndLine) + getTextWidget().getLine(maxEndLine).length(), extent.getOffset() + extent.getLength());
			int range = Math.max(0, endOffset-startOffset);
			getTextWidget().redrawRange(startOffset, range, true);
		}
		else
		{
			super.changeTextPresentation(presentation, controlRedraw);
		}
	}
	
	
	/**
	 * Applies the given presentation to all registered text presentation
	 * listeners.
	 * 
	 * @see ITextPresentationListenerApplier#applyTextPresentationListeners(TextPresentation)
	 */
	public void applyTextPresentationListeners(TextPresentation tp) {
		// fTextPresentationListeners is inherited from the text viewer.
		if (fTextPresentationListeners != null)
		{
			
			/*
			 * Iterate over a copy of the listeners, since listeners can be
			 * added or removed at any time while reconciling.
			 */
			ArrayList<?> listeners = new ArrayList<>(fTextPresentationListeners);
			
			for (int i=0;i<listeners.size();i++) {
				ITextPresentationListener listener = (ITextPresentationListener) listeners.get(i);
				listener.applyTextPresentation(tp);
			}
		}

	}
	
	
	@Override
	protected IDocumentAdapter createDocumentAdapter() {
		// The superclass adapter is wrapped, not replaced.
		return new CommonDocumentAdapter(super.createDocumentAdapter());
	}

}
