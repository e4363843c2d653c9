/*
 * Base helper for editors that attaches toggleable margin painters to a viewer and navigates to a
 * FileNavigationLocation. Navigation first reuses an editor the location already finds. Otherwise
 * it picks an editor descriptor, by id or by the default for the file name, and opens the file
 * through the subclass's openCopybookFile. It then asks the location to move to its position. When
 * activate is false, focus is handed back to the part that was active before the file was opened.
 */
package com.ibm.systemz.common.jface.editor;

import com.ibm.systemz.common.editor.FileNavigationLocation;

import lpg.runtime.IAst;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public abstract class CommonEditorUtilities {

	/**
	 * Registers the painter with the viewer, binds it to the visibility and colour preferences
	 * with a fixed margin column, then calls loadPreference before returning it.
	 */
	protected ToggleableMarginPainter createMarginPainter(final TextViewer sourceViewer, IPreferenceStore prefStore,
			ColorManager colorManager, String visiblePreferenceID, int marginColumn, String colorPreferenceString) {
		ToggleableMarginPainter marginPainter = new ToggleableMarginPainter(sourceViewer, colorManager);
		sourceViewer.addPainter(marginPainter);
		marginPainter.attachToPreference(prefStore, visiblePreferenceID, marginColumn, colorPreferenceString);
		marginPainter.loadPreference();
			
		return (marginPainter);
	}
	
	/**
	 * Same steps as the fixed-column variant, but the column comes from the preference named by
	 * marginPreferenceID.
	 */
	protected ToggleableMarginPainter createMarginPainter(final TextViewer sourceViewer, IPreferenceStore prefStore, 
			ColorManager colorManager, String visiblePreferenceID, String marginPreferenceID, String colorPreferenceString) {
		ToggleableMarginPainter marginPainter = new ToggleableMarginPainter(sourceViewer, colorManager);
		sourceViewer.addPainter(marginPainter);
		marginPainter.attachToPreference(prefStore, visiblePreferenceID, marginPreferenceID, colorPreferenceString);
		marginPainter.loadPreference();
			
		return (marginPainter);
	}
	
	/**
	 * Always activates the target editor, through the two-argument overload.
	 */
	public void jumpToDeclaration(IAst ast, String targetEditorId) {
		FileNavigationLocation location = new FileNavigationLocation(ast);
		jumpToFileNavigationLocation(location, targetEditorId);
	}
	
	public void jumpToFileNavigationLocation(FileNavigationLocation location, String targetEditorId) {
		jumpToFileNavigationLocation(location, targetEditorId, true);
	}
	
	public void jumpToFileNavigationLocation(FileNavigationLocation location, String targetEditorId, boolean activate) {
		IEditorPart openedEditor = location.findExistingEditor();
		IWorkbenchPart active = null;
		// Opening happens only when no editor shows the location yet and a file path is known;
		// with no editor and a null path, nothing is opened or jumped to.
		if(openedEditor == null && location.fileFullPath != null) {
			// open the file if necessary
			IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			// The current part is saved only for non-activating jumps, so focus can be restored
			// after opening.
			if(!activate && win != null) {
				IWorkbenchPage prevP = win.getActivePage();
				if(prevP != null) {
					active = prevP.getActivePart();
				}
			}
			
			IPath copybookPath = new Path(location.fileFullPath);
			// find the editor
			IEditorDescriptor descriptor = null;
			if(targetEditorId != null) {
				descriptor = PlatformUI.getWorkbench().getEditorRegistry().findEditor(targetEditorId);								
			} 
			
			// Falls back when the id is null or unknown, using the default editor for the file
			// name; a path ending in "/X.cpy" is looked up by "X.cpy". The descriptor may still be
			// null and is passed on as is.
			if(descriptor == null) {
				descriptor = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(copybookPath.lastSegment());				
			}
			
			IFile copybookFile = null;
			// The compilation unit's file is passed only when its path differs from the file being
			// opened; otherwise copybookFile stays null.
			if(location.compilationUnitFullPath != null && !location.compilationUnitFullPath.equals(location.fileFullPath)) {
				copybookFile = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(location.compilationUnitFullPath)); 
			}
			openedEditor = openCopybookFile(copybookPath, copybookFile, descriptor);
			// active is non-null only when win was non-null, so win is set here; focus goes back
			// only if opening changed the active part.
			if(active != null && active != win.getActivePage().getActivePart()) {
				active.setFocus();
			}
		}

		// A null result from openCopybookFile skips the jump.
		if(openedEditor != null)
			location.jumpToFileNavigationLocation(openedEditor, activate);
	}
	
	protected abstract IEditorPart openCopybookFile(IPath copybookPath, IFile copybookFile, IEditorDescriptor descriptor);

}
