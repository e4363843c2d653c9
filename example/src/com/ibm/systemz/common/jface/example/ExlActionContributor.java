package com.ibm.systemz.common.jface.example;

import com.ibm.systemz.common.jface.editor.CommonSourceEditor;
import com.ibm.systemz.common.jface.editor.actions.CommonEditorActionContributor;

/**
 * Action contributor of the EXL editor: retargets the hex edit action to the active editor.
 */
public class ExlActionContributor extends CommonEditorActionContributor {

	/**
	 * Creates the contributor with its retargetable actions.
	 */
	public ExlActionContributor() {
		createRetargetableAction(ExlEditorSupport.BUNDLE, "TOGGLE_HEX_EDIT.", CommonSourceEditor.TOGGLE_HEX_EDIT_CMD, //$NON-NLS-1$
				ExlEditorSupport.TOGGLE_HEX_EDIT);
	}
}
