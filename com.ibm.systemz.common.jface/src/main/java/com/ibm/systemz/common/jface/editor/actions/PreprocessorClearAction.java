/*
 * Clears preprocessor markers from the attached text editor and then forces a fresh reconcile. The
 * run path finds the editor's Reconciler adapter and takes the parse controller from the strategy
 * registered for the default content type. PreprocessorIntegrationUtils then removes the markers,
 * the controller's temporary incremental flag is cleared and reconciliation restarts. The outline
 * of a CommonSourceEditor is reloaded afterwards.
 */
package com.ibm.systemz.common.jface.editor.actions;

import com.ibm.systemz.common.editor.parse.PreprocessorIntegrationUtils;
import com.ibm.systemz.common.editor.parse.SectionedParseController;
import com.ibm.systemz.common.jface.editor.CommonSourceEditor;
import com.ibm.systemz.common.jface.editor.parse.Reconciler;
import com.ibm.systemz.common.jface.editor.parse.ReconcilingStrategy;

import java.util.ResourceBundle;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * Deletes preprocessor markers and temporarily disables incremental
 * preprocessor integration.
 */
public class PreprocessorClearAction extends TextEditorAction {
    
	public static final String copyright =
		"Licensed Materials - Property of Example Vendor 5724T07 "
			+ "(C) Copyright Example Vendor 2010, 2023 All Rights Reserved. "
			+ "US Government Users Restricted Rights - Use, duplication or "
			+ "disclosure restricted by GSA ADP Schedule Contract with "
			+ "Example Vendor.";  
	
	public PreprocessorClearAction(ResourceBundle bundle, String prefix) {
		// No editor is bound here; one arrives later through the TextEditorAction editor setter,
		// which is why run checks for null.
		super(bundle, prefix, null);
		
		setEnabled(true);
	}

	@Override
	public void run() {
		if (getTextEditor() != null) {
			// check if there is a reconciler, and if so, clear existing problem 
			// markers 
			Object adapter= getTextEditor().getAdapter(IReconciler.class);
			// Only the Reconciler subclass offers restartReconcilition, so any other reconciler
			// skips marker clearing while the outline below still reloads.
			if (adapter != null && adapter instanceof Reconciler) {
				Reconciler reconciler = (Reconciler)adapter;
				ReconcilingStrategy recStrat = 
					(ReconcilingStrategy)reconciler.getReconcilingStrategy
						(IDocument.DEFAULT_CONTENT_TYPE);
				
				SectionedParseController controller = 
					(SectionedParseController)recStrat.getParseController();
				
				PreprocessorIntegrationUtils.clearPreprocessorMarkers(
						getTextEditor(), controller);
				
				// turn off temporary incremental mode and reconcile again
				controller.setIncrementalTemporary(false);
				reconciler.restartReconcilition();
			}
			
			Object anEditor = getTextEditor();
			if (anEditor instanceof CommonSourceEditor) {
				((CommonSourceEditor)anEditor).reloadOutline();
			}
		}
	}
}
