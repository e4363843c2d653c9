/*
 * Gives subclasses a way to produce expanded source for a resource and to open that generated file
 * in an editor. createExpandedSource delegates entirely to the local build utility. EditorOpener,
 * run as a Runnable, opens the file with the given editor id. When that editor closes, it deletes
 * the folder holding the file, using the page captured when the action was built.
 */
package com.ibm.systemz.common.jface.editor.actions;

import com.ibm.systemz.common.jface.builders.util.ZOSLocalBuildUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.EditorReference;
import org.eclipse.ui.part.FileEditorInput;

public abstract class AbstractShowExpandedSourceAction extends AbstractCommonEditorAction {

	/**
	 * Captured when the action is constructed, so an active workbench window and page must exist
	 * at that time; EditorOpener uses this same page.
	 */
	private IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

	public AbstractShowExpandedSourceAction(ResourceBundle bundle, String prefix) {
		super(bundle, prefix);
	}

	public IFile createExpandedSource(IResource resource, Vector<String> cachedSyslib)
			throws SecurityException, IllegalArgumentException, ClassNotFoundException, IllegalAccessException,
			InstantiationException, NoSuchMethodException, InvocationTargetException {

		return ZOSLocalBuildUtil.getBuildUtil().createExpandedSourceUsingINCPreprocessor(resource, cachedSyslib);
	}

	public class EditorOpener implements Runnable {
		private IFile input;
		private String editorId;

		public EditorOpener(IFile input, String editorId) {
			this.input = input;
			this.editorId = editorId;
		}

		@Override
		public void run() {
			try {
				// The listener is added before the editor opens, so the editor's close is never
				// missed.
				page.addPartListener(new IPartListener2() {
					@Override
					public void partClosed(IWorkbenchPartReference partReference) {
						// Only an editor with the same id whose FileEditorInput wraps this exact
						// file triggers cleanup; other closes leave the listener in place.
						if (partReference.getId().equals(editorId)) {
							EditorReference editor = (EditorReference) partReference;
							try {
								final FileEditorInput compare = (FileEditorInput) editor.getEditorInput();
								if (compare.getFile().equals(input)) {
									// The listener removes itself before deleting, so cleanup
									// happens once for each opened file.
									page.removePartListener(this);
									try {
										// The whole parent folder of the generated file is deleted
										// with force, so anything else in that folder goes with
										// it.
										IFolder parent = (IFolder) input.getParent();
										parent.delete(true, null);
									} catch (CoreException e) {
										e.printStackTrace();
									}
								}
							} catch (PartInitException e) {
								e.printStackTrace();
							}
						}
					}

					public void partActivated(IWorkbenchPartReference partReference) {
					}

					public void partBroughtToTop(IWorkbenchPartReference partReference) {
					}

					public void partDeactivated(IWorkbenchPartReference partReference) {
					}

					public void partHidden(IWorkbenchPartReference partReference) {
					}

					public void partInputChanged(IWorkbenchPartReference partReference) {
					}

					public void partOpened(IWorkbenchPartReference partReference) {
					}

					public void partVisible(IWorkbenchPartReference partReference) {
					}
				});

				page.openEditor(new FileEditorInput(input), editorId);
			} catch (PartInitException e) {
				e.printStackTrace();
			}
		}

		public IFile getFile() {
			return input;
		}
	}
}
