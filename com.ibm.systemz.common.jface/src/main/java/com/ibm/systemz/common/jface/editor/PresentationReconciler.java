package com.ibm.systemz.common.jface.editor;

import com.ibm.systemz.common.jface.editor.parse.IReconcilerEventListener;
import com.ibm.systemz.common.jface.editor.parse.Reconciler;
import com.ibm.systemz.common.jface.editor.parse.ReconcilingStrategy;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.custom.StyledText;

/**
 * A presentation reconciler that holds presentation repair while the
 * reconciler's lexer is at work (its tokens are then in flux), and repairs the
 * presentation of the document once the lexer has finished the main resource.
 */
public class PresentationReconciler extends org.eclipse.jface.text.presentation.PresentationReconciler
		implements IReconcilerEventListener {

	public static final String copyright =
		"Licensed Materials - Property of IBM 5724T07 " + //$NON-NLS-1$
		"(C) Copyright IBM Corp. 2010, 2023 " + //$NON-NLS-1$
		"All Rights Reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$
		"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$
		"Contract with IBM Corp."; //$NON-NLS-1$

	private ISourceViewer sourceViewer;

	/** True from the start of a lex until the lexer has finished (or updates are resumed). */
	private volatile boolean updatesHeld = false;

	/** The modification stamp of the document when the running lex began. */
	private volatile long lexingStamp = IDocumentExtension4.UNKNOWN_MODIFICATION_STAMP;

	/** The modification stamp of the document the lexer's tokens stand for. */
	private volatile long lexedStamp = IDocumentExtension4.UNKNOWN_MODIFICATION_STAMP;

	/**
	 * Creates a presentation reconciler for the given viewer that listens to
	 * the events of the given reconciler's strategy.
	 */
	public PresentationReconciler(Reconciler reconciler, ISourceViewer sourceViewer) {
		this.sourceViewer = sourceViewer;
		((ReconcilingStrategy) reconciler.getReconcilingStrategy(IDocument.DEFAULT_CONTENT_TYPE))
				.addReconcilerEventListener(this);
	}

	/**
	 * Holds presentation updates when lexing begins; resumes them and repairs
	 * the presentation when the lexer is done with the main resource (or the
	 * reconciliation is complete without that news).
	 */
	public void reconcilerEvent(int id) {
		if (id == LEX_BEGINING) {
			updatesHeld = true;
			lexingStamp = getStamp(sourceViewer.getDocument());
		} else if (id == LEX_OF_MAIN_RESOURCE_COMPLETE || (id == RECONCILIATION_COMPLETE && updatesHeld)) {
			updatesHeld = false;
			lexedStamp = lexingStamp;
			repairPresentation();
		}
	}

	/**
	 * Resumes presentation updates held while lexing, e.g. before the viewer
	 * redraws again.
	 */
	public void resumePresentationUpdates() {
		updatesHeld = false;
	}

	/**
	 * Returns the presentation of the given region, whether or not updates are
	 * held.
	 */
	public TextPresentation getPresentation(IRegion region, IDocument document) {
		return super.createPresentation(region, document);
	}

	/**
	 * Returns no presentation (so none is applied) while updates are held, or
	 * while the lexer's tokens are those of an earlier state of the document.
	 */
	@Override
	protected TextPresentation createPresentation(IRegion damage, IDocument document) {
		if (updatesHeld || getStamp(document) != lexedStamp) {
			return null;
		}
		return super.createPresentation(damage, document);
	}

	private static long getStamp(IDocument document) {
		return document instanceof IDocumentExtension4 ? ((IDocumentExtension4) document).getModificationStamp()
				: IDocumentExtension4.UNKNOWN_MODIFICATION_STAMP;
	}

	/**
	 * Has the viewer repair the presentation of the whole document in the UI
	 * thread (reconciler events arrive in the reconciler's thread).
	 */
	private void repairPresentation() {
		final StyledText text = sourceViewer.getTextWidget();
		if (text != null && !text.isDisposed()) {
			text.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!text.isDisposed()) {
						sourceViewer.invalidateTextPresentation();
					}
				}
			});
		}
	}
}
