/*
 * Drives the example editor through the Workbench helper. Each test opens a workspace file and
 * checks one of three things: what the editor built (horizontal ruler, projection mode, outline
 * adapter), the foreground colours the styled text gets once tokens are coloured, or an error
 * annotation that appears when the text breaks and goes when it is mended. Colouring and
 * reconciling finish after the open returns, so the tests poll with Workbench.waitFor or idle
 * before asserting. The AfterEach hook closes the editors after every test.
 */
package com.ibm.systemz.common.jface.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.systemz.common.jface.editor.HorizontalRuler;
import com.ibm.systemz.common.jface.example.ExlEditor;

/**
 * A source file opens in the example editor built on the base, is coloured from the
 * lexer's tokens and reconciled into problem annotations.
 */
public class ExampleEditorTest {

	@AfterEach
	public void close() {
		// Runs after every test, passed or failed, so no editor opened by one test is still open
		// in the next.
		Workbench.closeEditors();
	}

	@Test
	public void opensWithRulerFoldingAndOutline() throws Exception {
		ExlEditor editor = Workbench.open(Workbench.file("open.exl", Workbench.PROGRAM)); //$NON-NLS-1$
		StyledText text = editor.getViewer().getTextWidget();
		// The ruler is not found among the text widget's own children; findRuler starts at the
		// widget's parent and searches upward.
		assertNotNull(findRuler(text.getParent()), "horizontal ruler"); //$NON-NLS-1$
		assertTrue(((ProjectionViewer) editor.getViewer()).isProjectionMode());
		assertNotNull(editor.getAdapter(IContentOutlinePage.class));
		assertEquals(Workbench.PROGRAM, editor.getViewer().getDocument().get());

		// Inserting a comment line at offset 0 makes the editor dirty, and the save with a null
		// progress monitor must clear that flag.
		editor.getViewer().getDocument().replace(0, 0, "      *NEW COMMENT\n"); //$NON-NLS-1$
		editor.doSave(null);
		assertFalse(editor.isDirty());
	}

	@Test
	public void coloursKeywordsLiteralsAndComments() throws Exception {
		ExlEditor editor = Workbench.open(Workbench.file("colour.exl", Workbench.PROGRAM)); //$NON-NLS-1$
		IDocument document = editor.getViewer().getDocument();
		StyledText text = editor.getViewer().getTextWidget();
		// Colouring happens after the open, so wait until some style range covers DIVISION before
		// checking the other tokens.
		Workbench.waitFor(() -> text.getStyleRangeAtOffset(document.get().indexOf("DIVISION")) != null); //$NON-NLS-1$
		assertColour(text, document.get().indexOf("PROCEDURE"), new RGB(127, 0, 85)); //$NON-NLS-1$
		assertColour(text, document.get().indexOf("'HELLO"), new RGB(42, 0, 255)); //$NON-NLS-1$
		assertColour(text, document.get().indexOf("*A COMMENT"), new RGB(63, 127, 95)); //$NON-NLS-1$
		StyleRange identifier = text.getStyleRangeAtOffset(document.get().indexOf("HELLO.")); //$NON-NLS-1$
		// An identifier counts as uncoloured whether it has no style range or a range without a
		// foreground colour.
		assertTrue(identifier == null || identifier.foreground == null);
	}

	@Test
	public void syntaxErrorBecomesAnnotationUntilMended() throws Exception {
		ExlEditor editor = Workbench.open(Workbench.file("errors.exl", Workbench.PROGRAM)); //$NON-NLS-1$
		IDocument document = editor.getViewer().getDocument();
		IAnnotationModel model = editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
		// The unchanged program must still show no error after a second of event processing, which
		// gives the reconciler time to run.
		Workbench.idle(1000);
		assertFalse(hasError(model));

		// indexOf finds the S of STOP RUN., and 8 characters on is its period. Replacing the
		// period with a space must produce an error annotation, and putting it back must remove
		// it.
		int period = document.get().indexOf("STOP RUN.") + 8; //$NON-NLS-1$
		document.replace(period, 1, " "); //$NON-NLS-1$
		Workbench.waitFor(() -> hasError(model));

		document.replace(period, 1, "."); //$NON-NLS-1$
		Workbench.waitFor(() -> !hasError(model));
	}

	private static boolean hasError(IAnnotationModel model) {
		for (Iterator<Annotation> it = model.getAnnotationIterator(); it.hasNext();) {
			// Matches any annotation type ending in .error rather than one exact type id.
			if (it.next().getType().endsWith(".error")) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	private static void assertColour(StyledText text, int offset, RGB rgb) {
		StyleRange range = text.getStyleRangeAtOffset(offset);
		assertNotNull(range, "no style at " + offset); //$NON-NLS-1$
		// Compares RGB components, not Color objects, so any Color with the same values passes.
		assertEquals(rgb, range.foreground.getRGB());
	}

	private static HorizontalRuler findRuler(Composite composite) {
		// Walks from the given composite up through every ancestor, checking each level's direct
		// children, and returns the first HorizontalRuler met, or null once the top is passed.
		for (Composite c = composite; c != null; c = c.getParent()) {
			for (Control child : c.getChildren()) {
				if (child instanceof HorizontalRuler) {
					return (HorizontalRuler) child;
				}
			}
		}
		return null;
	}
}
