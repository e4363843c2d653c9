/*
 * Stand-in for org.eclipse.rse.core.SystemResourceManager (Remote System Explorer, not available here), written
 * from its caller: CommonSourceEditor.doSave.
 */
package org.eclipse.rse.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * The workspace resources of the Remote System Explorer.
 */
public class SystemResourceManager {

	/**
	 * @return the workspace project that holds the local copies of remote files
	 */
	public static IProject getRemoteSystemsTempFilesProject() {
		return ResourcesPlugin.getWorkspace().getRoot().getProject("RemoteSystemsTempFiles"); //$NON-NLS-1$
	}
}
