/*
 * Opens the preprocessor configuration for the file shown in a source editor whose editor support
 * supplies a preprocessor. setEditor decides enablement from that same check, and run repeats it
 * before handing the workspace file to the preprocessor's configure method.
 */
package com.ibm.systemz.common.jface.editor.actions;

import com.ibm.systemz.common.jface.editor.CommonSourceEditor;
import com.ibm.systemz.common.jface.editor.CommonTextEditor;
import com.ibm.systemz.common.jface.editor.extension.IEditorSupport;

import java.util.ResourceBundle;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

public class PreprocessorConfigureAction extends AbstractCommonEditorAction {

	public static final String copyright =
		"Licensed Materials - Property of Example Vendor 5724T07 "
			+ "(C) Copyright Example Vendor 2010, 2023 All Rights Reserved. "
			+ "US Government Users Restricted Rights - Use, duplication or "
			+ "disclosure restricted by GSA ADP Schedule Contract with "
			+ "Example Vendor.";

	 
	public PreprocessorConfigureAction(ResourceBundle bundle, String prefix) {
		super(bundle, prefix);
	}

	public void run() {
		if (getEditor() != null) {
			IEditorSupport editorSupport = ((CommonTextEditor)getEditor()).getEditorSupport();
			
			if (editorSupport != null && editorSupport.getPreprocessor() != null) {
				IEditorInput editorInput = getEditor().getEditorInput();
				// Editor inputs that are not workspace files are ignored, since configure is given
				// an IFile.
				if (editorInput instanceof IFileEditorInput) {
					// run the preprocessor configuration for the edited file
					editorSupport.getPreprocessor().configure(
							((IFileEditorInput)editorInput).getFile());	
				}
			}
		}
	}
	
	public void setEditor(ITextEditor editor) {
		super.setEditor(editor);
		
		// Starts disabled, so a null editor or one without editor support or a preprocessor leaves
		// the action greyed out.
		boolean isEnabled = false;
		
		if (editor instanceof CommonSourceEditor) {
			IEditorSupport editorSupport = ((CommonSourceEditor)editor).getEditorSupport();
			if (editorSupport != null && editorSupport.getPreprocessor() != null) {
				isEnabled = true;
			}
		}
		setEnabled(isEnabled);
	}
}
