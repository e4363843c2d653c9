/*
 * Synchronizes the editor's preprocessor state with the other file and re-reconciles only when
 * that synchronization reports that a refresh is needed. run obtains the reconciler adapter, its
 * default-content-type strategy and that strategy's SectionedParseController. It passes them, with
 * the editor's preprocessor integration config, to PreprocessorIntegrationUtils.synchWithOtherFile
 * and uses the returned flag to decide on a restart. The outline of a CommonSourceEditor is
 * reloaded whether or not a refresh happened.
 */
package com.ibm.systemz.common.jface.editor.actions;

import com.ibm.systemz.common.editor.IEditorConstants;
import com.ibm.systemz.common.editor.parse.PreprocessorIntegrationUtils;
import com.ibm.systemz.common.editor.parse.SectionedParseController;
import com.ibm.systemz.common.editor.preferences.PreprocessorIntegrationConfig;
import com.ibm.systemz.common.jface.editor.CommonSourceEditor;
import com.ibm.systemz.common.jface.editor.CommonTextEditor;
import com.ibm.systemz.common.jface.editor.parse.Reconciler;
import com.ibm.systemz.common.jface.editor.parse.ReconcilingStrategy;

import java.util.ResourceBundle;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.reconciler.IReconciler;

/**
 * Synchronize with the other file and restart reconciling if a refresh is
 * needed.
 */
public class PreprocessorOtherFileAction extends AbstractCommonEditorAction 
	implements IEditorConstants {
	
	public static final String copyright =
		"Licensed Materials - Property of Example Vendor 5724T07 "
			+ "(C) Copyright Example Vendor 2010 All Rights Reserved. "
			+ "US Government Users Restricted Rights - Use, duplication or "
			+ "disclosure restricted by GSA ADP Schedule Contract with "
			+ "Example Vendor.";

	 
	public PreprocessorOtherFileAction(ResourceBundle bundle, String prefix) {
		super(bundle, prefix);
	}

	public void run() {
		if (getEditor() != null) {

			// check if there is a reconciler, and if so, synchronize with
			// the other file
			Object adapter= getEditor().getAdapter(IReconciler.class);
			if (adapter != null && adapter instanceof IReconciler) {
				Reconciler reconciler = (Reconciler)adapter;
				
				if (reconciler != null) {
					ReconcilingStrategy recStrat = 
						(ReconcilingStrategy)reconciler.getReconcilingStrategy
							(IDocument.DEFAULT_CONTENT_TYPE);
					
					SectionedParseController controller = 
						(SectionedParseController)recStrat.getParseController();
					
					// The preprocessor integration settings held by the editor guide how the other
					// file is synchronized.
					PreprocessorIntegrationConfig p10nConfig =
						((CommonTextEditor)getEditor()).getPreprocessorIntegrationConfig();
					
					/**
					 * Synchronize with the other file; the result tells
					 * whether a refresh is needed.
					 */
					boolean refreshNeeded = 
						PreprocessorIntegrationUtils.synchWithOtherFile(
							getEditor(), controller, p10nConfig);
									
					// When no refresh is reported, the controller's incremental flag and the
					// current parse are left as they are, avoiding a full re-reconcile.
					if (refreshNeeded) {
						// only trigger re-reconcilition if really appropriate or necessary
						controller.setIncrementalTemporary(false);
						reconciler.restartReconcilition();
					}
				}
			}
			
			// Runs even when no reconciler adapter was found, so the outline reloads on every
			// invocation with a non-null editor.
			Object anEditor = getEditor();
			if (anEditor instanceof CommonSourceEditor) {
				((CommonSourceEditor)anEditor).reloadOutline();
			}
		}
	} 
}
