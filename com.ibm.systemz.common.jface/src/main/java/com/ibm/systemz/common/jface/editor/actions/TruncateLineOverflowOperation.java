/*
 * Deletes, in one batch edit, the characters past a maximum length on each line of the editor's
 * document. run first scans every line with half the monitor, queuing a DeleteEdit for each
 * overflowing line into a MultiTextEditWithProgress, then applies the batch with the other half
 * only if the scan was not canceled and found something. setMaxLineLength must be called with zero
 * or more before run; at the default of -1 nothing is deleted.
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

public class TruncateLineOverflowOperation {

	CommonSourceEditor editor;
	private int maxLineLength = -1;

	public TruncateLineOverflowOperation(CommonSourceEditor sourceEditor) {
		this.editor = sourceEditor;
	}

	public void setMaxLineLength(int lineLength) {
		this.maxLineLength = lineLength;
	}

	public void run(SubMonitor aMonitor) {

		IDocument doc = editor.getDocumentProvider().getDocument(
				editor.getEditorInput());
		int numberLines = doc.getNumberOfLines();

		aMonitor.beginTask(Messages.TruncateLineOverflowAction_REMOVING, 2);

		SubMonitor subMonitor = aMonitor.newChild(1);
		try {
			MultiTextEditWithProgress operation;

			operation = new MultiTextEditWithProgress(
					Messages.TruncateLineOverflowAction_REMOVING) {

				// Counts child updates so the display handles pending events on the first and
				// every hundredth update after it.
				int count = 0;

				protected void childDocumentUpdated() {
					super.childDocumentUpdated();
					if (count++ % 100 == 0) {
						Display.getDefault().readAndDispatch();
					}
				}

			};

			subMonitor
					.beginTask(Messages.TruncateLineOverflowAction_DETECTING,
							numberLines);

			for (int i = 0; i < numberLines; i++) {

				// Cancellation during the scan throws OperationCanceledException, which is not
				// caught here; the finally block still ends the monitor.
				if (aMonitor.isCanceled()) {
					throw new OperationCanceledException();
				}

				IRegion lineInfo = doc.getLineInformation(i);

				// Line lengths exclude the delimiter. With a maximum of 72, a line at offset 1000
				// of length 90 gives truncEndOffset 1072 and endOffset 1090, so 18 characters are
				// deleted from 1072.
				if (maxLineLength >= 0 && lineInfo.getLength() > maxLineLength) {

					int startOffset = lineInfo.getOffset();
					int truncEndOffset = startOffset + maxLineLength;
					int endOffset = startOffset + lineInfo.getLength();

					if (truncEndOffset < endOffset) {

						DeleteEdit eraser = new DeleteEdit(truncEndOffset,
								endOffset - truncEndOffset);
						// Offsets refer to the unchanged document; the batch applies all deletions
						// together, so earlier ones do not shift later ones.
						operation.addChild(eraser);
					}
				}

				subMonitor.worked(1);
			}

			boolean isCanceled = subMonitor.isCanceled();
			subMonitor.done();

			if (!isCanceled && operation.getChildrenSize() > 0) {
				subMonitor = aMonitor.newChild(1);
				subMonitor.beginTask(Messages.TruncateLineOverflowAction_REMOVING, numberLines);
				operation.apply(doc, subMonitor);
				subMonitor.done();
			}

		} catch (BadLocationException e) {
			// the document is left as it is
		} finally {
			aMonitor.done();
		}

	}

}
