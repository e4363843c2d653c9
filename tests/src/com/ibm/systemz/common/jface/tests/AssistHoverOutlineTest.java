/*
 * Drives the example editor through real SWT widgets: each test opens a workspace file, fires
 * synthetic key, mouse and selection events, and then finds the resulting popups by walking every
 * shell of the current display. The class-level setup registers two COBOL content assist
 * contributors once, before any test runs, and the proposal lists the first test expects depend on
 * them. recordShells snapshots the open shells before each test, and close disposes every shell
 * added since, so a popup left by one test is never matched by a later search. findControl,
 * findControls and collect do the widget search, and the two items helpers flatten tables, trees
 * and menus into space-joined strings that are compared against expected text.
 */
package com.ibm.systemz.common.jface.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlExtension2;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextHoverExtension2;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.information.IInformationProviderExtension2;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.IShowInSource;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.views.contentoutline.ContentOutline;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ibm.ftt.common.language.manager.outline.MarkElement;
import com.ibm.systemz.common.editor.extensionpoints.contentassist.IContentAssistInvocationContext;
import com.ibm.systemz.common.editor.extensionpoints.contentassist.SimpleCompletionProposal;
import com.ibm.systemz.common.editor.extensionpoints.internal.ContentAssistExtensionsUtil;
import com.ibm.systemz.common.jface.example.ExlEditor;
import com.ibm.systemz.common.jface.example.ExlEditorSupport;
import com.ibm.systemz.common.jface.example.ExlOutlinePage;
import com.ibm.systemz.common.jface.example.ExlSurroundWithAction;
import com.ibm.systemz.common.jface.quickfix.QuickFixableAnnotation;

/**
 * Content assist with categories and extension proposals, the problem hover with quick-fix links and
 * F2, the copybook hover, quick outline and outline sync / Show In, and surround with template, in the example
 * editor.
 */
public class AssistHoverOutlineTest {

