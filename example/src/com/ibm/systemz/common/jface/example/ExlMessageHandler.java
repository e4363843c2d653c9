/*
 * Receives each parse problem and builds its text by joining the message parts, adding a prefix
 * for the two copybook codes. It then adds the problem as a quick-fixable annotation over the
 * message's offset and length.
 */
package com.ibm.systemz.common.jface.example;

import com.ibm.systemz.common.editor.parse.SectionedParseController;
import com.ibm.systemz.common.jface.editor.parse.DelegateMessageHandler;
import com.ibm.systemz.common.jface.quickfix.QuickFixableAnnotation;

import lpg.runtime.IMessageHandler;

import org.eclipse.jface.text.Position;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Turns the problems of an EXL parse into error annotations of the editor.
 */
public class ExlMessageHandler extends DelegateMessageHandler {

	private static final String ERROR_ANNOTATION = "org.eclipse.ui.workbench.texteditor.error"; //$NON-NLS-1$

	/**
	 * @param textEditor the editor whose annotation model takes the annotations
	 */
	public ExlMessageHandler(ITextEditor textEditor) {
		super(textEditor);
	}

	public void handleMessage(int errorCode, int[] msgLocation, int[] errorLocation, String filename, String[] errorInfo,
			String annotationType) {
		// Parts are joined with single spaces, so {"A", "B"} gives "A B", before any prefix is
		// added.
		String text = String.join(" ", errorInfo); //$NON-NLS-1$
		if (errorCode == SectionedParseController.COPY_INCLUDE_NOT_FOUND_CODE) {
			text = "Copybook not found: " + text; //$NON-NLS-1$
		} else if (errorCode == SectionedParseController.COPY_INCLUDE_RECURSIVE_CODE) {
			text = "Copybook includes itself: " + text; //$NON-NLS-1$
		}
		// The error code rides on the annotation so ExlQuickAssistProcessor.canFix can offer fixes
		// for a missing period or a copybook not found; a null type falls back to the workbench
		// error annotation.
		addAnnotation(new QuickFixableAnnotation(errorCode, text, annotationType == null ? ERROR_ANNOTATION : annotationType),
				new Position(msgLocation[IMessageHandler.OFFSET_INDEX], msgLocation[IMessageHandler.LENGTH_INDEX]));
	}
}
