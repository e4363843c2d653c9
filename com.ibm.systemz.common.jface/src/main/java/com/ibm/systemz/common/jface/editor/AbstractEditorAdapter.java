package com.ibm.systemz.common.jface.editor;

import com.ibm.systemz.common.editor.IEditorAdapter;

import org.eclipse.jface.text.reconciler.IReconcilingStrategy;

/**
 * Adapter that get registered with the Editor Framework to help, for instance, extend the IEditorPart interface 
 * without modifying existing plugins.
 * 
 *
 */
public abstract class AbstractEditorAdapter implements IEditorAdapter {
		
	protected String title = null;
	protected String editorID = null;
	protected IReconcilingStrategy strategy;
	
	/**
	 * 
	 * @param title
	 * @param editorID
	 * @param strategy
	 */
	public AbstractEditorAdapter(String title, String editorID, IReconcilingStrategy strategy) {
		this.title = title;
		this.editorID = editorID;
		this.strategy = strategy;	
	}
	
	public String getTitle() {
		return title;
	}
	
	/**
	 * Returns null for every type, so no adapter is offered unless a subclass overrides this.
	 */
	public Object getAdapter(Class adapter) {
		return null;
	}
	
	/**
	 * Does nothing by default, whatever focusOnEditor is.
	 */
	public void clearSelections(boolean focusOnEditor) {
		
	}
}
