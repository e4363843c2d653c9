/*
 * Stand-in for com.ibm.etools.common.navigator.core.CommonNavigatorPlugin (IBM's common navigator, not available
 * here), written from its caller: CommonSourceEditor.checkForAutosaveBackup. Nothing here takes autosave
 * backups, so none exists unless one is put where the controller looks.
 */
package com.ibm.etools.common.navigator.core;

import com.ibm.etools.common.navigator.extensionpoints.IAutoSaveController;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.FrameworkUtil;

/**
 * Gives the autosave controller of an editor.
 */
public class CommonNavigatorPlugin {

	private static final IAutoSaveController controller = new IAutoSaveController() {

		public File getBackupFile(IFile file) {
			return Platform.getStateLocation(FrameworkUtil.getBundle(CommonNavigatorPlugin.class))
					.append("autosave").append(file.getFullPath()).toFile(); //$NON-NLS-1$
		}

		public boolean isAutosaveStale(IFile file) {
			return file.getLocalTimeStamp() > getBackupFile(file).lastModified();
		}

		public void deleteBackup(IFile file) {
			getBackupFile(file).delete();
		}
	};

	/**
	 * @param editorId the id of the editor
	 * @return the controller of the editor's autosave backups
	 */
	public static IAutoSaveController getAutoSaveController(String editorId) {
		return controller;
	}
}
