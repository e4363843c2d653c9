package com.ibm.systemz.common.jface.example;

import com.ibm.systemz.common.jface.editor.extension.IEditorAdapterFactory;
import com.ibm.systemz.common.jface.editor.extension.IEditorSupport;

/**
 * Adapts an editor input to a new {@link ExlEditorSupport}; contributed to the base's editorAdapterFactory
 * extension point as the factory the base's editors prefer.
 */
@SuppressWarnings("rawtypes")
public class ExlEditorAdapterFactory implements IEditorAdapterFactory {

	public Object getAdapter(Object adaptableObject, Class adapterType) {
		return IEditorSupport.class.equals(adapterType) ? new ExlEditorSupport() : null;
	}

	public boolean hasDefaultAdapter(Object adaptableObject, Class adapterType) {
		return IEditorSupport.class.equals(adapterType);
	}

	public Class[] getAdapterList() {
		return new Class[] { IEditorSupport.class };
	}
}
