package com.ibm.systemz.common.jface.example;

import com.ibm.ftt.common.language.manager.outline.MarkElement;
import com.ibm.systemz.common.jface.editor.extension.IEditorOutlinePage;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.IShowInTarget;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

/**
 * Outline of an EXL source: its divisions and paragraphs as {@link MarkElement}s, which the editor reveals when
 * selected; it follows the caret, and is the target of Show In.
 */
public class ExlOutlinePage extends ContentOutlinePage implements IEditorOutlinePage, IAdaptable {

	private final ExlEditor editor;

	private boolean synchronizing;

	/**
	 * @param editor the editor outlined
	 */
	public ExlOutlinePage(ExlEditor editor) {
		this.editor = editor;
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		getTreeViewer().setContentProvider(new BaseWorkbenchContentProvider());
		getTreeViewer().setLabelProvider(new WorkbenchLabelProvider());
		editor.reloadOutline();
	}

	/**
	 * Shows the divisions and paragraphs of the last parse, with the element at the caret selected.
	 * 
	 * @param line the (0-based) line of the caret, as the editor gives it
	 */
	public void reloadOutline(int line) {
		if (getTreeViewer() != null && !getTreeViewer().getControl().isDisposed()) {
			MarkElement root = new MarkElement(null, "", null, 0); //$NON-NLS-1$
			ExlNode program = editor.getProgram();
			if (program != null) {
				addElements(root, program);
			}
			getTreeViewer().setInput(root);
			getTreeViewer().expandAll();
			synchronizeWithEditor(line + 1);
		}
	}

	private void addElements(MarkElement parent, ExlNode node) {
		for (ExlNode child : node.getChildren()) {
			if (child.getKind() != ExlNode.STATEMENT) {
				addElements(new MarkElement(parent, child.getName(), null, child.getLeftIToken().getLine()), child);
			}
		}
	}

	public boolean isSynchronizedWithEditor() {
		return true;
	}

	/**
	 * Selects the last element starting at or before the line, without moving the editor.
	 * 
	 * @param line the (1-based) line of the caret, as the editor gives it
	 */
	public void synchronizeWithEditor(int line) {
		if (getTreeViewer() != null && getTreeViewer().getInput() instanceof MarkElement) {
			MarkElement element = findElement((MarkElement) getTreeViewer().getInput(), line);
			synchronizing = true;
			getTreeViewer().setSelection(element == null ? StructuredSelection.EMPTY : new StructuredSelection(element), true);
			synchronizing = false;
		}
	}

	private MarkElement findElement(MarkElement parent, int line) {
		MarkElement found = null;
		for (Object child : parent.getChildren(parent)) {
			if (((MarkElement) child).getStart() <= line) {
				MarkElement inner = findElement((MarkElement) child, line);
				found = inner == null ? (MarkElement) child : inner;
			}
		}
		return found;
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		if (!synchronizing) {
			super.selectionChanged(event);
		}
	}

	/**
	 * Show In: selects the element at the line of the text selection shown.
	 */
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter != IShowInTarget.class) {
			return null;
		}
		return adapter.cast((IShowInTarget) context -> {
			if (!(context.getSelection() instanceof ITextSelection)) {
				return false;
			}
			synchronizeWithEditor(((ITextSelection) context.getSelection()).getStartLine() + 1);
			return true;
		});
	}
}
