/*
 * Handles a click in the vertical ruler by choosing one annotation on the clicked line and
 * selecting and revealing its range; for a QuickFixableAnnotation it also opens quick assist. The
 * clicked line from the ruler info is turned into an offset range and the annotations in that
 * range are scanned. The winner is the first one found unless a later QuickFixableAnnotation or
 * one on a higher drawing layer replaces it.
 */
package com.ibm.systemz.common.jface.editor.actions;

import com.ibm.systemz.common.jface.quickfix.QuickFixableAnnotation;

import java.util.Iterator;
import java.util.ResourceBundle;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IAnnotationAccessExtension;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension2;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

public class RulerAction extends TextEditorAction {
	public static final String copyright =
		"Licensed Materials - Property of Example Vendor 5724T07 "
			+ "(C) Copyright Example Vendor 2010, 2023 All Rights Reserved. "
			+ "US Government Users Restricted Rights - Use, duplication or "
			+ "disclosure restricted by GSA ADP Schedule Contract with "
			+ "Example Vendor.";

	IVerticalRulerInfo ruler;

	public RulerAction(ResourceBundle bundle, String prefix, ITextEditor editor, IVerticalRulerInfo ruler) {
		super(bundle, prefix, editor);
		this.ruler = ruler;
	}

	public void run() {
		int line = ruler.getLineOfLastMouseButtonActivity();
		IAnnotationModel model =
			getTextEditor().getDocumentProvider().getAnnotationModel(getTextEditor().getEditorInput());
		IDocument doc = getTextEditor().getDocumentProvider().getDocument(getTextEditor().getEditorInput());
		Annotation furthestFore = null;
		try {
			int lineStartOffset = doc.getLineOffset(line);
			int lineLength = doc.getLineLength(line);
			Iterator iterator = null;
			// The ranged iterator skips annotations starting before the line but keeps ones
			// extending past it. The fallback iterates the whole model, which is why each position
			// is checked against the line below.
			if (model instanceof IAnnotationModelExtension2) {
				iterator = ((IAnnotationModelExtension2)model).getAnnotationIterator(lineStartOffset, lineLength, false, true);
			} else
				iterator = model.getAnnotationIterator();
			IAnnotationAccessExtension annotationAccess = null;
			Object adapter = getTextEditor().getAdapter(IAnnotationAccess.class);
			if (adapter instanceof IAnnotationAccessExtension) {
				annotationAccess = (IAnnotationAccessExtension)adapter;
			}
			while (iterator.hasNext()) {
				Object o = iterator.next();
				if (o instanceof Annotation) {
					Annotation a = (Annotation)o;
					Position position = model.getPosition(a);
					if ((position != null)
						&& (position.offset >= lineStartOffset && position.offset < lineStartOffset + lineLength)) {
						// The first annotation on the line is taken whatever its type; only later
						// ones compete, and on equal layers the earlier one stays.
						if (furthestFore == null) {
							furthestFore = a;
						} else {
							/*
							 * QuickFixable annotations are always higher
							 * priority than any other annotation.
							 */
							if (a instanceof QuickFixableAnnotation) {
								furthestFore = a;
								break;
							}
							else if (annotationAccess != null && (annotationAccess.getLayer(a) >
								annotationAccess.getLayer(furthestFore))) {
								furthestFore = a;
							}
						}
					}
					else if (position != null && position.offset > (lineStartOffset + lineLength)) {
						break;
					}
				}
			}
		} catch (BadLocationException e) {
			// A line number outside the document lands here and leaves furthestFore null, so
			// nothing is selected.
			e.printStackTrace();
		}
		if (furthestFore != null) {
			Position position = model.getPosition(furthestFore);
			if (position != null) {
				getTextEditor().selectAndReveal(position.offset, position.length);
				// open the quick assist for quick-fixable annotations
				if (furthestFore instanceof QuickFixableAnnotation) {
					final ITextOperationTarget target = getTextEditor().getAdapter(ITextOperationTarget.class);
					if (target != null && target.canDoOperation(ISourceViewer.QUICK_ASSIST)) {
					    target.doOperation(ISourceViewer.QUICK_ASSIST);
					}
				}
			}
		}
	}
	public void update() {
		super.update();
		// Forces the action enabled whatever the superclass update decided, so it stays usable in
		// any editor state.
		setEnabled(true);
	}
}
