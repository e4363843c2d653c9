/*
 * Opens the workbench preference dialog on a page that is chosen by its page ID when the action is
 * constructed, with the label texts read from a resource bundle under the given prefix.
 */
package com.ibm.systemz.common.jface.editor.actions;

import java.util.ResourceBundle;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.texteditor.ResourceAction;

public class CommonOpenPreferencesAction extends ResourceAction {

    public static final String copyright = "Licensed Materials - Property of Examplesoft 5724T07 "
            + "(C) Copyright Examplesoft Corp. 2010, 2023 All Rights Reserved. "
            + "US Government Users Restricted Rights - Use, "
            + "duplication or disclosure restricted by GSA ADP Schedule "
            + "Contract with Examplesoft Corp.";
    
    String preferenceID;

    public CommonOpenPreferencesAction(ResourceBundle bundle, String prefix, String preferenceID) {
        super(bundle, prefix);
        this.preferenceID = preferenceID;
    }

    /**
     * Opens the dialog on the active workbench window's shell, preselecting preferenceID, with no
     * page filter and no data.
     */
    @Override
    public void run()
    {
        // TODO: try just getShell from editor...
        PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), preferenceID, null, null).open();
    }
}
