package com.ibm.systemz.common.jface.editor.extension;

/**
 * Interface for the factory which provides adapters for non-adaptable objects
 * Examples include language editor content outline views
 * 
 */
public interface IEditorAdapterFactory {

	/**
	 * Raw Class types are used, so callers must cast the returned adapter themselves.
	 */
	public Object getAdapter(Object adaptableObject, Class adapterType);

	public boolean hasDefaultAdapter(Object adaptableObject, Class adapterType);

	public Class[] getAdapterList();
}
