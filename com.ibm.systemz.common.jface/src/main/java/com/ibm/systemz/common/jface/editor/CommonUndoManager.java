/*
 * Restores the selection after undoing a compound change by recording, for each compound change,
 * the document range last edited and the undo operation it produced. beginCompoundChange opens a
 * record, documentChanged updates its offset and length on each edit, and endCompoundChange ties
 * it to the newest operation in the undo history. When that operation is undone,
 * documentUndoNotification pops the record, suppresses the viewer's own selects during the undo,
 * then exposes, selects and reveals the recorded range. connect must run first, since it attaches
 * the input, document and undo listeners.
 */
package com.ibm.systemz.common.jface.editor;

import java.util.LinkedList;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.text.undo.DocumentUndoEvent;
import org.eclipse.text.undo.DocumentUndoManagerRegistry;
import org.eclipse.text.undo.IDocumentUndoListener;
import org.eclipse.text.undo.IDocumentUndoManager;

public class CommonUndoManager extends TextViewerUndoManager implements
		IDocumentUndoListener, ITextInputListener, IDocumentListener {

	private ITextViewer textViewer = null;
	private IDocumentUndoManager undoManager = null;
	private IDocument document = null;
	/**
	 * Records ordered oldest first; the newest is always the last element, matched against the top
	 * of the undo history.
	 */
	private LinkedList<RealUndoSelection> realCompoundUndoSelections;

	private RealUndoSelection incomingSelection = null;
	private RealUndoSelection undoneSelection = null;
	/**
	 * Kept so endCompoundChange can cap the record list.
	 */
	private int undoLevel;

	public CommonUndoManager(final int undoLevel) {
		super(undoLevel);
		realCompoundUndoSelections = new LinkedList<RealUndoSelection>();
		this.undoLevel = undoLevel;
	}

	@Override
	public void connect(ITextViewer textViewer) {
		super.connect(textViewer);
		this.textViewer = textViewer;
		this.textViewer.addTextInputListener(this);
		connectDocumentListeners(textViewer.getDocument());
	}

	@Override
	public void disconnect() {
		super.disconnect();
		if (textViewer != null) {
			textViewer.removeTextInputListener(this);
		}
		disconnectDocumentListeners();
		// Releases every listener and reference so the viewer and document are not held after
		// disconnection.
		realCompoundUndoSelections.clear();
		textViewer = null;
		undoManager = null;
		document = null;
		realCompoundUndoSelections = null;
	}

	/**
	 * Detaches from any previous document first so switching inputs never leaves this registered
	 * twice; a null document only detaches.
	 */
	private void connectDocumentListeners(IDocument doc) {
		disconnectDocumentListeners();
		if (doc != null) {
			undoManager = DocumentUndoManagerRegistry.getDocumentUndoManager(doc);
			undoManager.addDocumentUndoListener(this);
			document = doc;
			doc.addDocumentListener(this);
		}
	}

	private void disconnectDocumentListeners() {
		if (document != null) {
			document.removeDocumentListener(this);
		}
		if (undoManager != null) {
			undoManager.removeDocumentUndoListener(this);
		}
	}

	/*
	 * @see org.eclipse.jface.text.ITextInputListener#inputDocumentAboutToBeChanged(org.eclipse.jface
	 * .text.IDocument, org.eclipse.jface.text.IDocument)
	 */
	public void inputDocumentAboutToBeChanged(IDocument oldInput,
			IDocument newInput) {
	}

	/*
	 * @see org.eclipse.jface.text.ITextInputListener#inputDocumentChanged(org.eclipse.jface.text.
	 * IDocument, org.eclipse.jface.text.IDocument)
	 */
	public void inputDocumentChanged(IDocument oldInput, IDocument newInput) {
		// Runs when the viewer's input changes, so tracking follows the new document.
		connectDocumentListeners(newInput);
	}

	/*
	 * @see org.eclipse.text.undo.IDocumentUndoListener#documentUndoNotification(DocumentUndoEvent)
	 */
	public void documentUndoNotification(DocumentUndoEvent event) {
		int eventType = event.getEventType();

		// Event types are bit flags, so a mask test is used; only compound undos are handled.
		if ((eventType & DocumentUndoEvent.ABOUT_TO_UNDO) != 0 && event.isCompound()) { // before undo
			IUndoableOperation[] uh = OperationHistoryFactory
					.getOperationHistory().getUndoHistory(getUndoContext());
			if (uh != null && uh.length > 0) {
				// The last history entry is the operation about to be undone; a record is used
				// only if it belongs to that operation, so after a later non-compound edit nothing
				// is restored.
				IUndoableOperation op = uh[uh.length - 1];
				if ((!realCompoundUndoSelections.isEmpty())
						&& (realCompoundUndoSelections.getLast().operation == op)) {
					undoneSelection = realCompoundUndoSelections.removeLast();
				}
			}

			// Suppresses the viewer's own selection changes during the undo so they do not
			// override the recorded range.
			if ((undoneSelection != null) && (textViewer != null)) {
				if (textViewer instanceof CommonProjectionViewer)
					((CommonProjectionViewer) textViewer)
							.ignoreSelectsAndReveals(true);
			}
		} else if ((eventType & DocumentUndoEvent.UNDONE) != 0 && event.isCompound()) { // after undo
			// Re-enabled unconditionally so suppression never outlives the undo.
			if (textViewer != null && textViewer instanceof CommonProjectionViewer)
				((CommonProjectionViewer) textViewer)
						.ignoreSelectsAndReveals(false);

			if (undoneSelection != null & textViewer != null) {
				// The selection is moved only on a live, focused widget.
				if (textViewer.getTextWidget() != null && !textViewer.getTextWidget().isDisposed()
						&& textViewer.getTextWidget().isFocusControl()) {
					// Unfolds any collapsed projection region so the range can be selected.
					if (textViewer instanceof ITextViewerExtension5) {
						((ITextViewerExtension5) textViewer)
							.exposeModelRange(new Region(
									undoneSelection.offset,
									undoneSelection.length));
					}
					textViewer.setSelectedRange(undoneSelection.offset, undoneSelection.length);
					textViewer.revealRange(undoneSelection.offset, undoneSelection.length);
				}
			}
			// Cleared so a later undo cannot reuse this record.
			undoneSelection = null;
		}
	}

	/*
	 * @see IDocumentListener#documentAboutToBeChanged(DocumentEvent)
	 */
	public void documentAboutToBeChanged(DocumentEvent event) {
	}

	/*
	 * @see IDocumentListener#documentChanged(DocumentEvent)
	 */
	public void documentChanged(DocumentEvent event) {
		// Set only inside a compound change; each event overwrites the last, so the record keeps
		// the final edit's offset and replaced length.
		if (incomingSelection != null) {
			incomingSelection.offset = event.getOffset();
			incomingSelection.length = event.getLength();
		}
	}

	@Override
	public void beginCompoundChange() {
		super.beginCompoundChange();
		incomingSelection = new RealUndoSelection();
	}

	@Override
	public void endCompoundChange() {
		super.endCompoundChange();
		if ((incomingSelection != null)) {
			IUndoableOperation[] uh = OperationHistoryFactory
					.getOperationHistory().getUndoHistory(getUndoContext());
			// With an empty undo history the record is dropped.
			if (uh != null && uh.length > 0) {
				IUndoableOperation op = uh[uh.length - 1];
				incomingSelection.operation = op;

				// Trims oldest records first: with undoLevel 3 and 5 records, two are removed,
				// then the new one makes 4.
				if (realCompoundUndoSelections.size() > undoLevel) {
					for (int j = realCompoundUndoSelections.size(); j > undoLevel; j--)
						realCompoundUndoSelections.removeFirst();
				}
				realCompoundUndoSelections.addLast(incomingSelection);
			}
		}
		incomingSelection = null;
	}

	/**
	 * Offset and length stay -1 until a document edit arrives.
	 */
	private class RealUndoSelection {
		IUndoableOperation operation = null;
		int offset = -1;
		int length = -1;
	}
}
