/*
 * Runs the editor support's preprocessor over the edited document, synchronizes markers with its
 * results and re-reconciles when that reports a change. setEditor enables the action only for a
 * CommonSourceEditor whose editor support has a preprocessor, and run checks the same condition
 * again. run then gathers the reconciler, the SectionedParseController of its default-content-type
 * strategy and the editor's preprocessor integration config. It passes them to
 * PreprocessorIntegrationUtils.runPreprocessorsAndSynch. The outline is reloaded after every run
 * with an editor present.
 */
package com.ibm.systemz.common.jface.editor.actions;

import com.ibm.systemz.common.editor.IEditorConstants;
import com.ibm.systemz.common.editor.parse.PreprocessorIntegrationUtils;
import com.ibm.systemz.common.editor.parse.SectionedParseController;
import com.ibm.systemz.common.editor.preferences.PreprocessorIntegrationConfig;
import com.ibm.systemz.common.jface.editor.CommonSourceEditor;
import com.ibm.systemz.common.jface.editor.CommonTextEditor;
import com.ibm.systemz.common.jface.editor.extension.IEditorSupport;
import com.ibm.systemz.common.jface.editor.parse.Reconciler;
import com.ibm.systemz.common.jface.editor.parse.ReconcilingStrategy;

import java.util.ResourceBundle;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Run the preprocessor of the associated editor support.
 */
public class PreprocessorRunAndSyncAction extends AbstractCommonEditorAction 
	implements IEditorConstants {
	
	public static final String copyright =
		"Licensed Materials - Property of Example Vendor 5724T07 "
			+ "(C) Copyright Example Vendor 2010 All Rights Reserved. "
			+ "US Government Users Restricted Rights - Use, duplication or "
			+ "disclosure restricted by GSA ADP Schedule Contract with "
			+ "Example Vendor.";  

	public PreprocessorRunAndSyncAction(ResourceBundle bundle, String prefix) {
		super(bundle, prefix);
	}

	public void run() {
		if (getEditor() != null) {

			IEditorSupport editorSupport = ((CommonSourceEditor)getEditor()).getEditorSupport();
			// Without a preprocessor there is nothing to run, yet the outline reload below still
			// happens.
			if (editorSupport != null && editorSupport.getPreprocessor() != null) {
				// check if there is a reconciler, and if so, run the
				// preprocessor and synchronize
				Object adapter= getEditor().getAdapter(IReconciler.class);
				if (adapter != null && adapter instanceof IReconciler) {
					Reconciler reconciler = (Reconciler)adapter;
					
					if (reconciler != null) {
						ReconcilingStrategy recStrat = 
							(ReconcilingStrategy)reconciler.getReconcilingStrategy
								(IDocument.DEFAULT_CONTENT_TYPE);
						
						SectionedParseController controller = 
							(SectionedParseController)recStrat.getParseController();
						
						// the GUI-driven preprocessor integration config
						PreprocessorIntegrationConfig p10nConfig =
							((CommonTextEditor)getEditor()).getPreprocessorIntegrationConfig();
						/**
						 * Run preprocessor and synchronize markers.
						 */
						boolean refreshNeeded = 
							PreprocessorIntegrationUtils.runPreprocessorsAndSynch(
								getEditor(), controller, editorSupport.getPreprocessor(), p10nConfig);
						
						// Only a true result from the run-and-synch call triggers a restart; the
						// temporary incremental flag is cleared first so the restarted reconcile
						// runs with it off.
						if (refreshNeeded) {
							// only trigger re-reconcilition if really appropriate or necessary
							controller.setIncrementalTemporary(false);
							reconciler.restartReconcilition();
						}
					}
				}
			}
			
			Object anEditor = getEditor();
			if (anEditor instanceof CommonSourceEditor) {
				((CommonSourceEditor)anEditor).reloadOutline();
			}
		}
	} 
	
	public void setEditor(ITextEditor editor) {
		super.setEditor(editor);
		
		// The default is disabled, so switching to an editor of another type or one lacking a
		// preprocessor turns the action off.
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
