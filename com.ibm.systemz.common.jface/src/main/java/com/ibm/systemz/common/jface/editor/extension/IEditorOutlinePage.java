/*
 * Outline page that reloads its contents or resynchronizes with its editor after a delay in
 * milliseconds.
 */
package com.ibm.systemz.common.jface.editor.extension;

import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public interface IEditorOutlinePage extends IContentOutlinePage {

	public void reloadOutline(int delayInMillis);
	
	public boolean isSynchronizedWithEditor();
	
	public void synchronizeWithEditor(int delayInMillis);
	
}
