/*
 * Stand-in for com.ibm.systemz.common.editor.FileNavigationLocation (IBM's common editor, not available here),
 * written from its caller: CommonEditorUtilities.jumpToDeclaration, jumpToFileNavigationLocation.
 */
package com.ibm.systemz.common.editor;

import com.ibm.systemz.common.editor.parse.SectionedPrsStream;

import lpg.runtime.IAst;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * The place of an AST node: the file it was lexed from (the program itself or an included file), the program
 * it belongs to and its range in that file.
 */
public class FileNavigationLocation {

	/** Full workspace path of the file that holds the node. */
	public String fileFullPath;

	/** Full workspace path of the program (compilation unit) the node belongs to. */
	public String compilationUnitFullPath;

	private final int offset;
	private final int length;

	/**
	 * @param ast the node to navigate to
	 */
	public FileNavigationLocation(IAst ast) {
		SectionedPrsStream<?> stream = (SectionedPrsStream<?>) ast.getLeftIToken().getIPrsStream();
		fileFullPath = stream.getFileName();
		while (stream.getParent() != null) {
			stream = stream.getParent();
		}
		compilationUnitFullPath = stream.getFileName();
		offset = ast.getLeftIToken().getStartOffset();
		length = ast.getRightIToken().getEndOffset() + 1 - offset;
	}

	/**
	 * @return an open editor on the location's file, or null
	 */
	public IEditorPart findExistingEditor() {
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			for (IWorkbenchPage page : window.getPages()) {
				for (IEditorReference reference : page.getEditorReferences()) {
					try {
						IFile file = reference.getEditorInput().getAdapter(IFile.class);
						if (file != null && file.getFullPath().equals(new Path(fileFullPath))) {
							return reference.getEditor(true);
						}
					} catch (PartInitException e) {
						// an editor whose input can't be restored does not show the file
					}
				}
			}
		}
		return null;
	}

	/**
	 * Show the editor and select the location's range in it.
	 * 
	 * @param editor an editor on the location's file
	 * @param activate true to activate the editor, false to only bring it to the top
	 */
	public void jumpToFileNavigationLocation(IEditorPart editor, boolean activate) {
		IWorkbenchPage page = editor.getSite().getPage();
		if (activate) {
			page.activate(editor);
		} else {
			page.bringToTop(editor);
		}
		if (editor instanceof ITextEditor) {
			((ITextEditor) editor).selectAndReveal(offset, length);
		}
	}
}
