/*
 * Runs edit actions on an open example editor and checks the document text or selection
 * afterwards. Each test opens a file through the Workbench helper, and close shuts the editors
 * after each test. The shared clipboard is created on first use and kept for the later pastes.
 * Find All is driven by a display timer, set before the action runs, that finds the dialog by its
 * title, applies the test's steps and closes whatever is still open. The matches are then read
 * from the Search view's queries.
 */
package com.ibm.systemz.common.jface.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.BlockTextSelection;
import org.eclipse.jface.text.IBlockTextSelection;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.Match;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.systemz.common.jface.Messages;
import com.ibm.systemz.common.jface.editor.CommonSourceEditor;
import com.ibm.systemz.common.jface.editor.actions.RemoveTrailingWhitespaceOperation;
import com.ibm.systemz.common.jface.editor.actions.TruncateLineOverflowOperation;
import com.ibm.systemz.common.jface.example.ExlEditor;
import com.ibm.systemz.common.jface.example.ExlEditorSupport;
import com.ibm.systemz.common.jface.preferences.PreferenceUtils;

/**
 * On the open example editor: remove trailing whitespace and truncate line overflow, block
 * paste, Find All in the file, the CR symbol shown as a space and undo that restores the selection.
 */
public class EditTest {

	/**
	 * Created by the first setClipboard on the current display and reused by every later test.
	 */
	private static Clipboard clipboard;

	@AfterEach
	public void close() {
		Workbench.closeEditors();
	}

