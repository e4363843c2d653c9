package com.ibm.systemz.common.jface.editor.extension;

/**
 * Extension point for editor support Support the implementation of IEditorSupport
 * to provide language specific capabilities to be a part of the framework. 
 *
 */
public interface IEditorSupportExtension2
{
	/**
	 * A new point of extension to indicate how we should treat the SaveAs 
	 * from the context menu, denote if we need that feature at all or not
	 */
	public boolean isSaveAsAllowed();
}
