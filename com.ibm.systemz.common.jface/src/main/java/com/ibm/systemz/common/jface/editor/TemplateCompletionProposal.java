package com.ibm.systemz.common.jface.editor;

import com.ibm.systemz.common.jface.Tracer;
import com.ibm.systemz.common.jface.editor.util.SourceViewerUtil;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateBuffer;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateException;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * A template proposal whose text is put into the document through the
 * sequence number strategy, so sequence numbers stay in their columns.
 */
public class TemplateCompletionProposal extends TemplateProposal {

	public static final String copyright =
		"Licensed Materials - Property of IBM 5724T07 " + //$NON-NLS-1$
		"(C) Copyright IBM Corp. 2010, 2023 " + //$NON-NLS-1$
		"All Rights Reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$
		"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$
		"Contract with IBM Corp."; //$NON-NLS-1$

	private SequenceNumberAutoEditStrategy sequenceNumberStrategy;

	/** The caret after the inserted text, once applied. */
	private Point selection;

	public TemplateCompletionProposal(Template template, TemplateContext context, IRegion region, Image image,
			SequenceNumberAutoEditStrategy sequenceNumberStrategy) {
		super(template, context, region, image);
		this.sequenceNumberStrategy = sequenceNumberStrategy;
	}

	/**
	 * Evaluates the template and replaces the proposal's region with it, through
	 * the sequence number strategy as one compound change.
	 */
	@Override
	public void apply(ITextViewer viewer, char trigger, int stateMask, int offset) {
		getContext().setReadOnly(false);
		try {
			int oldReplaceOffset = getReplaceOffset();
			TemplateBuffer buffer = getContext().evaluate(getTemplate());
			int start = getReplaceOffset();
			int end = Math.max(getReplaceEndOffset(), offset + start - oldReplaceOffset);
			IRewriteTarget rewriteTarget = viewer instanceof ITextViewerExtension
					? ((ITextViewerExtension) viewer).getRewriteTarget() : null;
			SourceViewerUtil.updateDocument(viewer.getDocument(), start, end - start, buffer.getString(),
					rewriteTarget, sequenceNumberStrategy);
			selection = new Point(Math.min(start + buffer.getString().length(), viewer.getDocument().getLength()), 0);
		} catch (BadLocationException | TemplateException e) {
			Tracer.trace(TemplateCompletionProposal.class, 1, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * @return the caret after the text this proposal inserted (null if it inserted none)
	 */
	@Override
	public Point getSelection(IDocument document) {
		return selection;
	}
}
