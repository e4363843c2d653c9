/*
 * Strips trailing whitespace from the lines of the editor's document as one batch edit, reported
 * through a two-step progress monitor. The first step scans lines and collects one DeleteEdit per
 * line ending in whitespace. The second step applies all collected deletions together, and only
 * when the scan was not canceled and found something.
 */
package com.ibm.systemz.common.jface.editor.actions;

import com.ibm.systemz.common.jface.Messages;
import com.ibm.systemz.common.jface.editor.CommonSourceEditor;

import org.eclipse.core.filebuffers.manipulation.MultiTextEditWithProgress;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.swt.widgets.Display;
import org.eclipse.text.edits.DeleteEdit;

public class RemoveTrailingWhitespaceOperation {
	CommonSourceEditor editor = null;
	
	public RemoveTrailingWhitespaceOperation(CommonSourceEditor commonSourceEditor) {
		editor = commonSourceEditor;
	}


	@SuppressWarnings("restriction") //$NON-NLS-1$
	public void run(SubMonitor monitor) {
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		SubMonitor subMonitor;
		final int numberLines = document.getNumberOfLines();
		monitor.beginTask(Messages.RemoveTrailingWhitespaceAction_REMOVING, 2);
		subMonitor = monitor.newChild(1);
		try {
			MultiTextEditWithProgress multiEdit = 
				new MultiTextEditWithProgress(Messages.RemoveTrailingWhitespaceAction_REMOVING) {
					int count = 0;
					protected void childDocumentUpdated() {
						super.childDocumentUpdated();
						// Pumps the UI event queue on the first child update and every 100th after
						// it (counts 0, 100, 200), keeping the display responsive during a large
						// apply.
						if ((count ++ % 100) == 0) {
							Display.getDefault().readAndDispatch();
						}
					}
			};
			subMonitor.beginTask(Messages.RemoveTrailingWhitespaceAction_DETECTING, numberLines);
			for (int line = 0; line < numberLines; ++line) {
				if (monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
				IRegion info = document.getLineInformation(line);
				if (info.getLength() != 0) {
					int start = info.getOffset();
					int end = start + info.getLength();
					int blank;
					// Walks back from the last character while it is whitespace. For a line at
					// offset 10 holding "ab  " (length 4), blank moves 13, 12, then stops at 11 on
					// 'b'. The increment gives 12, so a DeleteEdit of length 2 removes offsets 12
					// and 13. A line of only whitespace ends with blank at start, deleting all its
					// text.
					for (blank = end - 1; blank >= start && Character.isWhitespace(document.getChar(blank)); blank--) {
						// skip trailing whitespace
					}
					++blank;
					if (blank < end) {
						 multiEdit.addChild(new DeleteEdit(blank, end - blank));
					}
					subMonitor.worked(1);
				}
			}
			boolean canceled = subMonitor.isCanceled();
			subMonitor.done();
			if (!canceled && multiEdit.getChildrenSize() > 0) {
				subMonitor = monitor.newChild(1);
				subMonitor.beginTask(Messages.RemoveTrailingWhitespaceAction_REMOVING, numberLines);
				multiEdit.apply(document, subMonitor);
				subMonitor.done();
			}
		} catch (BadLocationException e) {
			// nothing to remove
		} finally {
			monitor.done();
		}
	}
	
	
	
}
