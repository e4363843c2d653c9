package com.ibm.systemz.common.jface.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.IFindReplaceTargetExtension3;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.systemz.common.jface.Messages;
import com.ibm.systemz.common.jface.editor.SequenceNumberAutoEditStrategy;
import com.ibm.systemz.common.jface.editor.util.SeqnumUtils;
import com.ibm.systemz.common.jface.editor.util.SourceViewerUtil;
import com.ibm.systemz.common.jface.example.ExlEditor;
import com.ibm.systemz.common.jface.example.ExlEditorSupport;
import com.ibm.systemz.common.jface.example.ExlPreferenceInitializer;
import com.ibm.systemz.common.jface.preferences.IPreferenceConstants;
import com.ibm.systemz.common.jface.preferences.PreferenceUtils;

/**
 * Typing keeps the sequence numbers in columns 73-80, renumber and unnumber (in byte columns of the
 * file's code page), smart copy, shift and custom tab stops, find/replace and Home/End in the example editor.
 */
public class SeqnumTest {

	/**
	 * SWT gives these keys the same value as their characters, so type() can send one char as both
	 * key code and character.
	 */
	private static final char ENTER = SWT.CR, BACKSPACE = SWT.BS, DELETE = SWT.DEL;

	@AfterEach
	public void close() {
		// Editors close first so each test opens its files anew. Tests set the two preferences
		// below in the shared store, and without this reset they would carry into the next test.
		Workbench.closeEditors();
		IPreferenceStore store = ExlPreferenceInitializer.getPreferenceStore();
		store.setToDefault(ExlPreferenceInitializer.PLUGIN_ID + IPreferenceConstants.C_LINE_WRAPPING);
		store.setToDefault(ExlPreferenceInitializer.TAB_STOPS);
	}

