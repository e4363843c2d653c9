/*
 * Editor input that supplies a relative path string for display.
 */
package com.ibm.systemz.common.jface.editor.extension;

public interface IRelativeFileEditorInput {
	public String getRelativePathDisplayString();
}
