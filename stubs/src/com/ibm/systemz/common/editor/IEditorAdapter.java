/*
 * Stand-in for com.ibm.systemz.common.editor.IEditorAdapter (IBM's common editor, not available here),
 * written from its caller: AbstractEditorAdapter implements it.
 */
package com.ibm.systemz.common.editor;

/**
 * Adapter registered with the editor framework to extend an editor part without modifying it.
 */
public interface IEditorAdapter {

	/**
	 * @return the title of the adapted editor
	 */
	public String getTitle();

	/**
	 * @param adapter the requested type
	 * @return an object of that type, or null
	 */
	public Object getAdapter(Class<?> adapter);

	/**
	 * Clear the selections in the adapted editor.
	 * 
	 * @param focusOnEditor true to give the editor the focus
	 */
	public void clearSelections(boolean focusOnEditor);
}