	@Test
	public void typingEnterAndJoinKeepSequenceNumbers() throws Exception {
		ExlEditor editor = open("type.exl", numbered("000100 IDENTIFICATION DIVISION.", "000200 PROGRAM-ID. HELLO.", //$NON-NLS-1$ //$NON-NLS-2$
				"000300 PROCEDURE DIVISION.", "000400 MAIN.") + "\n" + seq("000500     STOP RUN.", "CHANGED1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		IDocument document = editor.getViewer().getDocument();
		// Column 7 is just after "000200 ". A blank is taken from the padding so the number stays
		// in columns 73-80.
		type(editor, offset(document, 1, 7), 'X');
		assertEquals(seq("000200 XPROGRAM-ID. HELLO.", "00000200"), line(document, 1)); //$NON-NLS-1$ //$NON-NLS-2$
		type(editor, offset(document, 1, 8), BACKSPACE);
		assertEquals(seq("000200 PROGRAM-ID. HELLO.", "00000200"), line(document, 1)); //$NON-NLS-1$ //$NON-NLS-2$

		// Column 25 is the end of the code. The new line needs a number between 00000200 and
		// 00000300, and all five lines must stay ascending.
		type(editor, offset(document, 1, 25), ENTER);
		assertEquals(6, document.getNumberOfLines());
		assertNumbered(document, 5);
		assertEquals("000200 PROGRAM-ID. HELLO.", line(document, 1).substring(0, 72).trim()); //$NON-NLS-1$

		// selecting columns 1-7 of a line and deleting them joins its code to the line before
		editor.selectAndReveal(offset(document, 4, 0), 7);
		// -1 keeps the selection made above.
		type(editor, -1, DELETE);
		// The joined line keeps the lower line's number 00000400, and 00000300 is gone.
		assertEquals(seq("000300 PROCEDURE DIVISION. MAIN.", "00000400"), line(document, 3)); //$NON-NLS-1$ //$NON-NLS-2$

		// a non-numeric sequence number is kept in place and not counted on
		type(editor, offset(document, 4, 20), ENTER);
		// Column 20 is the end of "000500     STOP RUN.". The split line keeps only its code, and
		// the new line takes the padding and CHANGED1.
		assertEquals("000500     STOP RUN.", line(document, 4)); //$NON-NLS-1$
		assertEquals(seq("", "CHANGED1"), line(document, 5)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void recordLengthRefusesTypingInInsertAndOverwriteMode() throws Exception {
		// 7 + 65 = 72 columns of code leave no blank to give up, so any insert would push the
		// number past column 80.
		String full = seq("000100 " + "A".repeat(65), "00000100"); //$NON-NLS-1$ //$NON-NLS-2$
		ExlEditor editor = open("lrec.exl", full + "\n" + seq("000200 MAIN.", "00000200")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		IDocument document = editor.getViewer().getDocument();
		// The insert is refused and the line is unchanged.
		type(editor, offset(document, 0, 10), 'X');
		assertEquals(full, line(document, 0));
		// "MAIN." has room, so X goes in at column 10.
		type(editor, offset(document, 1, 10), 'X');
		assertEquals(seq("000200 MAIXN.", "00000200"), line(document, 1)); //$NON-NLS-1$ //$NON-NLS-2$

		// the Insert key's command
		editor.getAction(ITextEditorActionDefinitionIds.TOGGLE_OVERWRITE).run();
		assertTrue(editor.isInOverwriteMode());
		// Column 80 is the end of the record. Overwriting there would add an 81st column, so Y is
		// refused.
		type(editor, offset(document, 1, 80), 'Y');
		// In overwrite mode Z replaces M without moving the rest.
		type(editor, offset(document, 1, 7), 'Z');
		assertEquals(seq("000200 ZAIXN.", "00000200"), line(document, 1)); //$NON-NLS-1$ //$NON-NLS-2$
		// Leaves the editor back in insert mode.
		editor.getAction(ITextEditorActionDefinitionIds.TOGGLE_OVERWRITE).run();
	}

	/** A viewer without an editor (as the merge viewer joins the strategy) follows the Insert key itself. */
	@Test
	public void insertKeyTogglesOverwriteOfViewerWithoutEditor() {
		Shell shell = new Shell(Display.getCurrent());
		try {
			SourceViewer viewer = new SourceViewer(shell, null, SWT.NONE);
			viewer.setDocument(new Document(seq("000100 MAIN.", "00000100"))); //$NON-NLS-1$ //$NON-NLS-2$
			SequenceNumberAutoEditStrategy strategy = new SequenceNumberAutoEditStrategy();
			// Record length in columns.
			strategy.setLrecMargin(80);
			SourceViewerUtil.configureAutoEditStrategy(strategy, viewer);
			StyledText text = viewer.getTextWidget();
			// The Insert key yields no character, hence 0. The first press turns overwrite on.
			key(text, SWT.INSERT, (char) 0);
			text.setCaretOffset(80);
			// Overwrite at the end of the 80-column record is refused.
			key(text, 'Y', 'Y');
			assertEquals(80, text.getCharCount());
			// The second press returns to insert mode, where the same key at offset 80 is
			// inserted, giving 81.
			key(text, SWT.INSERT, (char) 0);
			key(text, 'Y', 'Y');
			assertEquals(81, text.getCharCount());
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void wrapAndRenumberWhenNeeded() throws Exception {
		// The numbers 00000100 to 00000103 leave no gap, so any new line forces renumbering.
		ExlEditor editor = open("renumber.exl", String.join("\n", seq("000100 A.", "00000100"), seq("000200 B.", "00000101"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				seq("000300 C.", "00000102"), seq("000400     DISPLAY " + "W".repeat(30) + " " + "V".repeat(20) + ".", "00000103"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		IDocument document = editor.getViewer().getDocument();
		// Column 9 ends "000200 B.", and no number fits between 00000101 and 00000102.
		type(editor, offset(document, 1, 9), ENTER);
		assertNumbered(document, 5);

		// Wrapping stays on for the paste below; close() resets it.
		ExlPreferenceInitializer.getPreferenceStore().setValue(ExlPreferenceInitializer.PLUGIN_ID + IPreferenceConstants.C_LINE_WRAPPING, true);
		// Column 19 is after "DISPLAY ". The code is 19 + 30 + 1 + 20 + 1 = 71 columns, so three
		// more letters pass column 72 and the last word wraps to a new numbered line.
		type(editor, offset(document, 4, 19), 'X', 'Y', 'Z');
		assertEquals(6, document.getNumberOfLines());
		assertNumbered(document, 6);
		assertTrue(line(document, 4).startsWith("000400     DISPLAY XYZ" + "W".repeat(30))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("V".repeat(20) + ".", line(document, 5).substring(0, 72).trim()); //$NON-NLS-1$ //$NON-NLS-2$

		// a pasted text is broken at its spaces, each line within the right code margin
		ExlEditor paste = open("paste.exl", numbered("000100 PROCEDURE DIVISION.", "000200     DISPLAY", "000300     STOP RUN.")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		IDocument pasted = paste.getViewer().getDocument();
		String words = ""; //$NON-NLS-1$
		for (int i = 1; i <= 8; i++) {
			// Each word is a blank, "WORD" and 13 digits, 18 characters. Eight of them make 144,
			// twice the 72-column code area.
			words += String.format(" WORD%013d", i); //$NON-NLS-1$
		}
		paste.selectAndReveal(offset(pasted, 1, 19), 0);
		// Inserts straight into the widget as a paste does, with wrapping still on.
		paste.getViewer().getTextWidget().insert(words);
		assertNumbered(pasted, pasted.getNumberOfLines());
	}

	@Test
	public void renumberAndUnnumberExistingMissingAndNonNumeric() throws Exception {
		String[] code = { "000100 IDENTIFICATION DIVISION.", "000200 PROGRAM-ID. HELLO.", "000300 PROCEDURE DIVISION.", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"000400     STOP RUN." }; //$NON-NLS-1$
		ExlEditor editor = open("renum.exl", String.join("\n", seq(code[0], "00000007"), code[1], seq(code[2], "HELLO001"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				seq(code[3], "0004")) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		IDocument document = editor.getViewer().getDocument();
		List<IStatus> errors = new ArrayList<>();
		// Renumbering and unnumbering must log nothing.
		ILogListener log = (status, plugin) -> errors.add(status);
		Platform.addLogListener(log);
		editor.getAction(ExlEditorSupport.RENUMBER).run();
		assertNumbered(document, 4);
		// the empty text after the last delimiter is no record
		assertTrue(document.get().endsWith("00000400\n"), document.get()); //$NON-NLS-1$
		for (int i = 0; i < 4; i++) {
			assertEquals(seq(code[i], String.format("%08d", 100 * (i + 1))), line(document, i)); //$NON-NLS-1$
		}
		editor.getAction(ExlEditorSupport.UNNUMBER).run();
		for (int i = 0; i < 4; i++) {
			assertEquals(seq(code[i], "        "), line(document, i)); //$NON-NLS-1$
		}
		Platform.removeLogListener(log);
		assertEquals(List.of(), errors);

		// a gap too small for its lines is numbered on by one, up to a later line without a number
		ArrayList<String> seqnums = new ArrayList<String>(List.of("00000100", SeqnumUtils.NO_SEQNUM, SeqnumUtils.NO_SEQNUM, //$NON-NLS-1$
				"00000101", "00000102", SeqnumUtils.NO_SEQNUM)); //$NON-NLS-1$ //$NON-NLS-2$
		// Two unnumbered lines after 00000100 have no room before 00000101. The result is 00000100
		// to 00000104 in steps of one, and the final unnumbered line gets 00000200.
		SeqnumUtils.repairSeqnums(seqnums, 8);
		assertEquals(List.of("00000100", "00000101", "00000102", "00000103", "00000104", "00000200"), seqnums); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	@Test
	public void renumberAndEndCountByteColumnsOfTheFileCodePage() throws Exception {
		// A single-byte code page and one with shift bytes around double-byte characters, each
		// with non-ASCII text.
		renumberInCodePage("IBM-037", "\u00c4\u00d6\u00dc"); //$NON-NLS-1$ //$NON-NLS-2$
		renumberInCodePage("IBM-939", "\u65e5\u672c\u8a9e"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static void renumberInCodePage(String codePage, String literal) throws Exception {
		Charset charset = Charset.forName(codePage);
		String second = "000200     DISPLAY '" + literal.charAt(0) + "'."; //$NON-NLS-1$ //$NON-NLS-2$
		// Pads by bytes, not characters. Where the literal takes more bytes than characters, the
		// line has fewer than 72 characters before its number.
		while (second.getBytes(charset).length < 72) {
			second += " "; //$NON-NLS-1$
		}
		String contents = String.join("\n", "000100     DISPLAY '" + literal + "'.", second + "00000999", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				seq("000300     STOP RUN.", "HELLO001")); //$NON-NLS-1$ //$NON-NLS-2$
		IFile file = Workbench.file(codePage + ".exl", ""); //$NON-NLS-1$ //$NON-NLS-2$
		file.setCharset(codePage, null);
		// Writes the encoded bytes so the editor decodes them with the file's charset.
		file.setContents(new ByteArrayInputStream(contents.getBytes(charset)), true, false, null);
		ExlEditor editor = Workbench.open(file);
		IDocument document = editor.getViewer().getDocument();
		editor.getAction(ExlEditorSupport.RENUMBER).run();
		for (int i = 0; i < 3; i++) {
			// Columns are checked on the encoded line: 80 bytes, with the number in bytes 73-80.
			byte[] bytes = line(document, i).getBytes(charset);
			assertEquals(80, bytes.length, codePage + " line " + i); //$NON-NLS-1$
			assertEquals(String.format("%08d", 100 * (i + 1)), new String(bytes, 72, 8, charset)); //$NON-NLS-1$
		}
		assertTrue(line(document, 0).startsWith("000100     DISPLAY '" + literal + "'.")); //$NON-NLS-1$ //$NON-NLS-2$
		// End stops before the sequence number in byte columns 73-80
		assertEquals(new Point(offset(document, 1, second.trim().length()), 0),
				run(editor, ITextEditorActionDefinitionIds.LINE_END, offset(document, 1, line(document, 1).length())));
		// Closes this editor before the next code page's file is opened.
		Workbench.closeEditors();
	}

	@Test
	public void smartCopyCutShiftAndTabsKeepSequenceNumbers() throws Exception {
		ExlEditor editor = open("copy.exl", numbered("000100 IDENTIFICATION DIVISION.", "000200 PROGRAM-ID. HELLO.", //$NON-NLS-1$ //$NON-NLS-2$
				"000300 MAIN.", "000400     STOP RUN.", "000500")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IDocument document = editor.getViewer().getDocument();
		ExlPreferenceInitializer.getPreferenceStore().setValue(ExlPreferenceInitializer.TAB_STOPS, "8 10 20"); //$NON-NLS-1$
		editor.selectAndReveal(offset(document, 0, 0), offset(document, 2, 0));
		editor.getAction(ITextEditorActionConstants.COPY).run();
		// The copy leaves out columns 73-80 and the padding before them.
		assertEquals("000100 IDENTIFICATION DIVISION.\n000200 PROGRAM-ID. HELLO.\n", clipboard()); //$NON-NLS-1$

		// Column 19 is where "HELLO" starts.
		editor.selectAndReveal(offset(document, 1, 19), 5);
		editor.getAction(ITextEditorActionConstants.CUT).run();
		assertEquals("HELLO", clipboard()); //$NON-NLS-1$
		// The cut adds a blank to the padding, so the number stays put.
		assertEquals(seq("000200 PROGRAM-ID. .", "00000200"), line(document, 1)); //$NON-NLS-1$ //$NON-NLS-2$

		// one line shifts to the custom tab stops (0-based 7, 9, 19), several lines by the indent width
		editor.selectAndReveal(offset(document, 3, 30), 0);
		editor.getAction(ITextEditorActionConstants.SHIFT_RIGHT).run();
		assertEquals(seq("000400" + " ".repeat(13) + "STOP RUN.", "00000400"), line(document, 3)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		editor.getAction(ITextEditorActionConstants.SHIFT_LEFT).run();
		// Back to the stop before 11, which is 9: three blanks.
		assertEquals(seq("000400   STOP RUN.", "00000400"), line(document, 3)); //$NON-NLS-1$ //$NON-NLS-2$
		editor.selectAndReveal(offset(document, 2, 0), offset(document, 4, 0) - offset(document, 2, 0));
		editor.getAction(ITextEditorActionConstants.SHIFT_RIGHT).run();
		// Several lines all move by 4 columns, not to the stops.
		assertEquals(seq("000300     MAIN.", "00000300"), line(document, 2)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(seq("000400       STOP RUN.", "00000400"), line(document, 3)); //$NON-NLS-1$ //$NON-NLS-2$

		type(editor, offset(document, 4, 14), '\t', 'X');
		assertEquals(seq("000500" + " ".repeat(13) + "X", "00000500"), line(document, 4)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		// cutting whole lines from column 1 removes just those lines
		String last = line(document, 4);
		editor.selectAndReveal(offset(document, 2, 0), offset(document, 4, 0) - offset(document, 2, 0));
		editor.getAction(ITextEditorActionConstants.CUT).run();
		assertEquals(3, document.getNumberOfLines());
		assertEquals(last, line(document, 2));
	}

	@Test
	public void tabStopTextIsParsedAndValidated() throws Exception {
		ExlEditor editor = open("tabs.exl", numbered("000100 A.", "000200")); //$NON-NLS-1$ //$NON-NLS-2$
		IDocument document = editor.getViewer().getDocument();
		IPreferenceStore store = ExlPreferenceInitializer.getPreferenceStore();
		store.setValue(ExlPreferenceInitializer.TAB_STOPS, "8  14"); //$NON-NLS-1$
		// In "8  14" doubled blanks are one separator, giving 0-based stops 7 and 13, so the tab
		// from 7 goes to 13.
		type(editor, offset(document, 1, 7), '\t', 'X');
		assertEquals(seq("000200" + " ".repeat(7) + "X", "00000200"), line(document, 1)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		// a text that is not numbers gives no tab stops: the tab width (4) applies
		store.setValue(ExlPreferenceInitializer.TAB_STOPS, "8 x"); //$NON-NLS-1$
		// From 14 the tab goes to the next multiple of 4, which is 16, leaving two blanks after X.
		type(editor, offset(document, 1, 14), '\t', 'Y');
		assertEquals(seq("000200" + " ".repeat(7) + "X  Y", "00000200"), line(document, 1)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		// Leading, trailing and doubled blanks are accepted.
		assertTrue(PreferenceUtils.validateCustomTabStopsText(" 8  12 ")); //$NON-NLS-1$
		assertFalse(PreferenceUtils.validateCustomTabStopsText("8 x")); //$NON-NLS-1$
		// An empty text gives no message.
		assertNull(PreferenceUtils.validateCustomTabStopsString("")); //$NON-NLS-1$
		assertEquals(Messages.PreferenceUtils_CUSTOM_TAB_INVALID_CHARACTERS, PreferenceUtils.validateCustomTabStopsString("8 x")); //$NON-NLS-1$
		// A repeated stop gets the sequence message, not the characters one.
		assertEquals(Messages.PreferenceUtils_CUSTOM_TAB_INVALID_SEQUENCE, PreferenceUtils.validateCustomTabStopsString("8 12 12")); //$NON-NLS-1$
	}

	@Test
	public void findReplaceKeepsSequenceNumbersAndTakesHexOfTheCodePage() throws Exception {
		String contents = numbered("000100     DISPLAY 'HELLO WORLD'.", "000200     DISPLAY 'WORLD'."); //$NON-NLS-1$ //$NON-NLS-2$
		IFile file = Workbench.file("hexfind.exl", ""); //$NON-NLS-1$ //$NON-NLS-2$
		// The file is written in IBM-037, so the hex search below is read through that code page.
		file.setCharset("IBM-037", null); //$NON-NLS-1$
		file.setContents(new ByteArrayInputStream(contents.getBytes("IBM-037")), true, false, null); //$NON-NLS-1$
		ExlEditor editor = Workbench.open(file);
		IDocument document = editor.getViewer().getDocument();
		IFindReplaceTargetExtension3 target = (IFindReplaceTargetExtension3) editor.getAdapter(IFindReplaceTarget.class);
		// Arguments are: from offset 0, forward, case-sensitive, not whole word, no regular
		// expression.
		assertTrue(target.findAndSelect(0, "HELLO WORLD", true, true, false, false) >= 0); //$NON-NLS-1$
		// A longer replacement eats into the padding, and the number must stay in columns 73-80.
		target.replaceSelection("HELLO BIG WIDE WORLD", false); //$NON-NLS-1$
		assertTrue(target.findAndSelect(0, "'WORLD'", true, true, false, false) >= 0); //$NON-NLS-1$
		// A shorter replacement adds padding instead.
		target.replaceSelection("'ALL'", false); //$NON-NLS-1$
		assertEquals(seq("000100     DISPLAY 'HELLO BIG WIDE WORLD'.", "00000100"), line(document, 0)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(seq("000200     DISPLAY 'ALL'.", "00000200"), line(document, 1)); //$NON-NLS-1$ //$NON-NLS-2$

		// \xC8\xC5 is "HE" in IBM-037
		assertEquals(document.get().indexOf("HE"), target.findAndSelect(0, "\\xC8\\xC5L+", true, true, false, true)); //$NON-NLS-1$ //$NON-NLS-2$
		// The file is closed so it opens again under the other charset below.
		Workbench.closeEditors();

		// a byte that is no character of the code page (a lone shift-out in IBM-939) is refused
		file.setCharset("IBM-939", null); //$NON-NLS-1$
		// The same file, now read as IBM-939.
		IFindReplaceTargetExtension3 dbcs = (IFindReplaceTargetExtension3) Workbench.open(file).getAdapter(IFindReplaceTarget.class);
		try {
			dbcs.findAndSelect(0, "\\x0E", true, true, false, true); //$NON-NLS-1$
			fail();
		} catch (PatternSyntaxException e) {
			assertEquals(Messages.CommonFindReplaceDocumentAdapter_UNABLE_TO_TRANSLATE_HEX_CODEPAGE, e.getDescription());
		}
	}

	@Test
	public void homeAndEndStopBeforeSequenceNumberAreas() throws Exception {
		ExlEditor editor = open("home.exl", numbered("000100     STOP RUN.", "000200")); //$NON-NLS-1$ //$NON-NLS-2$
		IDocument document = editor.getViewer().getDocument();
		// End from column 40 stops after "RUN." at 20, skipping the padding.
		assertEquals(new Point(offset(document, 0, 20), 0), run(editor, ITextEditorActionDefinitionIds.LINE_END, offset(document, 0, 40)));
		// Home goes to the first code character, column 11, past the number and blanks.
		assertEquals(new Point(offset(document, 0, 11), 0), run(editor, ITextEditorActionDefinitionIds.LINE_START, offset(document, 0, 40)));
		// The point is offset and length: 11 to 20 selects the 9 characters of "STOP RUN.".
		assertEquals(new Point(offset(document, 0, 11), 9), run(editor, ITextEditorActionDefinitionIds.SELECT_LINE_END, offset(document, 0, 11)));
		// Selecting from 40 back to 11 covers 29 characters.
		assertEquals(new Point(offset(document, 0, 11), 29), run(editor, ITextEditorActionDefinitionIds.SELECT_LINE_START, offset(document, 0, 40)));
		// a line without code: End stops before columns 73-80, Home after columns 1-6
		assertEquals(new Point(offset(document, 1, 72), 0), run(editor, ITextEditorActionDefinitionIds.LINE_END, offset(document, 1, 0)));
		assertEquals(new Point(offset(document, 1, 6), 0), run(editor, ITextEditorActionDefinitionIds.LINE_START, offset(document, 1, 78)));
	}

	/**
	 * Returns the selection as offset and length after the action.
	 */
	private static Point run(ExlEditor editor, String actionId, int caret) {
		editor.selectAndReveal(caret, 0);
		editor.getAction(actionId).run();
		return editor.getViewer().getSelectedRange();
	}

	private static ExlEditor open(String name, String contents) throws Exception {
		return Workbench.open(Workbench.file(name, contents));
	}

	/** Presses the keys in the editor's text widget at the model offset (or the current selection if -1). */
	private static void type(ExlEditor editor, int offset, char... keys) {
		if (offset >= 0) {
			editor.selectAndReveal(offset, 0);
		}
		for (char c : keys) {
			key(editor.getViewer().getTextWidget(), c, c);
		}
	}

	private static void key(StyledText text, int keyCode, char character) {
		Event event = new Event();
		// SWT reports letter keys by their lower-case key code, while the character keeps its
		// case.
		event.keyCode = Character.isLetter(keyCode) ? Character.toLowerCase(keyCode) : keyCode;
		event.character = character;
		text.notifyListeners(SWT.KeyDown, event);
	}

	private static String clipboard() {
		Clipboard clipboard = new Clipboard(Display.getCurrent());
		try {
			return (String) clipboard.getContents(TextTransfer.getInstance());
		} finally {
			// Releases the native clipboard on every call.
			clipboard.dispose();
		}
	}

	/** The code padded to column 72, then the sequence number. */
	private static String seq(String code, String number) {
		return String.format("%-72s%s", code, number); //$NON-NLS-1$
	}

	/** Lines numbered 00000100, 00000200, ... in columns 73-80. */
	private static String numbered(String... code) {
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < code.length; i++) {
			lines.append(i == 0 ? "" : "\n").append(seq(code[i], String.format("%08d", 100 * (i + 1)))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return lines.toString();
	}

	private static int offset(IDocument document, int line, int column) throws BadLocationException {
		return document.getLineOffset(line) + column;
	}

	private static String line(IDocument document, int line) throws BadLocationException {
		IRegion region = document.getLineInformation(line);
		return document.get(region.getOffset(), region.getLength());
	}

	/** The first lines are 80 columns long with ascending numbers in columns 73-80. */
	private static void assertNumbered(IDocument document, int lines) throws BadLocationException {
		// Starts below any 8-digit number so the first line always passes. Each later number must
		// be strictly higher.
		long previous = -1;
		for (int i = 0; i < lines; i++) {
			String line = line(document, i);
			assertEquals(80, line.length(), "line " + i + ": " + line); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(line.substring(72).matches("\\d{8}"), line); //$NON-NLS-1$
			long number = Long.parseLong(line.substring(72));
			assertTrue(number > previous, line);
			previous = number;
		}
	}
}
