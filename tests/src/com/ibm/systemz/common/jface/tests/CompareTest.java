package com.ibm.systemz.common.jface.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareViewerSwitchingPane;
import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.compare.internal.CompareAction;
import org.eclipse.compare.internal.merge.DocumentMerger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.systemz.common.jface.editor.compare.CommonDiffViewer;
import com.ibm.systemz.common.jface.example.ExlMergeViewer;

/**
 * Two EXL sources compared (Compare With > Each Other) in the example's merge viewer and structure
 * viewer, with the plug-in's ignore-case and ignore-columns compare filters.
 */
public class CompareTest {

	private static final String IGNORE_CASE = "com.ibm.systemz.common.jface.ignoreCaseFilter"; //$NON-NLS-1$

	private static final String IGNORE_COLUMNS = "com.ibm.systemz.common.jface.ignoreColumnsFilter"; //$NON-NLS-1$

	@AfterEach
	public void close() {
		Workbench.closeEditors();
	}

	/**
	 * Differences in the sequence number columns (line 1), only in case (line 3) and in the code (line 6):
	 * ignore-case is on at first, ignore-columns is toggled on, ignore-case off; typing on the left side keeps
	 * the sequence number in columns 73-80.
	 */
	@Test
	public void mergeViewerFiltersAndSequenceNumberTyping() throws Exception {
		String right = Workbench.PROGRAM.replace("HELLO001", "HELLO002").replace("*A COMMENT", "*a comment") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.replace("HELLO WORLD", "HELLO THERE"); //$NON-NLS-1$ //$NON-NLS-2$
		ExlMergeViewer viewer = compare(Workbench.PROGRAM, right, ExlMergeViewer.class);
		waitForChanges(viewer, 2);
		toggle(IGNORE_COLUMNS);
		waitForChanges(viewer, 1);
		toggle(IGNORE_CASE);
		waitForChanges(viewer, 2);

		// The side is found by its full text, so this must run before anything is typed.
		StyledText left = side(viewer, Workbench.PROGRAM);
		left.setSelection(7);
		left.insert("X"); //$NON-NLS-1$
		String line = left.getLine(0);
		// The insert must not lengthen the line or move the sequence number: it stays 80 columns
		// long and ends in HELLO001.
		assertEquals(80, line.length(), line);
		assertTrue(line.endsWith("HELLO001"), line); //$NON-NLS-1$
	}

