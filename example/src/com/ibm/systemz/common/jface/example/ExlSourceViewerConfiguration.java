package com.ibm.systemz.common.jface.example;

import com.ibm.systemz.common.jface.editor.ColorManager;
import com.ibm.systemz.common.jface.editor.CommonSourceViewerConfiguration;
import com.ibm.systemz.common.jface.editor.parse.Reconciler;
import com.ibm.systemz.common.jface.editor.parse.ReconcilingStrategy;
import com.ibm.systemz.common.jface.editor.parse.TokenScanner;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewerExtension2;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.quickassist.IQuickAssistAssistant;
import org.eclipse.jface.text.quickassist.QuickAssistAssistant;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;

/**
 * Source viewer configuration of the EXL editor: colouring by {@link ExlTokenScanner}, reconciling by
 * {@link ExlReconcilingStrategy}, content assist, quick fixes by {@link ExlQuickAssistProcessor}, the problem hover and
 * (with Shift) the copybook hover.
 */
public class ExlSourceViewerConfiguration extends CommonSourceViewerConfiguration {

	private ITextHover textHover;

	/**
	 * @param colorManager the editor's colours
	 */
	public ExlSourceViewerConfiguration(ColorManager colorManager) {
		super(colorManager);
	}

	/**
	 * Content assist by an {@link ExlContentAssistProcessor}, told of the reconciler's events.
	 */
	@Override
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		ContentAssistant assistant = new ContentAssistant();
		ExlContentAssistProcessor processor = new ExlContentAssistProcessor(assistant, this);
		assistant.setContentAssistProcessor(processor, IDocument.DEFAULT_CONTENT_TYPE);
		((ReconcilingStrategy) getReconciler(sourceViewer).getReconcilingStrategy(IDocument.DEFAULT_CONTENT_TYPE))
				.addReconcilerEventListener(processor);
		return assistant;
	}

	@Override
	public IQuickAssistAssistant getQuickAssistAssistant(ISourceViewer sourceViewer) {
		QuickAssistAssistant assistant = new QuickAssistAssistant();
		assistant.setQuickAssistProcessor(new ExlQuickAssistProcessor(this));
		assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
		return assistant;
	}

	/**
	 * @return the problem hover, one for the editor: the information presenter (F2) shows it too
	 */
	@Override
	public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
		if (textHover == null) {
			textHover = new ExlTextHover(this, sourceViewer, contentType);
		}
		return textHover;
	}

	@Override
	public int[] getConfiguredTextHoverStateMasks(ISourceViewer sourceViewer, String contentType) {
		return new int[] { ITextViewerExtension2.DEFAULT_HOVER_STATE_MASK, SWT.SHIFT };
	}

	/**
	 * @return with Shift, the copybook hover
	 */
	@Override
	public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType, int stateMask) {
		return stateMask == SWT.SHIFT ? new ExlCopybookHover(sourceViewer, this) : super.getTextHover(sourceViewer, contentType, stateMask);
	}

	@Override
	public TokenScanner createTokenScanner(ISourceViewer sourceViewer) {
		return new ExlTokenScanner(getReconciler(sourceViewer), getColorManager(), sourceViewer);
	}

	@Override
	public Reconciler createReconciler(ISourceViewer sourceViewer, IResource parseResource, boolean resourceMatchesContents) {
		return new Reconciler(new ExlReconcilingStrategy(parseResource, resourceMatchesContents), false);
	}
}
