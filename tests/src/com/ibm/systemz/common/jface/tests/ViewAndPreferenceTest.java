/*
 * Drives the example editor and its preference dialogs by sending SWT events straight to controls,
 * then reads the results back from the document, the preference store, widget state or painted
 * pixels. Controls are located with a recursive find() and matched by type, label or button ID,
 * because the tests never click on screen. Painted lines such as margins, the column indicator and
 * the ruler mark are checked by printing a control into an image and scanning one pixel row for a
 * colour, after idling so painting can catch up. STORE is shared by every test, so close()
 * restores each key that a test changes.
 */
package com.ibm.systemz.common.jface.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.editors.text.EditorsUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.systemz.common.jface.Messages;
import com.ibm.systemz.common.jface.editor.ColorManager;
import com.ibm.systemz.common.jface.editor.CommonEditorUtilities;
import com.ibm.systemz.common.jface.editor.HorizontalRuler;
import com.ibm.systemz.common.jface.editor.ToggleableCaretMarginPainter;
import com.ibm.systemz.common.jface.editor.ToggleableMarginPainter;
import com.ibm.systemz.common.jface.editor.actions.ColumnIndicatorLineAction;
import com.ibm.systemz.common.jface.example.ExlEditor;
import com.ibm.systemz.common.jface.example.ExlEditorSupport;
import com.ibm.systemz.common.jface.example.ExlPreferenceInitializer;
import com.ibm.systemz.common.jface.hexwidget.HexEditLineWidget;
import com.ibm.systemz.common.jface.preferences.AbstractSyntaxColoringPreferencePage;

/**
 * The hex edit line, the syntax colouring, task tag and sequence number preference
 * pages, margins and the column indicator, and the horizontal ruler, in the example editor and its preference pages.
 */
public class ViewAndPreferenceTest {

	/**
	 * The ID of the sequence number page; the other example pages use it as a prefix with a suffix
	 * such as ".syntaxColoring" or ".taskTags".
	 */
	private static final String PAGES = "com.ibm.systemz.common.jface.example.preferences"; //$NON-NLS-1$

	/**
	 * Belongs to the example plug-in and is kept for the whole run, so anything a test stores here
	 * would carry into later tests unless close() resets it.
	 */
	private static final IPreferenceStore STORE = ExlPreferenceInitializer.getPreferenceStore();

	/**
	 * Prefix of the sequence number keys, which are built as ID + ".seqnum...".
	 */
	private static final String ID = ExlPreferenceInitializer.PLUGIN_ID;

	/** The program with its sequence numbers in columns 73-80. */
	private static final String NUMBERED = String.format("%-72s%08d\n%-72s%08d\n%-72s%08d\n", //$NON-NLS-1$
			"       IDENTIFICATION DIVISION.", 100, "       PROGRAM-ID. HELLO.", 200, "       PROCEDURE DIVISION.", 300); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * Dialogs are opened without blocking, so a failing test can leave one open; a JFace window
	 * sets itself as its shell's data, which is how those shells are found.
	 */
	@AfterEach
	public void close() {
		for (Shell shell : Display.getCurrent().getShells()) {
			if (shell.getData() instanceof PreferenceDialog) {
				shell.close();
			}
		}
		Workbench.closeEditors();
		// These boolean keys are restored by writing their default values back, and the task tag
		// list is reset to its default constant.
		for (String key : new String[] { ExlPreferenceInitializer.HEX_EDIT, ID + ".seqnum.enable.support", //$NON-NLS-1$
				ID + ".seqnum.insert.seqnums", ID + ".seqnum.renum.when.needed", ExlPreferenceInitializer.TASK_TAGS_CASE_SENSITIVE }) { //$NON-NLS-1$ //$NON-NLS-2$
			STORE.setValue(key, STORE.getDefaultBoolean(key));
		}
		STORE.setValue(ExlPreferenceInitializer.TASK_TAGS, ExlPreferenceInitializer.TASK_TAGS_DEFAULT);
	}

