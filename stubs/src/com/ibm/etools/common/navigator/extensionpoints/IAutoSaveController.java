/*
 * Stand-in for com.ibm.etools.common.navigator.extensionpoints.IAutoSaveController (IBM's common navigator, not
 * available here), written from its caller: CommonSourceEditor.checkForAutosaveBackup.
 */
package com.ibm.etools.common.navigator.extensionpoints;

import java.io.File;

import org.eclipse.core.resources.IFile;

/**
 * Keeps the autosave backups of edited files.
 */
public interface IAutoSaveController {

	/**
	 * @param file the edited file
	 * @return where the file's backup is kept; it exists only if a backup was taken
	 */
	public File getBackupFile(IFile file);

	/**
	 * @param file the edited file
	 * @return true if the file changed after its backup was taken
	 */
	public boolean isAutosaveStale(IFile file);

	/**
	 * Delete the file's backup.
	 * 
	 * @param file the edited file
	 */
	public void deleteBackup(IFile file);
}