	/**
	 * The harmless mistake: trailing blanks typed after the code, a line shorter than the margin and a
	 * sequence number left out are hidden by ignore-columns; a change of the code is not.
	 */
	@Test
	public void ignoreColumnsHidesTrailingBlanksAndSequenceNumbersOnly() throws Exception {
		// Three differences: the missing sequence number, trailing blanks after LINE, and the
		// doubled blank in STOP RUN. Only the last one survives ignore-columns.
		String right = Workbench.PROGRAM.replaceAll(" +HELLO001", "").replace("LINE", "LINE    ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.replace("STOP RUN.", "STOP  RUN."); //$NON-NLS-1$ //$NON-NLS-2$
		ExlMergeViewer viewer = compare(Workbench.PROGRAM, right, ExlMergeViewer.class);
		waitForChanges(viewer, 3);
		toggle(IGNORE_COLUMNS);
		waitForChanges(viewer, 1);
	}

	/**
	 * Ignore-case with "Ignore White Space" on: a line differing in case and blanks is no difference.
	 */
	@Test
	public void ignoreCaseHonoursIgnoreWhiteSpace() throws Exception {
		String right = Workbench.PROGRAM.replace("DISPLAY 'HELLO WORLD'", "display  'hello world'") //$NON-NLS-1$ //$NON-NLS-2$
				.replace("HELLO.", "HELLX."); //$NON-NLS-1$ //$NON-NLS-2$
		ExlMergeViewer viewer = compare(Workbench.PROGRAM, right, ExlMergeViewer.class);
		waitForChanges(viewer, 2);
		// Changing the property makes the viewer compare again. The line that differs in case and
		// blanks then matches, leaving only HELLX.
		configuration().setProperty(CompareConfiguration.IGNORE_WHITESPACE, Boolean.TRUE);
		waitForChanges(viewer, 1);
	}

	/**
	 * The structure compare lists the divisions that differ; blanks count unless "Ignore White Space" is on
	 * (with no filter on, which the structure compare would apply line by line instead).
	 */
	@Test
	public void structureListsChangedDivisions() throws Exception {
		String right = Workbench.PROGRAM.replace("PROGRAM-ID. HELLO.", "PROGRAM-ID.  HELLO.") //$NON-NLS-1$ //$NON-NLS-2$
				.replace("STOP RUN.", "GOBACK."); //$NON-NLS-1$ //$NON-NLS-2$
		CommonDiffViewer viewer = compare(Workbench.PROGRAM, right, CommonDiffViewer.class);
		// The extra blank and GOBACK each mark one division.
		Workbench.waitFor(() -> names(viewer).size() == 2);
		// Ignore-case starts on; toggling it turns it off, so no filter applies and Ignore White
		// Space alone hides the extra blank.
		toggle(IGNORE_CASE);
		configuration().setProperty(CompareConfiguration.IGNORE_WHITESPACE, Boolean.TRUE);
		Workbench.waitFor(() -> names(viewer).equals(List.of("PROCEDURE DIVISION."))); //$NON-NLS-1$
	}

	private static <V extends Viewer> V compare(String left, String right, Class<V> type) throws Exception {
		Object[] files = { Workbench.file("left.exl", left), Workbench.file("right.exl", right) }; //$NON-NLS-1$ //$NON-NLS-2$
		// An empty action serves as the IAction argument that the CompareAction calls take.
		IAction proxy = new Action() {
		};
		CompareAction action = new CompareAction();
		// setActivePart needs a workbench part, and the Problems view is opened to supply one.
		action.setActivePart(proxy, Workbench.page().showView(IPageLayout.ID_PROBLEM_VIEW));
		action.selectionChanged(proxy, new StructuredSelection(files));
		action.run(proxy);
		List<V> found = new ArrayList<>();
		// The viewer appears only after the editor opens, so the window's widget tree is searched
		// until it shows up. find stops at the first match, so found holds exactly one viewer.
		Workbench.waitFor(() -> find(Workbench.page().getWorkbenchWindow().getShell(), type, found));
		return found.get(0);
	}

	private static <V extends Viewer> boolean find(Control control, Class<V> type, List<V> found) {
		// Only a switching pane whose current viewer has the wanted type counts.
		if (control instanceof CompareViewerSwitchingPane && type.isInstance(((CompareViewerSwitchingPane) control).getViewer())) {
			found.add(type.cast(((CompareViewerSwitchingPane) control).getViewer()));
			return true;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				if (find(child, type, found)) {
					return true;
				}
			}
		}
		return false;
	}

	private static CompareConfiguration configuration() {
		IEditorPart editor = Workbench.page().getActiveEditor();
		return ((CompareEditorInput) editor.getEditorInput()).getCompareConfiguration();
	}

	/** Clicks the filter's button in the compare editor's tool bar. */
	private static void toggle(String filterId) {
		// Tool bar items are registered under the filter ids declared above.
		ActionContributionItem item = (ActionContributionItem) Workbench.page().getActiveEditor().getEditorSite()
				.getActionBars().getToolBarManager().find(filterId);
		assertNotNull(item, filterId);
		item.getAction().run();
	}

	private static void waitForChanges(TextMergeViewer viewer, int count) {
		Workbench.waitFor(() -> changes(viewer) == count);
	}

	private static int changes(TextMergeViewer viewer) {
		try {
			// The merger sits in a private field of an internal class, so it is read reflectively.
			// A missing field surfaces as an IllegalStateException.
			Field merger = TextMergeViewer.class.getDeclaredField("fMerger"); //$NON-NLS-1$
			merger.setAccessible(true);
			return ((DocumentMerger) merger.get(viewer)).changesCount();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static StyledText side(TextMergeViewer viewer, String contents) {
		List<StyledText> texts = new ArrayList<>();
		collect(viewer.getControl(), texts);
		// get() throws when no side holds exactly these contents.
		return texts.stream().filter(t -> t.getText().equals(contents)).findFirst().get();
	}

	private static void collect(Control control, List<StyledText> texts) {
		if (control instanceof StyledText) {
			texts.add((StyledText) control);
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, texts);
			}
		}
	}

	private static List<String> names(CommonDiffViewer viewer) {
		List<String> names = new ArrayList<>();
		for (TreeItem item : viewer.getTree().getItems()) {
			names.add(item.getText());
		}
		return names;
	}
}
