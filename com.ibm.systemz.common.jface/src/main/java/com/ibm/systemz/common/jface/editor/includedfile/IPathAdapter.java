/*
 * Maps a path to a workspace file or to a remote edit object.
 */
package com.ibm.systemz.common.jface.editor.includedfile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

public interface IPathAdapter {

	public Object getRemoteEditObject(IPath path);

	public IFile adapt(IPath path);
}