	@Test
	public void hexEditLineShowsFollowsAndEditsTheCaretLine() throws Exception {
		// The file is written in IBM037, so the hex rows show EBCDIC bytes and not the Java
		// characters.
		ExlEditor editor = Workbench.open(file("hex.exl", "IBM037", Workbench.PROGRAM)); //$NON-NLS-1$ //$NON-NLS-2$
		IDocument document = editor.getViewer().getDocument();
		// Uses the first hex edit line found under the editor's shell.
		HexEditLineWidget hex = find(editor.getViewer().getTextWidget().getShell(), HexEditLineWidget.class).get(0);
		// The first child holds three rows: row 0 is the caret line's text, row 1 the high nibble
		// of each byte and row 2 the low nibble.
		StyledText rows = (StyledText) hex.getChildren()[0];
		IAction toggle = editor.getAction(ExlEditorSupport.TOGGLE_HEX_EDIT);
		// Stays hidden until the toggle action turns it on.
		assertFalse(hex.isVisible());

		toggle.run();
		assertTrue(toggle.isChecked() && hex.isVisible());
		editor.selectAndReveal(document.getLineOffset(1) + 3, 0);
		Workbench.waitFor(() -> rows.getLine(0).startsWith("000200 PROGRAM-ID.")); //$NON-NLS-1$
		assertTrue(rows.getLine(1).startsWith("FFFFFF4D"), rows.getLine(1)); // '0' F0, ' ' 40, 'P' D7 in IBM037 //$NON-NLS-1$
		assertTrue(rows.getLine(2).startsWith("00020007"), rows.getLine(2)); //$NON-NLS-1$
		assertEquals(80, rows.getLine(2).length()); // padded to the record length

		typeAt(rows, 2, 3, "G"); // not a hex digit: ignored //$NON-NLS-1$
		assertTrue(document.get(document.getLineOffset(1), 7).equals("000200 ")); //$NON-NLS-1$
		// Column 3 of the low-nibble row is the fourth byte, so "000200" becomes "000500" in the
		// document as well.
		typeAt(rows, 2, 3, "5"); // F2 becomes F5 //$NON-NLS-1$
		assertEquals("000500 ", document.get(document.getLineOffset(1), 7)); //$NON-NLS-1$
		assertTrue(rows.getLine(2).startsWith("00050007")); //$NON-NLS-1$
		// The line is 25 characters long, so columns 25-29 are filled with blanks and the edited
		// byte lands at index 30.
		typeAt(rows, 1, 30, "C"); // past the line's end: 40 becomes C0, '{', after blanks //$NON-NLS-1$
		assertEquals("000500 PROGRAM-ID. HELLO.     {", lineText(document, 1)); //$NON-NLS-1$

		editor.selectAndReveal(document.getLineOffset(3), 0);
		Workbench.waitFor(() -> rows.getLine(0).startsWith("000400 PROCEDURE DIVISION.")); //$NON-NLS-1$
		toggle.run();
		assertFalse(toggle.isChecked() || hex.isVisible());
	}

	@Test
	public void hexEditLineStaysHiddenOnAMultipleByteEncoding() throws Exception {
		// UTF-8 encodes some characters in several bytes, so one hex column per character cannot
		// hold.
		ExlEditor editor = Workbench.open(file("hexutf8.exl", "UTF-8", Workbench.PROGRAM)); //$NON-NLS-1$ //$NON-NLS-2$
		HexEditLineWidget hex = find(editor.getViewer().getTextWidget().getShell(), HexEditLineWidget.class).get(0);
		editor.getAction(ExlEditorSupport.TOGGLE_HEX_EDIT).run();
		// The toggle still stores the preference as on; only the widget refuses to show.
		assertTrue(STORE.getBoolean(ExlPreferenceInitializer.HEX_EDIT));
		assertFalse(hex.isVisible());
	}

