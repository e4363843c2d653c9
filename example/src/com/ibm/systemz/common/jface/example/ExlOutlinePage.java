package com.ibm.systemz.common.jface.example;

import com.ibm.ftt.common.language.manager.outline.MarkElement;
import com.ibm.systemz.common.jface.editor.extension.IEditorOutlinePage;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

/**
 * Outline of an EXL source: its divisions and paragraphs as {@link MarkElement}s, which the editor reveals when
 * selected.
 */
public class ExlOutlinePage extends ContentOutlinePage implements IEditorOutlinePage {

	private final ExlEditor editor;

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
		reloadOutline(0);
	}

	/**
	 * Shows the divisions and paragraphs of the last parse.
	 */
	public void reloadOutline(int delayInMillis) {
		if (getTreeViewer() != null && !getTreeViewer().getControl().isDisposed()) {
			MarkElement root = new MarkElement(null, "", null, 0); //$NON-NLS-1$
			ExlNode program = editor.getProgram();
			if (program != null) {
				addElements(root, program);
			}
			getTreeViewer().setInput(root);
			getTreeViewer().expandAll();
		}
	}

	private void addElements(MarkElement parent, ExlNode node) {
		for (ExlNode child : node.getChildren()) {
			if (child.getKind() != ExlNode.STATEMENT) {
				addElements(new MarkElement(parent, child.getName(), null, child.getLeftIToken().getLine()), child);
			}
		}
	}

	/**
	 * The outline does not follow the caret.
	 */
	public boolean isSynchronizedWithEditor() {
		return false;
	}

	public void synchronizeWithEditor(int delayInMillis) {
	}
}
