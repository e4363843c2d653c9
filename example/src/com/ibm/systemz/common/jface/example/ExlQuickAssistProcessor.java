package com.ibm.systemz.common.jface.example;

import com.ibm.systemz.common.editor.parse.SectionedParseController;
import com.ibm.systemz.common.jface.editor.CommonSourceViewerConfiguration;
import com.ibm.systemz.common.jface.quickfix.FindAllMissingCopybooksAction;
import com.ibm.systemz.common.jface.quickfix.FindMissingCopybookAction;
import com.ibm.systemz.common.jface.quickfix.QuickAssistActionProposal;
import com.ibm.systemz.common.jface.quickfix.QuickAssistTextProposal;
import com.ibm.systemz.common.jface.quickfix.QuickFixableAnnotation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.text.ITextViewerExtension;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.quickassist.IQuickAssistInvocationContext;
import org.eclipse.jface.text.quickassist.IQuickAssistProcessor;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;

/**
 * Quick fixes of EXL problems: a missing period is added (by the sequence number rules), after the statement's
 * last token or on a line of its own; a copybook that was not found is looked for again, alone or with all the
 * others.
 */
public class ExlQuickAssistProcessor implements IQuickAssistProcessor {

	private final CommonSourceViewerConfiguration configuration;

	/**
	 * @param configuration the configuration of the viewer, with its reconciler and sequence number strategy
	 */
	public ExlQuickAssistProcessor(CommonSourceViewerConfiguration configuration) {
		this.configuration = configuration;
	}

	public String getErrorMessage() {
		return null;
	}

	public boolean canFix(Annotation annotation) {
		return annotation instanceof QuickFixableAnnotation && (((QuickFixableAnnotation) annotation).getErrorCode() == ExlKinds.MISSING_PERIOD_CODE
				|| ((QuickFixableAnnotation) annotation).getErrorCode() == SectionedParseController.COPY_INCLUDE_NOT_FOUND_CODE);
	}

	public boolean canAssist(IQuickAssistInvocationContext invocationContext) {
		return false;
	}

	/**
	 * @return the fixes of the fixable annotations at the offset of the context
	 */
	public ICompletionProposal[] computeQuickAssistProposals(IQuickAssistInvocationContext context) {
		IAnnotationModel model = context.getSourceViewer().getAnnotationModel();
		List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
		for (Iterator<Annotation> it = model.getAnnotationIterator(); it.hasNext();) {
			Annotation annotation = it.next();
			Position p = model.getPosition(annotation);
			if (!canFix(annotation) || p == null || context.getOffset() < p.offset || context.getOffset() > p.offset + p.length) {
				continue;
			}
			int code = ((QuickFixableAnnotation) annotation).getErrorCode();
			if (code == ExlKinds.MISSING_PERIOD_CODE) {
				proposals.add(proposal(context, p.offset + p.length, ".", "Add a period")); //$NON-NLS-1$ //$NON-NLS-2$
				proposals.add(proposal(context, p.offset + p.length, "\n           .", "Add a period on a new line")); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				proposals.add(new QuickAssistActionProposal(new FindMissingCopybookAction(p.offset, p.length, configuration.getReconciler(),
						"Find the copybook again"))); //$NON-NLS-1$
				proposals.add(new QuickAssistActionProposal(new FindAllMissingCopybooksAction(model, configuration.getReconciler(), code,
						"Find all missing copybooks again"))); //$NON-NLS-1$
			}
		}
		return proposals.toArray(new ICompletionProposal[proposals.size()]);
	}

	private ICompletionProposal proposal(IQuickAssistInvocationContext context, int offset, String text, String label) {
		return new QuickAssistTextProposal(text, offset, 0, text.length(), null, label,
				((ITextViewerExtension) context.getSourceViewer()).getRewriteTarget(), configuration.getSequenceNumberAutoEditStrategy());
	}
}