	@Test
	public void syntaxColoringPagePreviewsStoresAndRecoloursTheEditor() throws Exception {
		ExlEditor editor = Workbench.open(Workbench.file("style.exl", Workbench.PROGRAM)); //$NON-NLS-1$
		StyledText text = editor.getViewer().getTextWidget();
		// Offsets in the editor, used after Apply and OK to check that the open editor is
		// recoloured.
		int keyword = editor.getViewer().getDocument().get().indexOf("PROCEDURE"); //$NON-NLS-1$
		int comment = editor.getViewer().getDocument().get().indexOf("*A COMMENT"); //$NON-NLS-1$
		PreferenceDialog dialog = open(PAGES + ".syntaxColoring"); //$NON-NLS-1$
		AbstractSyntaxColoringPreferencePage page = (AbstractSyntaxColoringPreferencePage) dialog.getSelectedPage();
		// The page's preview is the first StyledText in the dialog.
		StyledText preview = find(dialog.getShell(), StyledText.class).get(0);
		int previewKeyword = preview.getText().indexOf("PROCEDURE"); //$NON-NLS-1$
		// styleAt returns null until the preview has a range with a foreground colour, so this
		// waits for the first colouring.
		Workbench.waitFor(() -> styleAt(preview, previewKeyword) != null);
		assertEquals(SWT.BOLD, styleAt(preview, previewKeyword).fontStyle);
		assertEquals(SWT.ITALIC, styleAt(preview, preview.getText().indexOf("*A COMMENT")).fontStyle); //$NON-NLS-1$

		// keywords (the first style, selected) in another colour, not bold
		Field field = AbstractSyntaxColoringPreferencePage.class.getDeclaredField("colorSelector"); //$NON-NLS-1$
		field.setAccessible(true);
		ColorSelector selector = (ColorSelector) field.get(page);
		page.propertyChange(new PropertyChangeEvent(selector, ColorSelector.PROP_COLORCHANGE, selector.getColorValue(), new RGB(10, 20, 30)));
		// click flips the check box before notifying, so this turns bold off for the selected
		// keyword style.
		click(button(dialog.getShell(), Messages.SyntaxColoringPreferencePage_BOLD));
		assertEquals(new RGB(10, 20, 30), styleAt(preview, previewKeyword).foreground.getRGB());
		assertEquals(SWT.NORMAL, styleAt(preview, previewKeyword).fontStyle);
		// comments (the fourth style) not italic
		org.eclipse.swt.widgets.List styles = find(dialog.getShell(), org.eclipse.swt.widgets.List.class).get(0);
		// Selecting an item in code does not notify listeners, so the Selection event is sent by
		// hand to switch the page to the comment style.
		styles.select(3);
		styles.notifyListeners(SWT.Selection, new Event());
		click(button(dialog.getShell(), Messages.SyntaxColoringPreferencePage_ITALIC));
		// no style selected: italic changes nothing
		styles.deselectAll();
		click(button(dialog.getShell(), Messages.SyntaxColoringPreferencePage_ITALIC));

		// The Apply button is found by its JFace label, which is why the standard label strings
		// are looked up.
		click(button(dialog.getShell(), JFaceResources.getString("apply"))); //$NON-NLS-1$
		assertEquals(new RGB(10, 20, 30), PreferenceConverter.getColor(STORE, "syntaxColoring.keyword.rgb")); //$NON-NLS-1$
		assertFalse(STORE.getBoolean("syntaxColoring.keyword.bold")); //$NON-NLS-1$
		assertFalse(STORE.getBoolean("syntaxColoring.comment.italic") || STORE.getBoolean("syntaxColoring.keyword.italic")); //$NON-NLS-1$ //$NON-NLS-2$
		// The editor picks up stored colours asynchronously, so this polls its keyword range.
		Workbench.waitFor(() -> new RGB(10, 20, 30).equals(styleAt(text, keyword).foreground.getRGB()));
		assertEquals(SWT.NORMAL, styleAt(text, keyword).fontStyle);
		assertEquals(SWT.NORMAL, styleAt(text, comment).fontStyle);
		Workbench.idle(500); // the page reloads what it stored

		// Defaults resets the preview at once; the store only changes once OK is pressed.
		click(button(dialog.getShell(), JFaceResources.getString("defaults"))); //$NON-NLS-1$
		assertEquals(new RGB(127, 0, 85), styleAt(preview, previewKeyword).foreground.getRGB());
		press(dialog.getShell(), IDialogConstants.OK_ID);
		assertEquals(new RGB(127, 0, 85), PreferenceConverter.getColor(STORE, "syntaxColoring.keyword.rgb")); //$NON-NLS-1$
		assertTrue(STORE.getBoolean("syntaxColoring.keyword.bold") && STORE.getBoolean("syntaxColoring.comment.italic")); //$NON-NLS-1$ //$NON-NLS-2$
		Workbench.waitFor(() -> new RGB(127, 0, 85).equals(styleAt(text, keyword).foreground.getRGB()));
		assertEquals(SWT.BOLD, styleAt(text, keyword).fontStyle);
		assertEquals(SWT.ITALIC, styleAt(text, comment).fontStyle);

		// the closed page follows the preferences no more
		Field colors = AbstractSyntaxColoringPreferencePage.class.getDeclaredField("colors"); //$NON-NLS-1$
		colors.setAccessible(true);
		// The array is copied so the later comparison cannot pass just because both sides are the
		// same array that was changed in place.
		RGB[] shown = ((RGB[]) colors.get(page)).clone();
		PreferenceConverter.setValue(STORE, "syntaxColoring.keyword.rgb", new RGB(1, 2, 3)); //$NON-NLS-1$
		try {
			assertArrayEquals(shown, (RGB[]) colors.get(page));
		} finally {
			// Runs in finally so a failing comparison still leaves the shared store at its
			// default.
			STORE.setToDefault("syntaxColoring.keyword.rgb"); //$NON-NLS-1$
		}
	}