	/**
	 * The canceled run throws OperationCanceledException before changing anything. The real run
	 * cuts each line to the right margin, which the assertions expect to be 72, and trailing
	 * whitespace is removed only afterwards.
	 */
	@Test
	public void truncatesOverflowThenRemovesTrailingWhitespace() throws Exception {
		String source = Workbench.PROGRAM.replace("HELLO.", "HELLO.  ").replace("MAIN.", "MAIN.\t ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.replace("RUN.", String.format("%-65s", "RUN.") + "XYZ00700"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		ExlEditor editor = Workbench.open(Workbench.file("trim.exl", source)); //$NON-NLS-1$
		IDocument document = editor.getViewer().getDocument();
		TruncateLineOverflowOperation truncate = new TruncateLineOverflowOperation(editor);
		truncate.setMaxLineLength(editor.getEditorSupport().getMarginR());
		NullProgressMonitor canceled = new NullProgressMonitor();
		canceled.setCanceled(true);
		try {
			truncate.run(SubMonitor.convert(canceled));
			fail("not canceled"); //$NON-NLS-1$
		} catch (OperationCanceledException e) {
			// the document is left as it is
		}
		assertEquals(source, document.get());

		truncate.run(SubMonitor.convert(new NullProgressMonitor()));
		assertEquals(72, document.getLineLength(0) - 1);
		assertEquals(72, document.getLineLength(6) - 1);
		new RemoveTrailingWhitespaceOperation(editor).run(SubMonitor.convert(new NullProgressMonitor()));
		assertEquals(Workbench.PROGRAM.replaceFirst(" +HELLO001", ""), document.get()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void truncateWithoutLimitKeepsEveryLine() throws Exception {
		ExlEditor editor = Workbench.open(Workbench.file("nolimit.exl", Workbench.PROGRAM)); //$NON-NLS-1$
		TruncateLineOverflowOperation truncate = new TruncateLineOverflowOperation(editor);
		truncate.setMaxLineLength(PreferenceUtils.getMaxLineLength("")); // an empty preference: no limit //$NON-NLS-1$
		assertNull(PreferenceUtils.validateMaxLineLengthString("")); //$NON-NLS-1$
		truncate.run(SubMonitor.convert(new NullProgressMonitor()));
		// The 80-column first line survives, so no limit is applied.
		assertEquals(Workbench.PROGRAM, editor.getViewer().getDocument().get());
	}

	@Test
	public void blockPastesClipboardFromContextMenu() throws Exception {
		ExlEditor editor = Workbench.open(Workbench.file("paste.exl", Workbench.PROGRAM)); //$NON-NLS-1$
		IDocument document = editor.getViewer().getDocument();
		editor.setBlockSelectionMode(true);
		editor.getSelectionProvider().setSelection(new BlockTextSelection(document, 3, 12, 5, 12, 4));
		setClipboard("AAA\nBB"); // lines of unequal width are not offered //$NON-NLS-1$
		assertFalse(runFromContextMenu(editor, "Block Paste")); //$NON-NLS-1$
		setClipboard("AAA\nBBB\nCCC"); //$NON-NLS-1$
		assertTrue(runFromContextMenu(editor, "Block Paste")); //$NON-NLS-1$
		// Pasting overwrites rather than inserts. "DUR" and "ISP" are replaced by AAA and CCC, and
		// BBB is appended because "MAIN." ends at column 12. The new block is then 3 columns wide,
		// 12 to 15.
		assertEquals(Workbench.PROGRAM.replace("PROCEDURE", "PROCEAAAE").replace("MAIN.", "MAIN.BBB") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.replace("DISPLAY", "DCCCLAY"), document.get()); //$NON-NLS-1$ //$NON-NLS-2$
		IBlockTextSelection pasted = (IBlockTextSelection) editor.getSelectionProvider().getSelection();
		assertEquals(List.of(3, 12, 5, 15),
				List.of(pasted.getStartLine(), pasted.getStartColumn(), pasted.getEndLine(), pasted.getEndColumn()));
	}

	@Test
	public void blockPastePadsShortLinesAndAddsLinesAtTheEnd() throws Exception {
		ExlEditor editor = Workbench.open(Workbench.file("pad.exl", Workbench.PROGRAM)); //$NON-NLS-1$
		IDocument document = editor.getViewer().getDocument();
		editor.setBlockSelectionMode(true);
		editor.getSelectionProvider().setSelection(new BlockTextSelection(document, 6, 16, 6, 16, 4));
		setClipboard("EXIT\nEND.\nDONE"); //$NON-NLS-1$
		editor.getAction(CommonSourceEditor.BLOCK_PASTE_ACTION).run();
		String pad = " ".repeat(16); //$NON-NLS-1$
		// "RUN." in columns 16-19 is overwritten by EXIT. The new lines are filled with 16 blanks
		// before their text.
		assertEquals(Workbench.PROGRAM.replace("STOP RUN.", "STOP EXIT") + pad + "END.\n" + pad + "DONE", document.get()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		IBlockTextSelection pasted = (IBlockTextSelection) editor.getSelectionProvider().getSelection();
		assertEquals(List.of(6, 16, 8, 20),
				List.of(pasted.getStartLine(), pasted.getStartColumn(), pasted.getEndLine(), pasted.getEndColumn()));
	}

	@Test
	public void findAllListsMatchesInTheSearchView() throws Exception {
		ExlEditor editor = Workbench.open(Workbench.file("find.exl", Workbench.PROGRAM)); //$NON-NLS-1$
		// Columns are 1-based. Case is ignored by default, so "hello" also matches HELLO001 in the
		// sequence columns at 1:73.
		assertEquals(List.of("1:73", "2:20", "6:21"), findAll(editor, shell -> { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertFalse(okButton(shell).isEnabled(), "empty value"); //$NON-NLS-1$
			assertTrue(find(shell, Label.class, Messages.FindAllAction_VALUE_NOT_SPECIFIED).isVisible());
			texts(shell).get(0).setText("hello"); //$NON-NLS-1$
			press(okButton(shell));
		}));
		// A match starting inside columns 20-24 is kept even though it runs past them. The match
		// at 6:21 spans 21-25.
		assertEquals(List.of("2:20", "6:21"), findAll(editor, shell -> { //$NON-NLS-1$ //$NON-NLS-2$
			restrict(shell, "HELLO", "30", "20"); // start past end: the dialog stays //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			press(okButton(shell));
			assertFalse(shell.isDisposed());
			restrict(shell, "HELLO", "20", "24"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			press(okButton(shell));
		}));
	}

	/**
	 * The program is upper case, so a case-sensitive "hello" finds nothing.
	 */
	@Test
	public void findAllCaseAndColumnRules() throws Exception {
		ExlEditor editor = Workbench.open(Workbench.file("rules.exl", Workbench.PROGRAM)); //$NON-NLS-1$
		assertEquals(List.of(), findAll(editor, shell -> {
			texts(shell).get(0).setText("hello"); //$NON-NLS-1$
			check((Button) find(shell, Button.class, Messages.FindAllAction_Case_Sensitive));
			press(okButton(shell));
		}));
		// With the whole text required inside 20-24, only 2:20 fits. The match at 6:21 ends at 25.
		assertEquals(List.of("2:20"), findAll(editor, shell -> { //$NON-NLS-1$
			restrict(shell, "HELLO", "20", "24"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			check((Button) find(shell, Button.class, Messages.FindAllAction_EntireTextWithinRange));
			press(okButton(shell));
		}));
		// the text is longer than the column range: nothing can match
		assertEquals(List.of(), findAll(editor, shell -> {
			restrict(shell, "HELLO", "20", "21"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			press(okButton(shell));
		}));
	}

	/**
	 * The dialog is pre-filled with the selected text and its 1-based first and last columns. The
	 * first call presses nothing, so findAll closes the dialog and its result is ignored.
	 */
	@Test
	public void findAllProposesTheSelection() throws Exception {
		ExlEditor editor = Workbench.open(Workbench.file("selected.exl", Workbench.PROGRAM)); //$NON-NLS-1$
		IDocument document = editor.getViewer().getDocument();
		editor.getSelectionProvider().setSelection(new TextSelection(document, document.get().indexOf("HELLO."), 5)); //$NON-NLS-1$
		findAll(editor, shell -> assertEquals(List.of("HELLO", "20", "24"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				texts(shell).stream().map(Text::getText).toList()));
		// '*' is escaped once, so the search takes it as itself
		editor.getSelectionProvider().setSelection(new TextSelection(document, document.get().indexOf("*A"), 2)); //$NON-NLS-1$
		assertEquals(List.of("3:7"), findAll(editor, shell -> { //$NON-NLS-1$
			assertEquals(List.of("\\*A", "7", "8"), texts(shell).stream().map(Text::getText).toList()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			press(okButton(shell));
		}));
	}

	@Test
	public void crSymbolShownAsSpaceAndSavedUnchanged() throws Exception {
		String source = Workbench.PROGRAM.replace("'HELLO WORLD'", "'HELLO\u2424WORLD'").replace("*A COMMENT", "*A\u2424COMMENT"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		IFile file = Workbench.file("cr.exl", source); //$NON-NLS-1$
		file.setCharset("UTF-8", null); //$NON-NLS-1$
		ExlEditor editor = Workbench.open(file);
		IDocument document = editor.getViewer().getDocument();
		assertEquals(Workbench.PROGRAM, document.get());
		assertEquals(Workbench.PROGRAM, editor.getViewer().getTextWidget().getText());
		document.replace(document.get().indexOf("STOP"), 4, "EXIT"); //$NON-NLS-1$ //$NON-NLS-2$
		editor.doSave(new NullProgressMonitor());
		assertFalse(editor.isDirty());
		assertEquals(source.replace("STOP", "EXIT"), new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The widget is focused, and the test waits for that, before the find/replace target is used.
	 */
	@Test
	public void undoOfReplaceSelectsTheReplacedText() throws Exception {
		ExlEditor editor = Workbench.open(Workbench.file("undo.exl", Workbench.PROGRAM)); //$NON-NLS-1$
		IDocument document = editor.getViewer().getDocument();
		StyledText text = editor.getViewer().getTextWidget();
		text.setFocus();
		Workbench.waitFor(text::isFocusControl);
		IFindReplaceTarget target = (IFindReplaceTarget) editor.getAdapter(IFindReplaceTarget.class);
		// The arguments search forward, case-sensitive and not whole-word from offset 0.
		// IDENTIFICATION starts at offset 7.
		assertEquals(7, target.findAndSelect(0, "IDENTIFICATION", true, true, false)); //$NON-NLS-1$
		target.replaceSelection("ID"); // the sequence number stays in column 73, a compound change //$NON-NLS-1$
		assertTrue(document.get().startsWith("000100 ID DIVISION. ")); //$NON-NLS-1$
		int stop = document.get().indexOf("STOP"); //$NON-NLS-1$
		editor.getViewer().setSelectedRange(stop, 0);
		text.insert("X"); // a plain edit: its undo keeps the usual selection //$NON-NLS-1$
		editor.getAction(ITextEditorActionConstants.UNDO).run();
		assertEquals(new Point(stop, 0), text.getSelectionRange());
		// Undoing the compound replace restores the program and selects the 14 characters of
		// IDENTIFICATION at offset 7.
		editor.getAction(ITextEditorActionConstants.UNDO).run();
		assertEquals(Workbench.PROGRAM, document.get());
		assertEquals(new Point(7, 14), editor.getViewer().getSelectedRange());
	}

	/** Runs Find All, taking the dialog through the given steps (then cancels it if still open); returns the Search view's matches as line:column. */
	private static List<String> findAll(ExlEditor editor, Consumer<Shell> steps) throws Exception {
		// Earlier queries are removed so that only this run's query is read below.
		for (ISearchQuery query : NewSearchUI.getQueries()) {
			NewSearchUI.removeQuery(query);
		}
		Display display = Display.getCurrent();
		// One-element arrays let the lambda record a failure and reschedule itself.
		Throwable[] failure = new Throwable[1];
		Runnable[] poll = new Runnable[1];
		// Every 50 ms, the timer looks for a visible shell with the Find All title. Errors from
		// the steps are caught so that the shell still gets closed and the action can return.
		poll[0] = () -> {
			for (Shell shell : display.getShells()) {
				if (shell.isVisible() && Messages.FindAllAction_Title.equals(shell.getText())) {
					try {
						steps.accept(shell);
					} catch (Throwable t) {
						failure[0] = t;
					}
					// Pressing OK may already have disposed the shell. Otherwise closing it acts
					// as a cancel.
					if (!shell.isDisposed()) {
						shell.close();
					}
					return;
				}
			}
			display.timerExec(50, poll[0]);
		};
		// Scheduled before the action runs, so the timer is already waiting when the dialog's
		// event loop dispatches it.
		display.timerExec(50, poll[0]);
		editor.getAction(ExlEditorSupport.FIND_ALL).run();
		// The failure is rethrown only after the action has returned, wrapped in AssertionError.
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
		List<String> matches = new ArrayList<String>();
		IDocument document = editor.getViewer().getDocument();
		for (ISearchQuery query : NewSearchUI.getQueries()) {
			// The query is run here, on the calling thread, to fill its search result.
			assertTrue(query.run(new NullProgressMonitor()).isOK(), query.getLabel()); // its pattern is valid
			AbstractTextSearchResult result = (AbstractTextSearchResult) query.getSearchResult();
			for (Object element : result.getElements()) {
				for (Match match : result.getMatches(element)) {
					// A match at offset 19 past the start of line index 1 becomes "2:20".
					int line = document.getLineOfOffset(match.getOffset());
					matches.add((line + 1) + ":" + (match.getOffset() - document.getLineOffset(line) + 1)); //$NON-NLS-1$
				}
			}
		}
		// Natural order compares strings, which orders correctly while line numbers stay below 10.
		matches.sort(null);
		return matches;
	}

	/**
	 * The text fields are taken in widget order: value, first column, last column.
	 */
	private static void restrict(Shell shell, String value, String start, String end) {
		List<Text> texts = texts(shell);
		texts.get(0).setText(value);
		Button restrict = (Button) find(shell, Button.class, Messages.FindAllAction_RestrictSearchLabel);
		// Ticked only when unticked, so a second call on the same dialog sends no further event.
		if (!restrict.getSelection()) {
			check(restrict);
		}
		texts.get(1).setText(start);
		texts.get(2).setText(end);
	}

	private static void check(Button button) {
		// setSelection does not send SWT.Selection, so the listeners are notified by hand.
		button.setSelection(true);
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * The button must be enabled, so a press a user could not make fails the test.
	 */
	private static void press(Button button) {
		assertTrue(button.isEnabled());
		button.notifyListeners(SWT.Selection, new Event());
	}

	private static Button okButton(Shell shell) {
		List<Control> all = new ArrayList<Control>();
		collect(shell, all);
		// JFace dialogs store the button id as each button's data, which is how OK is found.
		return (Button) all.stream().filter(c -> Integer.valueOf(IDialogConstants.OK_ID).equals(c.getData())).findFirst().get();
	}

	private static List<Text> texts(Shell shell) {
		List<Control> all = new ArrayList<Control>();
		collect(shell, all);
		return all.stream().filter(Text.class::isInstance).map(Text.class::cast).toList();
	}

	/**
	 * Only a Button's or a Label's text is compared, and it must match exactly. AssertionError is
	 * thrown when nothing matches.
	 */
	private static Control find(Shell shell, Class<?> type, String label) {
		List<Control> all = new ArrayList<Control>();
		collect(shell, all);
		for (Control c : all) {
			String text = c instanceof Button ? ((Button) c).getText() : c instanceof Label ? ((Label) c).getText() : null;
			if (type.isInstance(c) && label.equals(text)) {
				return c;
			}
		}
		throw new AssertionError("no " + label); //$NON-NLS-1$
	}

	/**
	 * Collects parents before their children, in the order getChildren returns them.
	 */
	private static void collect(Control control, List<Control> all) {
		all.add(control);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, all);
			}
		}
	}

	private static void setClipboard(String text) {
		if (clipboard == null) {
			clipboard = new Clipboard(Display.getCurrent());
		}
		// Only plain text is placed on the clipboard.
		clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
	}

	/** Shows the editor's context menu and runs its item of the given label; false when the menu has none. */
	private static boolean runFromContextMenu(ExlEditor editor, String label) {
		Menu menu = editor.getViewer().getTextWidget().getMenu();
		assertNotNull(menu);
		// The Show event lets the menu's listeners fill in the items before they are read.
		menu.notifyListeners(SWT.Show, new Event());
		try {
			for (MenuItem item : menu.getItems()) {
				// The comparison is by prefix because an item's text can carry more after its
				// label.
				if (item.getText().startsWith(label)) {
					item.notifyListeners(SWT.Selection, new Event());
					return true;
				}
			}
			return false;
		} finally {
			// Hide is sent in finally, whether an item ran, none matched or the run failed.
			menu.notifyListeners(SWT.Hide, new Event());
		}
	}
}
