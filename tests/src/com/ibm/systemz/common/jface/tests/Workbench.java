package com.ibm.systemz.common.jface.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

import com.ibm.systemz.common.jface.example.ExlEditor;

/**
 * Files in a workspace project, opened in the example editor, and waits that run the UI event loop.
 */
public class Workbench {

	/** A short EXL program: divisions, a paragraph, a comment line, a literal and sequence numbers. */
	public static final String PROGRAM = String.join("\n", //$NON-NLS-1$
			"000100 IDENTIFICATION DIVISION.                                         HELLO001", //$NON-NLS-1$
			"000200 PROGRAM-ID. HELLO.", //$NON-NLS-1$
			"000300*A COMMENT LINE", //$NON-NLS-1$
			"000400 PROCEDURE DIVISION.", //$NON-NLS-1$
			"000500 MAIN.", //$NON-NLS-1$
			"000600     DISPLAY 'HELLO WORLD'.", //$NON-NLS-1$
			"000700     STOP RUN.", //$NON-NLS-1$
			""); //$NON-NLS-1$

	/**
	 * Creates (or replaces) a file of project "p".
	 */
	public static IFile file(String name, String contents) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("p"); //$NON-NLS-1$
		if (!project.exists()) {
			project.create(null);
		}
		// Called even for an existing project, since it may be closed.
		project.open(null);
		IFile file = project.getFile(name);
		ByteArrayInputStream in = new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8));
		if (file.exists()) {
			file.setContents(in, true, false, null);
		} else {
			file.create(in, true, null);
		}
		return file;
	}

	/**
	 * Opens the file in its editor (the example editor for .exl) and waits for the first parse.
	 */
	public static ExlEditor open(IFile file) throws PartInitException {
		// Throws ClassCastException if the file's default editor is not ExlEditor.
		ExlEditor editor = (ExlEditor) IDE.openEditor(page(), file);
		waitFor(() -> editor.getProgram() != null);
		return editor;
	}

	/**
	 * @return the active workbench page
	 */
	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/**
	 * Runs the event loop until the condition holds; fails after 20 seconds.
	 */
	public static void waitFor(BooleanSupplier condition) {
		// Null off the UI thread, so callers must run on the UI thread.
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// The deadline is checked only while the condition is false, so a condition already
			// true returns at once, even after 20 seconds.
			assertTrue(System.currentTimeMillis() < end, "timed out"); //$NON-NLS-1$
			if (!display.readAndDispatch()) {
				// Without this no-op timer, sleep could block until some unrelated event arrives;
				// it makes the loop wake within about 20 ms to recheck the condition and the
				// deadline.
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
	}

	/**
	 * Runs the event loop for the given time.
	 */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// A zero or negative time returns after a single check.
		waitFor(() -> System.currentTimeMillis() >= end);
	}

	/**
	 * Closes every editor without saving.
	 */
	public static void closeEditors() {
		page().closeAllEditors(false);
	}
}