	/** A contributor of COBOL content assist, to the default category and to a category of its own. */
	@BeforeAll
	public static void contribute() {
		// The first contributor adds DUMMY-EXT to the default proposal list. The second, in a
		// category of its own, is what the EXTRA page seen while cycling content assist comes
		// from.
		ContentAssistExtensionsUtil.addContributor(ContentAssistExtensionsUtil.LANGUAGE.COBOL,
				ContentAssistExtensionsUtil.DEFAULT_CATEGORY, contributor("DUMMY-EXT")); //$NON-NLS-1$
		ContentAssistExtensionsUtil.addContributor(ContentAssistExtensionsUtil.LANGUAGE.COBOL,
				new ContentAssistExtensionsUtil.Category("extra", "Extra Proposals", false, false), contributor("EXTRA")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Builds a contributor that offers exactly one proposal, the given word, for every invocation,
	 * and never any context information. Its last argument is one less than the invocation offset.
	 * In these tests that is the offset of the single letter typed just before assist is invoked.
	 */
	private static ContentAssistExtensionsUtil.IContentAssistContributor contributor(String word) {
		return new ContentAssistExtensionsUtil.IContentAssistContributor() {
			public List<SimpleCompletionProposal> computeCompletionProposals(IContentAssistInvocationContext context) {
				return List.of(new SimpleCompletionProposal(word, word, null, null, null, context.getInvocationOffset() - 1));
			}

			public List<IContextInformation> computeContextInformation(
					IContentAssistInvocationContext context) {
				return List.of();
			}
		};
	}

	/**
	 * Shells that were open before the current test; close keeps these and disposes the rest.
	 */
	private List<Shell> shells;

	@BeforeEach
	public void recordShells() {
		// Taken before the test body runs, so any hover or proposal shell the test creates is
		// absent from this list.
		shells = List.of(Display.getCurrent().getShells());
	}

	/** Closes the editors, and the popups and hovers the test opened. */
	@AfterEach
	public void close() {
		Workbench.closeEditors();
		// Any shell not in the snapshot was opened by the test, for example a hover control or the
		// proposal popup. Disposing it keeps later findControl searches from matching a stale
		// table or styled text.
		for (Shell shell : Display.getCurrent().getShells()) {
			if (!shells.contains(shell)) {
				shell.dispose();
			}
		}
	}

	@Test
	public void contentAssistCyclesCategoriesFiltersAndApplies() throws Exception {
		// The file ends in a sequence number and indentation with no statement yet, and the caret
		// is put at its very end, so the typed letter begins a new word.
		ExlEditor editor = Workbench.open(Workbench.file("assist.exl", Workbench.PROGRAM + "000800     ")); //$NON-NLS-1$ //$NON-NLS-2$
		IDocument document = editor.getViewer().getDocument();
		editor.selectAndReveal(document.getLength(), 0);
		type(editor.getViewer().getTextWidget(), 'D');
		// Each run of the content assist action shows the next page: the default keywords plus
		// DUMMY-EXT, then the templates, then the EXTRA category, then back to the first page.
		// Four runs therefore prove that cycling wraps.
		String[] expected = { "DATA DISPLAY DIVISION DUMMY-EXT", "display - Display before the lines", "EXTRA", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"DATA DISPLAY DIVISION DUMMY-EXT" }; //$NON-NLS-1$
		for (String proposals : expected) {
			editor.getAction(ITextEditorActionConstants.CONTENT_ASSIST).run();
			waitForItems(proposals);
		}
		// typing filters the list by what the proposals display; a letter none takes leaves none
		type(editor.getViewer().getTextWidget(), 'I');
		// With the prefix now "DI", DATA and DUMMY-EXT drop out of the list.
		waitForItems("DISPLAY DIVISION"); //$NON-NLS-1$
		Table table = popupTable();
		table.setSelection(0);
		// DefaultSelection is the event a double click or Enter sends, so this applies the
		// selected proposal. "DI" becomes "DISPLAY".
		table.notifyListeners(SWT.DefaultSelection, new Event());
		assertTrue(document.get().endsWith("000800     DISPLAY"), document.get()); //$NON-NLS-1$

		// a template goes in through the strategy: nothing is logged and the caret stands in its text
		List<IStatus> logged = new ArrayList<IStatus>();
		// Collects every status logged while the template is applied; the assertion further down
		// requires the list to stay empty.
		ILogListener log = (status, plugin) -> logged.add(status);
		Platform.addLogListener(log);
		editor.getAction(ITextEditorActionConstants.CONTENT_ASSIST).run();
		Workbench.waitFor(() -> popupTable() != null);
		// The first run opens the popup on the default page; this second run moves it to the
		// template page.
		editor.getAction(ITextEditorActionConstants.CONTENT_ASSIST).run();
		waitForItems("display - Display before the lines"); //$NON-NLS-1$
		popupTable().setSelection(0);
		popupTable().notifyListeners(SWT.DefaultSelection, new Event());
		Platform.removeLogListener(log);
		assertEquals(List.of(), logged);
		// The template line keeps the "000800     " prefix of 11 characters. A caret beyond
		// inserted + 11 therefore lies inside the inserted template text, not at the start of the
		// line.
		int inserted = document.get().indexOf("000800     DISPLAY 'START'."); //$NON-NLS-1$
		int caret = editor.getViewer().getSelectedRange().x;
		assertTrue(inserted >= 0 && caret > inserted + 11 && caret <= document.getLength(), document.get() + caret);

		// The blank ends the previous word, so the next invocation starts a fresh session with an
		// empty prefix.
		type(editor.getViewer().getTextWidget(), ' ');
		editor.getAction(ITextEditorActionConstants.CONTENT_ASSIST).run();
		// a new session starts at the default proposals, whichever category the last one ended on
		Workbench.waitFor(() -> popupTable() != null && items(popupTable()).contains("PROCEDURE")); //$NON-NLS-1$
		type(editor.getViewer().getTextWidget(), 'Q');
		// Either outcome is accepted: the popup closes, or it stays open with an empty table.
		Workbench.waitFor(() -> popupTable() == null || popupTable().getItemCount() == 0);
	}

	@Test
	public void problemHoverShowsQuickFixLinksAndAppliesOne() throws Exception {
		// Dropping the period after STOP RUN gives a missing-period problem, which has quick
		// fixes. The inserted FOO X. line gives an unknown-verb problem, which has none.
		String program = Workbench.PROGRAM.replace("STOP RUN.", "STOP RUN").replace("000500 MAIN.", "000500 MAIN.\n000550     FOO X."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		ExlEditor editor = Workbench.open(Workbench.file("hover.exl", program)); //$NON-NLS-1$
		ISourceViewer viewer = editor.getViewer();
		IDocument document = viewer.getDocument();
		int run = document.get().indexOf("RUN"); //$NON-NLS-1$
		int foo = document.get().indexOf("FOO"); //$NON-NLS-1$
		// Both annotations must exist before the hover is asked about them.
		Workbench.waitFor(() -> annotationAt(viewer, run) != null && annotationAt(viewer, foo) != null);
		QuickFixableAnnotation missingPeriod = annotationAt(viewer, run);
		QuickFixableAnnotation unknownVerb = annotationAt(viewer, foo);
		// the ruler asks the quick assist processor whether each annotation can be fixed
		Workbench.waitFor(() -> missingPeriod.isQuickFixableStateSet() && unknownVerb.isQuickFixableStateSet());

		// The hover for the default content type with no modifier state is the one that shows
		// problems.
		ITextHover hover = configuration(editor).getTextHover(viewer, IDocument.DEFAULT_CONTENT_TYPE);
		StyledText unfixable = showHover(hover, viewer, foo);
		// A problem with no fixes shows only its message and carries no link ranges.
		assertEquals("Unknown verb: FOO", unfixable.getText()); //$NON-NLS-1$
		assertEquals(0, links(unfixable).size());

		StyledText text = showHover(hover, viewer, run);
		// The expected text is joined with the widget's own line delimiter, so the comparison
		// holds whichever delimiter the platform uses.
		String delimiter = text.getLineDelimiter();
		assertEquals(String.join(delimiter, "The statement is not ended by a period", "2 quick fixes available:", //$NON-NLS-1$ //$NON-NLS-2$
				"Add a period", "Add a period on a new line"), text.getText()); //$NON-NLS-1$ //$NON-NLS-2$
		List<StyleRange> links = links(text);
		assertEquals(2, links.size());
		// getText(start, end) includes the end offset, hence start + length - 1.
		assertEquals("Add a period on a new line", text.getText(links.get(1).start, links.get(1).start + links.get(1).length - 1)); //$NON-NLS-1$

		// F2 with the caret in the problem shows the same
		viewer.setSelectedRange(run + 1, 0);
		// INFORMATION is the operation that F2 runs.
		viewer.getTextOperationTarget().doOperation(ISourceViewer.INFORMATION);
		// The predicate excludes the hover's own widget, so it only matches the copy shown by the
		// information presenter.
		Workbench.waitFor(() -> findControl(StyledText.class, t -> t != text && t.getText().equals(text.getText())) != null);
		StyledText presented = findControl(StyledText.class, t -> t != text && t.getText().equals(text.getText()));
		assertEquals(2, links(presented).size());

		// clicking its first link applies its fix: the period, after which the problem goes
		Workbench.waitFor(() -> presented.getSize().x > 0);
		// The click lands 2 pixels inside the first character of the first link, with button 1, so
		// it falls on "Add a period".
		Point location = presented.getLocationAtOffset(links.get(0).start);
		Event click = new Event();
		click.x = location.x + 2;
		click.y = location.y + 2;
		click.button = 1;
		presented.notifyListeners(SWT.MouseDown, click);
		// The first fix puts the period directly after RUN. The second fix would have put it on a
		// new line.
		assertTrue(document.get().contains("000700     STOP RUN.\n"), document.get()); //$NON-NLS-1$
		Workbench.waitFor(() -> annotationAt(viewer, document.get().indexOf("RUN")) == null); //$NON-NLS-1$
	}

	@Test
	public void copybookHoverDrillsDownNavigatesAndFinds() throws Exception {
		// BOOKB holds a single valid DISPLAY. BOOKA copies BOOKB and holds two problem lines, FOO
		// X. and BAR Y., which the annotation navigation below steps through.
		Workbench.file("BOOKB.exlcpy", "000100     DISPLAY 'B'.\n"); //$NON-NLS-1$ //$NON-NLS-2$
		String bookA = "000100     DISPLAY 'A'.\n000200     COPY BOOKB.\n000300     FOO X.\n000400     DISPLAY 'A2'.\n000500     BAR Y.\n"; //$NON-NLS-1$
		Workbench.file("BOOKA.exlcpy", bookA); //$NON-NLS-1$
		ExlEditor editor = Workbench.open(Workbench.file("copy.exl", Workbench.PROGRAM.replace("000700", "000650     COPY BOOKA.\n000700"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		ISourceViewer viewer = editor.getViewer();
		// The hover asked for with the SHIFT state mask is the copybook hover.
		ITextHover hover = configuration(editor).getTextHover(viewer, IDocument.DEFAULT_CONTENT_TYPE, SWT.SHIFT);
		// STOP names no copybook, so there is no hover region there.
		assertNull(hover.getHoverRegion(viewer, viewer.getDocument().get().indexOf("STOP"))); //$NON-NLS-1$
		IRegion region = hover.getHoverRegion(viewer, viewer.getDocument().get().indexOf("BOOKA")); //$NON-NLS-1$
		assertNotNull(region);
		// The presenter control is created and filled by hand, as the hover manager would do, so
		// the test needs no real mouse hover.
		IInformationControl control = ((IInformationProviderExtension2) hover).getInformationPresenterControlCreator()
				.createInformationControl(viewer.getTextWidget().getShell());
		((IInformationControlExtension2) control).setInput(((ITextHoverExtension2) hover).getHoverInfo2(viewer, region));
		control.setSize(800, 400);
		control.setVisible(true);
		// The copybook presenter's shell is found through its Find field, identified by its "Find"
		// hint text. The styled text in that same shell holds the copybook source.
		Shell shell = findControl(Text.class, t -> "Find".equals(t.getMessage())).getShell(); //$NON-NLS-1$
		StyledText text = findControl(StyledText.class, t -> t.getShell() == shell);
		assertEquals(bookA, text.getText());
		assertFalse(text.getEditable());

		// next and previous annotation: the two problems of the copybook in turn, wrapping
		click(toolItem(shell, "Next Annotation")); //$NON-NLS-1$
		assertEquals(bookA.indexOf("FOO X."), text.getSelection().x); //$NON-NLS-1$
		click(toolItem(shell, "Next Annotation")); //$NON-NLS-1$
		assertEquals(bookA.indexOf("BAR Y."), text.getSelection().x); //$NON-NLS-1$
		click(toolItem(shell, "Next Annotation")); //$NON-NLS-1$
		// After BAR, the last problem, Next wraps back to FOO.
		assertEquals(bookA.indexOf("FOO X."), text.getSelection().x); //$NON-NLS-1$
		click(toolItem(shell, "Previous Annotation")); //$NON-NLS-1$
		// Going back from FOO, the first problem, Previous wraps to BAR.
		assertEquals(bookA.indexOf("BAR Y."), text.getSelection().x); //$NON-NLS-1$

		// drill down into BOOKB, back and forward
		Point location = text.getLocationAtOffset(bookA.indexOf("BOOKB")); //$NON-NLS-1$
		Event down = new Event();
		down.x = location.x + 2;
		down.y = location.y + 2;
		// A mouse down on the copybook name in a COPY statement replaces the content with that
		// copybook.
		text.notifyListeners(SWT.MouseDown, down);
		assertEquals("000100     DISPLAY 'B'.\n", text.getText()); //$NON-NLS-1$
		click(toolItem(shell, "Back")); //$NON-NLS-1$
		assertEquals(bookA, text.getText());
		click(toolItem(shell, "Forward")); //$NON-NLS-1$
		assertEquals("000100     DISPLAY 'B'.\n", text.getText()); //$NON-NLS-1$
		// Back again, so the find checks below run on BOOKA.
		click(toolItem(shell, "Back")); //$NON-NLS-1$

		// find: each match in turn, wrapping, and backwards; a match at the very start; a string not there
		Text find = findControl(Text.class, t -> t.getShell() == shell);
		// The label sharing the find field's parent is where the search messages appear.
		Label message = findControl(Label.class, l -> l.getParent() == find.getParent());
		find.setText("display"); //$NON-NLS-1$
		// BOOKA has DISPLAY on its first and fourth lines. The lower-case search text matches
		// both, and the third Enter wraps back to the first match, which is why "Search wrapped"
		// follows. Each selection spans the 7 characters of DISPLAY.
		int[] displays = { bookA.indexOf("DISPLAY"), bookA.lastIndexOf("DISPLAY"), bookA.indexOf("DISPLAY") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (int offset : displays) {
			enter(find);
			assertEquals(new Point(offset, offset + 7), text.getSelection());
		}
		assertEquals("Search wrapped", message.getText()); //$NON-NLS-1$
		find.setText("display"); //$NON-NLS-1$
		// From the first DISPLAY, a backwards search wraps to the last one.
		click(toolItem(shell, "Previous instance")); //$NON-NLS-1$
		assertEquals(bookA.lastIndexOf("DISPLAY"), text.getSelection().x); //$NON-NLS-1$
		find.setText("000100"); //$NON-NLS-1$
		enter(find);
		// The match at offset 0 must be found and not skipped as the current position.
		assertEquals(new Point(0, 6), text.getSelection());
		find.setText("MOVE"); //$NON-NLS-1$
		enter(find);
		assertEquals("String not found", message.getText()); //$NON-NLS-1$

		// a copybook without problems: Enter on blanks in the find field moves nothing
		location = text.getLocationAtOffset(bookA.indexOf("BOOKB")); //$NON-NLS-1$
		// Back on BOOKA, so drilling into BOOKB again shows a copybook that has no problems.
		down.x = location.x + 2;
		down.y = location.y + 2;
		text.notifyListeners(SWT.MouseDown, down);
		assertEquals("000100     DISPLAY 'B'.\n", text.getText()); //$NON-NLS-1$
		Point selection = text.getSelection();
		List<IStatus> logged = new ArrayList<IStatus>();
		ILogListener log = (status, plugin) -> logged.add(status);
		Platform.addLogListener(log);
		find.setText("  "); //$NON-NLS-1$
		enter(find);
		Platform.removeLogListener(log);
		assertEquals(List.of(), logged);
		assertEquals(selection, text.getSelection());
	}

	@Test
	public void quickOutlineListsFiltersAndMovesTheEditor() throws Exception {
		ExlEditor editor = Workbench.open(Workbench.file("quick.exl", Workbench.PROGRAM)); //$NON-NLS-1$
		IDocument document = editor.getViewer().getDocument();
		editor.getAction(ExlEditorSupport.QUICK_OUTLINE).run();
		// The quick outline is the only tree in a shell other than the workbench window.
		Workbench.waitFor(() -> findControl(Tree.class, t -> t.getShell() != Workbench.page().getWorkbenchWindow().getShell()) != null);
		Tree tree = findControl(Tree.class, t -> t.getShell() != Workbench.page().getWorkbenchWindow().getShell());
		// The nested MAIN is listed after its parent because items recurses into tree children.
		assertEquals("IDENTIFICATION DIVISION PROCEDURE DIVISION MAIN", items(tree.getItems())); //$NON-NLS-1$
		Text filter = findControl(Text.class, t -> t.getShell() == tree.getShell());
		// The filter "main" matches the MAIN element regardless of case, and Enter moves the caret
		// to it.
		filter.setText("main"); //$NON-NLS-1$
		enter(filter);
		assertEquals(document.get().indexOf("MAIN."), editor.getViewer().getSelectedRange().x); //$NON-NLS-1$

		// a filter nothing matches: Enter leaves the editor where it is
		editor.getViewer().setSelectedRange(0, 0);
		editor.getAction(ExlEditorSupport.QUICK_OUTLINE).run();
		// isVisible selects the field of the newly opened popup.
		Text again = findControl(Text.class, t -> t.getShell() != Workbench.page().getWorkbenchWindow().getShell() && t.isVisible());
		again.setText("nothing"); //$NON-NLS-1$
		enter(again);
		assertEquals(0, editor.getViewer().getSelectedRange().x);
	}

	@Test
	public void outlineFollowsTheCaretMovesTheEditorAndIsShownIn() throws Exception {
		IFile file = Workbench.file("outline.exl", Workbench.PROGRAM); //$NON-NLS-1$
		ExlEditor editor = Workbench.open(file);
		IDocument document = editor.getViewer().getDocument();
		IWorkbenchPage page = Workbench.page();
		// Showing the view activates it, so the editor is activated again before its outline page
		// is used.
		ContentOutline view = (ContentOutline) page.showView(IPageLayout.ID_OUTLINE);
		page.activate(editor);
		ExlOutlinePage outline = (ExlOutlinePage) editor.getAdapter(IContentOutlinePage.class);
		Tree tree = (Tree) outline.getControl();
		// The tree is only used once it lists MAIN.
		Workbench.waitFor(() -> items(tree.getItems()).contains("MAIN")); //$NON-NLS-1$

		editor.getViewer().setSelectedRange(document.get().indexOf("STOP"), 0); //$NON-NLS-1$
		// STOP lies inside the MAIN paragraph, so the outline selects MAIN and not the division
		// around it.
		Workbench.waitFor(() -> "MAIN".equals(selectedLabel(outline))); //$NON-NLS-1$
		editor.getViewer().setSelectedRange(document.get().indexOf("PROCEDURE"), 0); //$NON-NLS-1$
		Workbench.waitFor(() -> "PROCEDURE DIVISION".equals(selectedLabel(outline))); //$NON-NLS-1$

		// selecting in the outline moves the editor to the element
		outline.setSelection(new StructuredSelection(tree.getItem(0).getData()));
		assertEquals(document.get().indexOf("IDENTIFICATION"), editor.getViewer().getSelectedRange().x); //$NON-NLS-1$

		// Show In the outline, from the file's editor, selects the element at the caret
		editor.getViewer().getTextWidget().setSelection(document.get().indexOf("DISPLAY")); //$NON-NLS-1$
		Workbench.idle(700);
		// Clearing the outline selection means that the MAIN selection asserted after Show In can
		// only come from Show In.
		outline.setSelection(StructuredSelection.EMPTY);
		IShowInSource source = (IShowInSource) editor.getAdapter(IShowInSource.class);
		assertEquals(file, source.getShowInContext().getInput() instanceof IFileEditorInput input ? input.getFile() : null);
		// getStartLine is zero-based, so 5 is the sixth line, the one holding DISPLAY.
		assertEquals(5, ((ITextSelection) source.getShowInContext().getSelection()).getStartLine());
		page.activate(editor);
		IHandlerService handlers = editor.getSite().getService(IHandlerService.class);
		// Runs the Show In command with the outline view as its target.
		handlers.executeCommand(ParameterizedCommand.generateCommand(editor.getSite().getService(ICommandService.class).getCommand(
				"org.eclipse.ui.navigate.showIn"), Map.of("org.eclipse.ui.navigate.showIn.targetId", IPageLayout.ID_OUTLINE)), null); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("MAIN", selectedLabel(outline)); //$NON-NLS-1$
		// Show In also activates the target view.
		assertTrue(view == page.getActivePart());
	}

	@Test
	public void surroundWithListsTheTemplatesAndSurroundsTheSelection() throws Exception {
		StringBuilder program = new StringBuilder();
		for (String line : Workbench.PROGRAM.split("\n")) { //$NON-NLS-1$
			// Turns each line into 80 columns: the text cut or padded to 72, then "00", the first
			// four characters, and "00". For "000600     DISPLAY 'HELLO WORLD'." the tail is
			// "00000600".
			program.append(String.format("%-72s00%s00\n", line.substring(0, Math.min(line.length(), 72)), line.substring(0, 4))); //$NON-NLS-1$
		}
		ExlEditor editor = Workbench.open(Workbench.file("surround.exl", program.toString())); //$NON-NLS-1$
		IDocument document = editor.getViewer().getDocument();
		ExlSurroundWithAction action = new ExlSurroundWithAction();
		action.init(Workbench.page().getWorkbenchWindow());
		Shell shell = editor.getSite().getShell();

		// no selection: no template
		assertEquals("No template available  Configure Templates...", items(action.getMenu(new Menu(shell)).getItems())); //$NON-NLS-1$
		int start = document.get().indexOf("DISPLAY"); //$NON-NLS-1$
		editor.getSelectionProvider().setSelection(new TextSelection(start, "DISPLAY 'HELLO WORLD'.".length())); //$NON-NLS-1$
		Menu menu = action.getMenu(new Menu(shell));
		// With a statement selected, both templates are listed with the mnemonics &0 and &1.
		assertEquals("&0 perform &1 display  Configure Templates...", items(menu.getItems())); //$NON-NLS-1$
		MenuManager quickMenu = new MenuManager();
		action.populateMenu(quickMenu, editor);
		// The menu filled through populateMenu lists the same first template as the drop-down
		// menu.
		assertEquals("&0 perform", ((ActionContributionItem) quickMenu.getItems()[0]).getAction().getText()); //$NON-NLS-1$
		assertEquals(4, quickMenu.getSize());
		// Selecting the first item applies the perform template around the selected DISPLAY.
		menu.getItem(0).notifyListeners(SWT.Selection, new Event());
		// the lines of the template take new sequence numbers between those around, which stay
		assertEquals(program.toString().replace(String.format("%-72s00000600", "000600     DISPLAY 'HELLO WORLD'."), //$NON-NLS-1$ //$NON-NLS-2$
				String.format("%-72s00000501\n%-72s00000502\n%-72s00000600", "000600     PERFORM 2 TIMES.", //$NON-NLS-1$ //$NON-NLS-2$
						"           DISPLAY 'HELLO WORLD'.", "           END.")), document.get()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * getSourceViewerConfiguration is protected in AbstractTextEditor, so it is called by
	 * reflection after setAccessible.
	 */
	private static SourceViewerConfiguration configuration(ExlEditor editor) throws Exception {
		Method method = AbstractTextEditor.class.getDeclaredMethod("getSourceViewerConfiguration"); //$NON-NLS-1$
		method.setAccessible(true);
		return (SourceViewerConfiguration) method.invoke(editor);
	}

	/**
	 * Returns the first quick-fixable annotation in iterator order whose position includes the
	 * offset, or null if none does. Position.includes counts the start offset but not the end.
	 */
	private static QuickFixableAnnotation annotationAt(ISourceViewer viewer, int offset) {
		IAnnotationModel model = viewer.getAnnotationModel();
		for (Iterator<Annotation> it = model.getAnnotationIterator(); it.hasNext();) {
			Annotation annotation = it.next();
			if (annotation instanceof QuickFixableAnnotation && model.getPosition(annotation).includes(offset)) {
				return (QuickFixableAnnotation) annotation;
			}
		}
		return null;
	}

	/**
	 * Does by hand what the hover manager would: it computes the region and info, creates the
	 * hover control on the editor's shell, sets the input, sizes and shows it. It then returns the
	 * visible styled text, other than the editor's own, whose text starts with the annotation's
	 * message. The cast assumes the hover info is the annotation itself.
	 */
	private static StyledText showHover(ITextHover hover, ISourceViewer viewer, int offset) {
		Annotation info = (Annotation) ((ITextHoverExtension2) hover).getHoverInfo2(viewer, hover.getHoverRegion(viewer, offset));
		IInformationControl control = ((ITextHoverExtension) hover).getHoverControlCreator()
				.createInformationControl(viewer.getTextWidget().getShell());
		((IInformationControlExtension2) control).setInput(info);
		control.setSize(500, 200);
		control.setVisible(true);
		return findControl(StyledText.class, t -> t.isVisible() && t != viewer.getTextWidget() && t.getText().startsWith(info.getText()));
	}

	/**
	 * Keeps only the style ranges underlined in link style, in the order getStyleRanges returns
	 * them, so index 0 is the first link in the text.
	 */
	private static List<StyleRange> links(StyledText text) {
		List<StyleRange> links = new ArrayList<StyleRange>();
		for (StyleRange range : text.getStyleRanges()) {
			if (range.underline && range.underlineStyle == SWT.UNDERLINE_LINK) {
				links.add(range);
			}
		}
		return links;
	}

	private static String selectedLabel(ExlOutlinePage outline) {
		// An empty selection gives a null first element, and then null is returned.
		Object element = ((IStructuredSelection) outline.getSelection()).getFirstElement();
		return element instanceof MarkElement ? ((MarkElement) element).getLabel(element) : null;
	}

	/**
	 * Sends a KeyDown event with the character and its lower-case key code, for example 'D' with
	 * key code 'd'. doit is true so that listeners see the key as not yet vetoed.
	 */
	private static void type(StyledText text, char c) {
		Event event = new Event();
		event.character = c;
		event.keyCode = Character.toLowerCase(c);
		event.doit = true;
		text.notifyListeners(SWT.KeyDown, event);
	}

	/**
	 * Enter is sent as both the key code and the character CR.
	 */
	private static void enter(Text text) {
		Event event = new Event();
		event.keyCode = SWT.CR;
		event.character = SWT.CR;
		text.notifyListeners(SWT.KeyDown, event);
	}

	/**
	 * A Selection event is what a press on a tool item sends to its listeners.
	 */
	private static void click(ToolItem item) {
		item.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Searches every tool bar in the shell for an item with this tooltip. If none matches, it
	 * throws an AssertionError naming the tooltip, so the test fails at that point.
	 */
	private static ToolItem toolItem(Shell shell, String toolTip) {
		for (ToolBar bar : findControls(ToolBar.class, b -> b.getShell() == shell)) {
			for (ToolItem item : bar.getItems()) {
				if (toolTip.equals(item.getToolTipText())) {
					return item;
				}
			}
		}
		throw new AssertionError(toolTip);
	}

	private static void waitForItems(String expected) {
		try {
			// If the wait ends in an AssertionError, the assertEquals below repeats the comparison
			// so the failure reports the expected and the actual item texts.
			Workbench.waitFor(() -> expected.equals(items(popupTable())));
		} catch (AssertionError e) {
			assertEquals(expected, items(popupTable()));
		}
	}

	private static Table popupTable() {
		// The proposal popup is the visible table that lies outside the workbench window's shell.
		return findControl(Table.class, t -> t.isVisible() && t.getShell() != Workbench.page().getWorkbenchWindow().getShell());
	}

	private static String items(Table table) {
		// Returning null lets waits compare against a popup that is not open yet.
		if (table == null) {
			return null;
		}
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < table.getItemCount(); i++) {
			texts.add(table.getItem(i).getText());
		}
		// For example, the four items DATA, DISPLAY, DIVISION and DUMMY-EXT become "DATA DISPLAY
		// DIVISION DUMMY-EXT".
		return String.join(" ", texts); //$NON-NLS-1$
	}

	private static String items(Object[] items) {
		List<String> texts = new ArrayList<String>();
		for (Object item : items) {
			// Anything that is not a MenuItem is treated as a TreeItem.
			texts.add(item instanceof MenuItem ? ((MenuItem) item).getText() : ((TreeItem) item).getText());
			if (item instanceof TreeItem && ((TreeItem) item).getItemCount() > 0) {
				// Children follow their parent in depth-first order, joined into the same
				// space-separated string.
				texts.add(items(((TreeItem) item).getItems()));
			}
		}
		return String.join(" ", texts); //$NON-NLS-1$
	}

	private static <T extends Control> T findControl(Class<T> type, Predicate<T> test) {
		List<T> found = findControls(type, test);
		// The first match in search order: shells in getShells order, and within each shell a
		// depth-first walk with parents before children.
		return found.isEmpty() ? null : found.get(0);
	}

	private static <T extends Control> List<T> findControls(Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<T>();
		for (Shell shell : Display.getCurrent().getShells()) {
			collect(shell, type, test, found);
		}
		return found;
	}

	private static <T extends Control> void collect(Control control, Class<T> type, Predicate<T> test, List<T> found) {
		// A disposed control, and everything below it, is skipped, because calling methods on a
		// disposed widget raises an SWT error.
		if (control.isDisposed()) {
			return;
		}
		if (type.isInstance(control) && test.test(type.cast(control))) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, type, test, found);
			}
		}
	}
}
