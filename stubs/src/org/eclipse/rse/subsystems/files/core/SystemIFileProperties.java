/*
 * Stand-in for org.eclipse.rse.subsystems.files.core.SystemIFileProperties (Remote System Explorer, not available
 * here), written from its caller: CommonSourceEditor.doSave. Remote systems are not rebuilt here: no workspace
 * file is the local copy of a remote file.
 */
package org.eclipse.rse.subsystems.files.core;

import org.eclipse.core.resources.IFile;

/**
 * The remote-file properties of a workspace file.
 */
public class SystemIFileProperties {

	/**
	 * @param file the workspace file
	 */
	public SystemIFileProperties(IFile file) {
	}

	/**
	 * @return the name of the subsystem the file was downloaded from, or null for a local file
	 */
	public String getRemoteFileSubSystem() {
		return null;
	}
}
