/*
 * Builds an action that pops up a quick menu for the active editor. When run, it finds the
 * workbench's active part, and only if that part is a CommonSourceEditor does it open a menu
 * filled by this group's fillContextMenu, using the editor's current selection and the editor
 * itself as context.
 */
package com.ibm.systemz.common.jface.editor.actions;

import com.ibm.systemz.common.jface.JFacePlugin;
import com.ibm.systemz.common.jface.editor.CommonSourceEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.actions.QuickMenuCreator;

public class CommonActionGroup extends ActionGroup {

    /**
     *  @return IAction - an IAction wrapping the context menu
     */
    public IAction createQuickMenuAction() {
        return new Action() {

            /**
             * Run is overridden to create the quick menu action.
             */
            @Override
            public void run() {

                //Obtain the active part
                IWorkbenchPart part = JFacePlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart();
                // Any other active part, such as a view, makes the action do nothing.
                if (part instanceof CommonSourceEditor) {
                    final CommonSourceEditor ssEditor = (CommonSourceEditor) part;
                    final ActionContext context = new ActionContext(ssEditor.getSelectionProvider().getSelection());
                    context.setInput(ssEditor);
                    QuickMenuCreator creator = new QuickMenuCreator() {
                        protected void fillMenu(IMenuManager menu) {
                            // The context is set each time the menu is filled, so fillContextMenu
                            // sees the selection captured when the action ran.
                            setContext(context);
                            CommonActionGroup.this.fillContextMenu(menu);
                        }
                    };
                    creator.createMenu();
                }
            }
        };
    }
}
