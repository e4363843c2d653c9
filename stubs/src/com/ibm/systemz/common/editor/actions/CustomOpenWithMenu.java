/*
 * Stand-in for com.ibm.systemz.common.editor.actions.CustomOpenWithMenu (IBM's common editor, not available here),
 * written from its caller: CommonTextEditor.fillContextMenu, which puts it in place of the workbench's Open With menu.
 */
package com.ibm.systemz.common.editor.actions;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.actions.OpenWithMenu;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * The Open With menu of an editor's context menu: the editors that can open the editor's input.
 */
public class CustomOpenWithMenu extends OpenWithMenu {

	/**
	 * @param page the page the chosen editor opens in
	 * @param input the input of the editor, adaptable to its file
	 * @param editor the editor whose context menu shows the menu
	 */
	public CustomOpenWithMenu(IWorkbenchPage page, IEditorInput input, ITextEditor editor) {
		super(page, input);
	}
}
