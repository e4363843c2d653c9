/*
 * Lets several editors share actions through retarget actions that are bound to whichever text
 * editor is active. createRetargetableAction records each command with the editor action ID it
 * should forward to. init registers every recorded retarget action as a global handler, and
 * setActiveEditor then points each one at the matching action of the newly active editor.
 */
package com.ibm.systemz.common.jface.editor.actions;

import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import org.eclipse.ui.editors.text.TextEditorActionContributor;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.RetargetTextEditorAction;
import org.eclipse.ui.texteditor.TextEditorAction;

/*
 * Shared editor action contributor handling retargetable actions which are used in more than one editor.
 */
public class CommonEditorActionContributor extends TextEditorActionContributor {

    public static final String copyright = "Licensed Materials - Property of Examplesoft 5724T07 "
        + "(C) Copyright Examplesoft Corp. 2010, 2023 All Rights Reserved. "
        + "US Government Users Restricted Rights - Use, "
        + "duplication or disclosure restricted by GSA ADP Schedule "
        + "Contract with Examplesoft Corp.";
    
    /**
     * Pairs the editor's own action ID with the retarget action that forwards to it.
     */
    protected class ActionInformation 
    {
        String editorActionID;
        RetargetTextEditorAction retargetTextEditorAction;
        
        public ActionInformation(String editorActionID, RetargetTextEditorAction retargetTextEditorAction)
        {
            this.editorActionID = editorActionID;
            this.retargetTextEditorAction = retargetTextEditorAction;
        }
        
        
    }

    /**
     * Filled by createRetargetableAction; init reads it only once, so entries must be added before
     * init to get a global handler.
     */
    protected Vector<ActionInformation> retargetableActions = new Vector<ActionInformation>(16);

    @Override
    public void setActiveEditor(org.eclipse.ui.IEditorPart editor) {
        super.setActiveEditor(editor);

        // For a part that is not a text editor, the retarget actions keep their previous targets.
        if (editor instanceof ITextEditor) {
            
            Iterator<ActionInformation> i = retargetableActions.iterator();
            while ( i.hasNext())
            {
                ActionInformation ai = i.next();

               // May be null when the editor has no action under this ID; it is still passed to
               // setAction, so the previous target is replaced.
               org.eclipse.jface.action.IAction action = getAction((ITextEditor) editor, ai.editorActionID);

                ai.retargetTextEditorAction.setAction(action);

                // Rebinds the found action to this editor so that it acts on the active one.
                if (action != null && action instanceof TextEditorAction) {
                    ((TextEditorAction) action).setEditor((ITextEditor) editor);
                } else if (action != null && action instanceof AbstractCommonEditorAction) {
                    ((AbstractCommonEditorAction) action).setEditor((ITextEditor) editor);
                }

                // Refreshes enablement of text operation actions for the new editor.
                if (action instanceof org.eclipse.ui.texteditor.TextOperationAction) {
                    ((org.eclipse.ui.texteditor.IUpdate) action).update();
                }
            }
            return;
        }
    }

    @Override
    public void init(org.eclipse.ui.IActionBars bars) {
        super.init(bars);
 
        Iterator<ActionInformation> i = retargetableActions.iterator();
        while ( i.hasNext())
        {
            ActionInformation ai = i.next();
            // The global handler ID is the editor action ID plus ".retargetable"; for example, an
            // ID "shift.left" is registered as "shift.left.retargetable".
            bars.setGlobalActionHandler(ai.editorActionID+".retargetable", ai.retargetTextEditorAction);
        }
    }

    /**
     * The label and other texts come from bundle keys starting with prefix, and commandID is the
     * command whose key binding runs this action.
     */
    public void createRetargetableAction(ResourceBundle bundle, String prefix, String commandID, String editorActionID) {

        RetargetTextEditorAction retargetableAction = new RetargetTextEditorAction(bundle, prefix);
        retargetableAction.setActionDefinitionId(commandID);

        retargetableActions.add( new ActionInformation(editorActionID, retargetableAction));
        
    }

}
