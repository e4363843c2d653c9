/*
 * Computes completion proposals for the EXL editor. Both proposal kinds start from getPrefix, the
 * run of letters, digits and hyphens just before the caret. Reserved words come from a sorted set
 * of the verb, division and keyword lists and are matched against the upper-cased prefix.
 * Templates are matched by name against the lower-cased prefix and replace the prefix's region.
 * Template insertion and updateDocument both pass through the configuration's sequence number
 * strategy.
 */
package com.ibm.systemz.common.jface.example;

import com.ibm.ftt.common.language.manager.contentassist.PossibleProposal;
import com.ibm.systemz.common.editor.extensionpoints.contentassist.IContentAssistInvocationContext;
import com.ibm.systemz.common.editor.extensionpoints.internal.ContentAssistExtensionsUtil;
import com.ibm.systemz.common.jface.editor.AbstractContentAssistProcessor;
import com.ibm.systemz.common.jface.editor.CommonSourceViewerConfiguration;
import com.ibm.systemz.common.jface.editor.TemplateCompletionProposal;
import com.ibm.systemz.common.jface.editor.util.SourceViewerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.Template;

/**
 * Content assist of the EXL editor: the reserved words, then the templates, starting with the word before the
 * caret; contributors of COBOL content assist add theirs.
 */
public class ExlContentAssistProcessor extends AbstractContentAssistProcessor {

	/**
	 * Kept to fetch the sequence number strategy each time a proposal is built or applied.
	 */
	private final CommonSourceViewerConfiguration configuration;

	/**
	 * @param contentAssistant the assistant the processor is set on
	 * @param configuration the configuration giving the sequence number strategy
	 */
	public ExlContentAssistProcessor(ContentAssistant contentAssistant, CommonSourceViewerConfiguration configuration) {
		super(contentAssistant);
		this.configuration = configuration;
	}

	@Override
	protected List<ICompletionProposal> computeContentAssistProposals(ITextViewer textViewer, int offset) {
		String prefix = getPrefix(textViewer.getDocument(), offset);
		// A TreeSet gives the proposals in string order and lists a word found in more than one of
		// the three lists only once.
		TreeSet<String> words = new TreeSet<String>(ExlKinds.VERBS);
		words.addAll(ExlKinds.DIVISIONS);
		words.addAll(ExlKinds.KEYWORDS);
		List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
		for (String word : words) {
			// The prefix is upper-cased, so typing "mo" offers words starting "MO"; an empty
			// prefix offers every word.
			if (word.startsWith(prefix.toUpperCase())) {
				proposals.add(new LazyCompletionProposal(new PossibleProposal(word, word, prefix, null, null, null), offset));
			}
		}
		return proposals;
	}

	@Override
	protected List<ICompletionProposal> computeTemplateProposals(ITextViewer textViewer, int offset) {
		IDocument document = textViewer.getDocument();
		String prefix = getPrefix(document, offset);
		// The start of the prefix: with "pe" before a caret at 20, start is 18 and the region (18,
		// 2) is what a template replaces.
		int start = offset - prefix.length();
		List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
		for (Template template : ExlTemplates.getTemplateStore().getTemplates(ExlTemplates.CONTEXT_TYPE_ID)) {
			// Template names are compared with the lower-cased prefix, unlike reserved words.
			if (template.getName().startsWith(prefix.toLowerCase())) {
				proposals.add(new TemplateCompletionProposal(template,
						new DocumentTemplateContext(ExlTemplates.getContextType(), document, start, prefix.length()),
						new Region(start, prefix.length()), null, configuration.getSequenceNumberAutoEditStrategy()));
			}
		}
		return proposals;
	}

	private static String getPrefix(IDocument document, int offset) {
		int start = offset;
		try {
			// Walks back while the previous character is a letter, digit or hyphen, stopping at
			// offset 0; with "  WS-A" before the caret the prefix is "WS-A".
			while (start > 0 && (Character.isLetterOrDigit(document.getChar(start - 1)) || document.getChar(start - 1) == '-')) {
				start--;
			}
			return document.get(start, offset - start);
		} catch (BadLocationException e) {
			return ""; //$NON-NLS-1$
		}
	}

	@Override
	protected void updateDocument(IDocument document, int replacementOffset, int replacementLength, String replacementString,
			IRewriteTarget target) {
		// Routes applied proposals through the sequence number strategy, as template proposals
		// are.
		SourceViewerUtil.updateDocument(document, replacementOffset, replacementLength, replacementString, target,
				configuration.getSequenceNumberAutoEditStrategy());
	}

	/**
	 * A reserved word is shown and inserted as it is.
	 */
	@Override
	protected String[] formatReplacementString(PossibleProposal proposal) {
		// Element 0 is what the list shows and element 1 what is inserted; neither is
		// case-adjusted.
		return new String[] { proposal.getDisplayString(), proposal.getDecoratedProposedString() };
	}

	/**
	 * The EXL editor takes the content assist contributed to COBOL.
	 */
	@Override
	protected ContentAssistExtensionsUtil.LANGUAGE getExtensionLanguage() {
		// Content assist contributors registered for COBOL also contribute here.
		return ContentAssistExtensionsUtil.LANGUAGE.COBOL;
	}

	/**
	 * No auto-activation characters, so proposals appear only when content assist is invoked.
	 */
	public char[] getCompletionProposalAutoActivationCharacters() {
		return null;
	}

	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	/**
	 * Null reports that no error occurred.
	 */
	public String getErrorMessage() {
		return null;
	}

	@Override
	protected IContentAssistInvocationContext createInvocationContext(int offset, ITextViewer textViewer) {
		// The context only carries the offset and viewer of this invocation to the contributors.
		return new IContentAssistInvocationContext() {
			public int getInvocationOffset() {
				return offset;
			}

			public ITextViewer getViewer() {
				return textViewer;
			}
		};
	}
}
