/*
 * Text hover that implements the platform hover interface and both its extensions, and takes the
 * common source editor through setEditor.
 */
package com.ibm.systemz.common.jface.editor.extension;

import com.ibm.systemz.common.jface.editor.CommonSourceEditor;

import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextHoverExtension2;

public interface IEditorTextHover extends ITextHover, ITextHoverExtension, ITextHoverExtension2
{
	public void setEditor(CommonSourceEditor editor);

}