	@Test
	public void taskTagPageAddsEditsRemovesAndRefusesTags() throws Exception {
		PreferenceDialog dialog = open(PAGES + ".taskTags"); //$NON-NLS-1$
		Shell shell = dialog.getShell();
		Table table = find(shell, Table.class).get(0);
		assertEquals("FIXME High, TODO Normal", rows(table)); //$NON-NLS-1$

		// The tag dialog is modal and click blocks until it closes, so inTagDialog queues the
		// checks to run inside its event loop before clicking.
		inTagDialog(button(shell, Messages.AbstractTaskTagPreferencePage_NEW_BUTTON), tag -> {
			assertFalse(okButton(tag).isEnabled()); // blank, its message held back until the first change
			for (String[] mistake : new String[][] { { "todo", Messages.AbstractTaskTagPreferencePage_ERROR_DUPLICATE }, //$NON-NLS-1$
					{ "A,B", Messages.AbstractTaskTagPreferencePage_ERROR_COMMA }, //$NON-NLS-1$
					{ " XXX", Messages.AbstractTaskTagPreferencePage_ERROR_SPACE }, //$NON-NLS-1$
					{ "", Messages.AbstractTaskTagPreferencePage_ERROR_BLANK } }) { //$NON-NLS-1$
				find(tag, Text.class).get(0).setText(mistake[0]);
				assertEquals(mistake[1], status(tag));
				assertFalse(okButton(tag).isEnabled(), mistake[0]);
			}
			find(tag, Text.class).get(0).setText("XXX"); //$NON-NLS-1$
			choose(find(tag, Combo.class).get(0), Messages.AbstractTaskTagPreferencePage_PRIORITY_LOW);
			press(tag, IDialogConstants.OK_ID);
		});
		assertEquals("FIXME High, TODO Normal, XXX Low", rows(table)); //$NON-NLS-1$

		table.setSelection(1);
		inTagDialog(button(shell, Messages.AbstractTaskTagPreferencePage_EDIT_BUTTON), tag -> {
			assertEquals("TODO", find(tag, Text.class).get(0).getText()); //$NON-NLS-1$
			find(tag, Text.class).get(0).setText("Todo"); // its own name is no duplicate //$NON-NLS-1$
			assertTrue(okButton(tag).isEnabled());
			choose(find(tag, Combo.class).get(0), Messages.AbstractTaskTagPreferencePage_PRIORITY_HIGH);
			press(tag, IDialogConstants.OK_ID);
		});
		table.setSelection(0);
		click(button(shell, Messages.AbstractTaskTagPreferencePage_REMOVE_BUTTON));
		click(button(shell, Messages.AbstractTaskTagPreferencePage_CASE_SENS_BUTTON));
		assertEquals("Todo High, XXX Low", rows(table)); //$NON-NLS-1$

		press(shell, IDialogConstants.OK_ID);
		assertEquals("Todo,2,XXX,0", STORE.getString(ExlPreferenceInitializer.TASK_TAGS)); //$NON-NLS-1$
		assertTrue(STORE.getBoolean(ExlPreferenceInitializer.TASK_TAGS_CASE_SENSITIVE));
	}

