package com.ibm.systemz.common.jface.example;

import com.ibm.systemz.common.jface.editor.ColorManager;
import com.ibm.systemz.common.jface.editor.CommonSourceViewerConfiguration;
import com.ibm.systemz.common.jface.editor.parse.Reconciler;
import com.ibm.systemz.common.jface.editor.parse.TokenScanner;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.quickassist.IQuickAssistAssistant;
import org.eclipse.jface.text.quickassist.QuickAssistAssistant;
import org.eclipse.jface.text.source.ISourceViewer;

/**
 * Source viewer configuration of the EXL editor: colouring by {@link ExlTokenScanner}, reconciling by
 * {@link ExlReconcilingStrategy}, quick fixes by {@link ExlQuickAssistProcessor}.
 */
public class ExlSourceViewerConfiguration extends CommonSourceViewerConfiguration {

	/**
	 * @param colorManager the editor's colours
	 */
	public ExlSourceViewerConfiguration(ColorManager colorManager) {
		super(colorManager);
	}

	@Override
	public TokenScanner createTokenScanner(ISourceViewer sourceViewer) {
		return new ExlTokenScanner(getReconciler(sourceViewer), getColorManager(), sourceViewer);
	}

	@Override
	public Reconciler createReconciler(ISourceViewer sourceViewer, IResource parseResource, boolean resourceMatchesContents) {
		return new Reconciler(new ExlReconcilingStrategy(parseResource, resourceMatchesContents), false);
	}

	@Override
	public IQuickAssistAssistant getQuickAssistAssistant(ISourceViewer sourceViewer) {
		QuickAssistAssistant assistant = new QuickAssistAssistant();
		assistant.setQuickAssistProcessor(new ExlQuickAssistProcessor(this));
		assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
		return assistant;
	}
}
