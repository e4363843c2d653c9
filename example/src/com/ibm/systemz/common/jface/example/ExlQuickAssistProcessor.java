package com.ibm.systemz.common.jface.example;

import com.ibm.systemz.common.jface.editor.CommonSourceViewerConfiguration;
import com.ibm.systemz.common.jface.editor.util.SourceViewerUtil;
import com.ibm.systemz.common.jface.preferences.IPreferenceConstants;
import com.ibm.systemz.common.jface.quickfix.QuickAssistTextProposal;
import com.ibm.systemz.common.jface.quickfix.QuickFixableAnnotation;

import org.eclipse.jface.text.ITextViewerExtension;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.quickassist.IQuickAssistInvocationContext;
import org.eclipse.jface.text.quickassist.IQuickAssistProcessor;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.ISourceViewer;

/**
 * Quick fixes of the EXL editor: a statement not ended by a period gets one, either after its last token or on
 * a line of its own.
 */
public class ExlQuickAssistProcessor implements IQuickAssistProcessor {

	private final CommonSourceViewerConfiguration configuration;

	/**
	 * @param configuration the configuration giving the sequence number strategy
	 */
	public ExlQuickAssistProcessor(CommonSourceViewerConfiguration configuration) {
		this.configuration = configuration;
	}

	public String getErrorMessage() {
		return null;
	}

	public boolean canFix(Annotation annotation) {
		return annotation instanceof QuickFixableAnnotation
				&& ((QuickFixableAnnotation) annotation).getErrorCode() == ExlKinds.MISSING_PERIOD_CODE;
	}

	public boolean canAssist(IQuickAssistInvocationContext invocationContext) {
		return false;
	}

	public ICompletionProposal[] computeQuickAssistProposals(IQuickAssistInvocationContext context) {
		ISourceViewer viewer = context.getSourceViewer();
		Position p = SourceViewerUtil.findAnnotationPositionAtOffset(viewer, context.getOffset(), IPreferenceConstants.PROBLEM_ANNOTATION_IDS);
		Annotation annotation = p == null ? null
				: SourceViewerUtil.findAnnotationAtMatchingRegion(viewer, new Region(p.offset, p.length),
						IPreferenceConstants.PROBLEM_ANNOTATION_IDS);
		if (!canFix(annotation)) {
			return null;
		}
		int end = p.offset + p.length;
		return new ICompletionProposal[] { proposal(viewer, end, ".", "Add a period"), //$NON-NLS-1$ //$NON-NLS-2$
				proposal(viewer, end, "\n.", "Add a period on a new line") }; //$NON-NLS-1$ //$NON-NLS-2$
	}

	private ICompletionProposal proposal(ISourceViewer viewer, int offset, String text, String label) {
		return new QuickAssistTextProposal(text, offset, 0, offset + text.length(), null, label,
				((ITextViewerExtension) viewer).getRewriteTarget(), configuration.getSequenceNumberAutoEditStrategy());
	}
}