	@Test
	public void taskTagPageSkipsMalformedStoredTagsAndRestoresDefaults() {
		STORE.setValue(ExlPreferenceInitializer.TASK_TAGS, "BAD,x,TODO,0,ODD"); //$NON-NLS-1$
		PreferenceDialog dialog = open(PAGES + ".taskTags"); //$NON-NLS-1$
		Table table = find(dialog.getShell(), Table.class).get(0);
		assertEquals("TODO Low", rows(table)); //$NON-NLS-1$
		// Defaults refills the table from the default tags, and OK stores exactly the default
		// string.
		click(button(dialog.getShell(), JFaceResources.getString("defaults"))); //$NON-NLS-1$
		assertEquals("FIXME High, TODO Normal", rows(table)); //$NON-NLS-1$
		press(dialog.getShell(), IDialogConstants.OK_ID);
		assertEquals(ExlPreferenceInitializer.TASK_TAGS_DEFAULT, STORE.getString(ExlPreferenceInitializer.TASK_TAGS));
	}

	@Test
	public void seqnumPageSwitchesTheOptionsAndTheEditorsStrategy() throws Exception {
		ExlEditor editor = Workbench.open(Workbench.file("seqnum.exl", NUMBERED)); //$NON-NLS-1$
		IDocument document = editor.getViewer().getDocument();
		PreferenceDialog dialog = open(PAGES);
		Shell shell = dialog.getShell();
		// Buttons are found by their labels with "&" mnemonics ignored.
		Button master = button(shell, Messages.AbstractSeqnumPreferencePage_MASTER_ENABLEMENT);
		Button insert = button(shell, Messages.AbstractSeqnumPreferencePage_INSERT_SEQNUMS_INTO_NEWLINES);
		Button renumber = button(shell, Messages.AbstractSeqnumPreferencePage_RESEQUENCE_WHEN_NEEDED);
		assertTrue(master.getSelection() && insert.isEnabled() && renumber.isEnabled());
		// Turning insert off disables renumbering; it is then turned back on before master support
		// is switched off.
		click(insert);
		assertFalse(renumber.isEnabled()); // renumbering is part of inserting numbers
		click(insert);
		click(master);
		assertFalse(insert.isEnabled() || renumber.isEnabled() || button(shell, Messages.AbstractSeqnumPreferencePage_SMART_COPY).isEnabled());
		// The insert option keeps its stored value even though master support disabled its box.
		press(shell, IDialogConstants.OK_ID);
		assertFalse(STORE.getBoolean(ID + ".seqnum.enable.support")); //$NON-NLS-1$
		assertTrue(STORE.getBoolean(ID + ".seqnum.insert.seqnums")); //$NON-NLS-1$

		// without sequence number support Enter splits the line with its number
		enter(editor, document.getLineOffset(0) + 31);
		assertEquals("       IDENTIFICATION DIVISION.", lineText(document, 0)); //$NON-NLS-1$
		assertTrue(lineText(document, 1).trim().equals("00000100")); //$NON-NLS-1$

		// The editor is reopened on the same numbered contents so the second half starts from the
		// unsplit program.
		Workbench.closeEditors();
		editor = Workbench.open(Workbench.file("seqnum.exl", NUMBERED)); //$NON-NLS-1$
		document = editor.getViewer().getDocument();
		dialog = open(PAGES);
		assertFalse(button(dialog.getShell(), Messages.AbstractSeqnumPreferencePage_MASTER_ENABLEMENT).getSelection());
		click(button(dialog.getShell(), JFaceResources.getString("defaults"))); //$NON-NLS-1$
		assertTrue(button(dialog.getShell(), Messages.AbstractSeqnumPreferencePage_MASTER_ENABLEMENT).getSelection());
		press(dialog.getShell(), IDialogConstants.OK_ID);
		assertTrue(STORE.getBoolean(ID + ".seqnum.enable.support")); //$NON-NLS-1$

		// with it the rest of the line keeps its number and the new line before it gets a lower one
		enter(editor, document.getLineOffset(0) + 31);
		String number = lineText(document, 0).substring(72);
		assertTrue(number.matches("\\d{8}") && number.compareTo("00000100") < 0, number); //$NON-NLS-1$ //$NON-NLS-2$
		// %80s right-aligns the number, giving 72 blanks followed by 00000100.
		assertEquals(String.format("%80s", "00000100"), lineText(document, 1)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void displayMarginsTogglesTheMarginsAtColumns7And73() throws Exception {
		ExlEditor editor = Workbench.open(Workbench.file("margins.exl", Workbench.PROGRAM)); //$NON-NLS-1$
		StyledText text = editor.getViewer().getTextWidget();
		RGB color = PreferenceConverter.getColor(EditorsUI.getPreferenceStore(), "printMarginColor"); //$NON-NLS-1$
		// The lines sit at the left edges of columns 7 and 73, which are 0-based offsets 6 and 72.
		List<Integer> expected = List.of(text.getLocationAtOffset(6).x, text.getLocationAtOffset(72).x);
		assertLinesAt(expected, text, color);

		IAction margins = editor.getAction(ExlEditorSupport.DISPLAY_MARGINS);
		// The checked state is set before run, so run applies that state and does not depend on
		// what it was before.
		margins.setChecked(false);
		margins.run();
		assertLinesAt(List.of(), text, color);
		margins.setChecked(true);
		margins.run();
		assertLinesAt(expected, text, color);
	}

	@Test
	public void marginCaretMarginAndColumnIndicatorFollowTheirPreferences() throws Exception {
		ExlEditor editor = Workbench.open(Workbench.file("painters.exl", Workbench.PROGRAM)); //$NON-NLS-1$
		TextViewer viewer = (TextViewer) editor.getViewer();
		StyledText text = viewer.getTextWidget();
		// The editor's own margins are switched off first, so only the painters created here draw
		// in the margin colour.
		editor.getAction(ExlEditorSupport.DISPLAY_MARGINS).setChecked(false);
		editor.getAction(ExlEditorSupport.DISPLAY_MARGINS).run();
		// A private store, so the preference changes below never reach the shared one.
		PreferenceStore store = new PreferenceStore();
		store.setValue("margin.visible", true); //$NON-NLS-1$
		store.setValue("margin.column", 30); //$NON-NLS-1$
		ColorManager colors = new ColorManager();
		RGB color = PreferenceConverter.getColor(EditorsUI.getPreferenceStore(), "printMarginColor"); //$NON-NLS-1$

		// a margin whose column (1-based) is a preference: a line left of that column
		ToggleableMarginPainter margin = new CommonEditorUtilities() {
			ToggleableMarginPainter create() {
				return createMarginPainter(viewer, store, colors, "margin.visible", "margin.column", JFaceResources.TEXT_FONT); //$NON-NLS-1$ //$NON-NLS-2$
			}

			@Override
			protected org.eclipse.ui.IEditorPart openCopybookFile(org.eclipse.core.runtime.IPath path, IFile file,
					org.eclipse.ui.IEditorDescriptor descriptor) {
				return null;
			}
		}.create();
		// Column 30 is 1-based, so the line is at the left edge of offset 29; changing the column
		// to 40 moves it to offset 39.
		assertLinesAt(List.of(text.getLocationAtOffset(29).x), text, color);
		store.setValue("margin.column", 40); //$NON-NLS-1$
		assertLinesAt(List.of(text.getLocationAtOffset(39).x), text, color);
		store.setValue("margin.visible", false); //$NON-NLS-1$
		assertLinesAt(List.of(), text, color);

		// the caret margin follows the caret
		ToggleableCaretMarginPainter caret = new ToggleableCaretMarginPainter(viewer, colors);
		viewer.addPainter(caret);
		// The caret margin is tied to the same visibility key, so one setValue turns on both the
		// column line and the caret line.
		caret.attachToPreference(store, "margin.visible", 0, JFaceResources.TEXT_FONT); //$NON-NLS-1$
		store.setValue("margin.visible", true); //$NON-NLS-1$
		text.setCaretOffset(12);
		// Expects two lines: one at the caret (offset 12) and one at column 40 from the margin
		// painter.
		assertLinesAt(List.of(text.getLocationAtOffset(12).x, text.getLocationAtOffset(39).x), text, color);

		// the column indicator: a line at the caret while its preference is on
		store.setValue("margin.visible", false); //$NON-NLS-1$
		store.setValue("indicator", false); //$NON-NLS-1$
		new ColumnIndicatorLineAction(text, store, "indicator"); //$NON-NLS-1$
		RGB indicator = new RGB(150, 200, 250);
		store.setValue("indicator", true); //$NON-NLS-1$
		text.setCaretOffset(20);
		// The indicator is drawn at the caret in the colour this assertion expects.
		assertLinesAt(List.of(text.getLocationAtOffset(20).x), text, indicator);
		store.setValue("indicator", false); //$NON-NLS-1$
		assertLinesAt(List.of(), text, indicator);
		// The painters and the colour manager were created here, so the test disposes of them.
		margin.dispose();
		caret.dispose();
		colors.dispose();
	}

	@Test
	public void horizontalRulerMarksColumnsOverTheTextAndScrollsWithIt() throws Exception {
		// The line runs 200 characters past column 80, so the text can scroll horizontally.
		String longLine = String.format("%-72s%08d%s\n", "000100 IDENTIFICATION DIVISION.", 100, "*".repeat(200)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ExlEditor editor = Workbench.open(Workbench.file("ruler.exl", longLine + Workbench.PROGRAM)); //$NON-NLS-1$
		StyledText text = editor.getViewer().getTextWidget();
		HorizontalRuler ruler = find(text.getShell(), HorizontalRuler.class).get(0);
		// Column 72 begins at offset 71; the ruler's mark must match its screen x within 2 pixels.
		assertEquals(text.toDisplay(text.getLocationAtOffset(71)).x, rMarginX(ruler), 2); // column 72 is R

		// Scrolls by ten character widths plus 3 pixels so the ruler has to follow a scroll that
		// is not whole columns.
		text.setHorizontalPixel(10 * text.getLocationAtOffset(1).x - 10 * text.getLocationAtOffset(0).x + 3);
		assertTrue(text.getHorizontalPixel() > 0);
		Workbench.idle(300);
		assertEquals(text.toDisplay(text.getLocationAtOffset(71)).x, rMarginX(ruler), 2);
	}

	/**
	 * Takes the first pixel of the mark colour in a row 4 pixels above the ruler's bottom and
	 * turns it into display coordinates so it can be compared with the text.
	 */
	private static int rMarginX(HorizontalRuler ruler) {
		Workbench.idle(200);
		ImageData image = snapshot(ruler);
		List<Integer> xs = xs(image, image.height - 4, new RGB(255, 200, 200));
		assertFalse(xs.isEmpty(), "no R margin"); //$NON-NLS-1$
		return ruler.toDisplay(xs.get(0), 0).x;
	}

	// helpers

	private static IFile file(String name, String charset, String contents) throws Exception {
		// The charset is set before the contents are written, so the bytes encoded in that charset
		// are read back with it.
		IFile file = Workbench.file(name, ""); //$NON-NLS-1$
		file.setCharset(charset, null);
		file.setContents(new ByteArrayInputStream(contents.getBytes(charset)), true, false, null);
		return file;
	}

	/**
	 * Returns the line without its delimiter.
	 */
	private static String lineText(IDocument document, int line) throws Exception {
		return document.get(document.getLineOffset(line), document.getLineInformation(line).getLength());
	}

	/**
	 * Inserts at a row and column of the hex rows, which the widget treats as editing that nibble.
	 */
	private static void typeAt(StyledText rows, int row, int column, String digit) {
		rows.setCaretOffset(rows.getOffsetAtLine(row) + column);
		rows.insert(digit);
	}

	/**
	 * Sends only a KeyDown with CR, the event the editor's key handling listens for.
	 */
	private static void enter(ExlEditor editor, int offset) {
		StyledText text = editor.getViewer().getTextWidget();
		text.setCaretOffset(offset);
		Event event = new Event();
		event.character = SWT.CR;
		event.keyCode = SWT.CR;
		text.notifyListeners(SWT.KeyDown, event);
	}

	/**
	 * Returns null both when no range exists and when the range has no foreground, which the
	 * polling conditions rely on.
	 */
	private static StyleRange styleAt(StyledText text, int offset) {
		StyleRange range = text.getStyleRangeAtOffset(offset);
		return range == null || range.foreground == null ? null : range;
	}

	/**
	 * Filters the dialog to just this page, and does not block on open so the test can drive the
	 * dialog afterwards.
	 */
	private static PreferenceDialog open(String pageId) {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, pageId, new String[] { pageId }, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		assertNotNull(dialog.getSelectedPage());
		return dialog;
	}

	/**
	 * Runs the consumer on the open tag dialog, which is recognised as the visible shell with one
	 * Combo and no Table; if several match, the last one is used.
	 */
	private static void inTagDialog(Button opener, Consumer<Shell> user) {
		Display display = opener.getDisplay();
		Throwable[] failure = new Throwable[1];
		display.asyncExec(() -> {
			Shell tag = null;
			for (Shell shell : display.getShells()) {
				if (shell.isVisible() && find(shell, Combo.class).size() == 1 && find(shell, Table.class).isEmpty()) {
					tag = shell;
				}
			}
			try {
				user.accept(tag);
			} catch (Throwable t) {
				// A failure inside the dialog's loop is kept and the dialog closed so click
				// returns; the failure is then rethrown on the test's side.
				failure[0] = t;
				if (tag != null) {
					tag.close();
				}
			}
		});
		click(opener);
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	/**
	 * The dialog's status message is read from its first CLabel.
	 */
	private static String status(Shell shell) {
		return find(shell, CLabel.class).get(0).getText();
	}

	/**
	 * JFace dialogs store each button's ID as its data, which is how OK is found whatever its
	 * label.
	 */
	private static Button okButton(Shell shell) {
		return find(shell, Button.class).stream().filter(b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData())).findFirst().get();
	}

	private static void press(Shell shell, int id) {
		Button button = find(shell, Button.class).stream().filter(b -> Integer.valueOf(id).equals(b.getData())).findFirst().get();
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * select() does not notify, so the Modify event is sent to make the dialog read the new
	 * priority.
	 */
	private static void choose(Combo combo, String item) {
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Modify, new Event());
	}

	/**
	 * Joins each row as "name priority", separated by commas, for one-line comparison.
	 */
	private static String rows(Table table) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < table.getItemCount(); i++) {
			rows.add(table.getItem(i).getText(0) + " " + table.getItem(i).getText(1)); //$NON-NLS-1$
		}
		return String.join(", ", rows); //$NON-NLS-1$
	}

	private static Button button(Composite root, String label) {
		return find(root, Button.class).stream().filter(b -> b.getText().replace("&", "").equals(label.replace("&", ""))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.findFirst().get();
	}

	/**
	 * notifyListeners does not change a check box's state, so its selection is flipped first to
	 * act like a real click.
	 */
	private static void click(Button button) {
		if ((button.getStyle() & SWT.CHECK) != 0) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Depth first: a composite is added before its descendants, so get(0) gives the first match in
	 * child order.
	 */
	private static <T extends Control> List<T> find(Composite root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : root.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(find((Composite) child, type));
			}
		}
		return found;
	}

	/**
	 * Asserts that the text is painted with vertical lines of the colour at exactly the given x (within a pixel),
	 * looking at the middle of the fourth line.
	 */
	private static void assertLinesAt(List<Integer> expected, StyledText text, RGB color) {
		Workbench.idle(200);
		ImageData image = snapshot(text);
		List<Integer> xs = xs(image, text.getLinePixel(3) + text.getLineHeight() / 2, color);
		assertEquals(expected.size(), xs.size(), "lines at " + xs + ", expected " + expected); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < xs.size(); i++) {
			assertEquals(expected.get(i), xs.get(i), 1, "lines at " + xs + ", expected " + expected); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Prints the control into an image of its size; the GC and image are disposed of and only the
	 * pixel data is kept.
	 */
	private static ImageData snapshot(Control control) {
		Point size = control.getSize();
		Image image = new Image(control.getDisplay(), size.x, size.y);
		GC gc = new GC(image);
		control.print(gc);
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		return data;
	}

	/**
	 * Pixel values are mapped through the palette, so the colour comparison works at any image
	 * depth.
	 */
	private static List<Integer> xs(ImageData image, int y, RGB color) {
		List<Integer> xs = new ArrayList<Integer>();
		for (int x = 0; x < image.width; x++) {
			if (image.palette.getRGB(image.getPixel(x, y)).equals(color)) {
				xs.add(x);
			}
		}
		return xs;
	}
}
