/*
 * Exercises the example editor's reconciling end to end. This covers copybook mappings in the
 * shared IncludedFileEditManager, resolved through a test IPathAdapter, and parses that take
 * copybooks in and run again when one is saved or found. It also covers message groups on the
 * reconciling strategy's MessageHandler, folding and highlight ranges, task markers, occurrence
 * annotations, and quick fixes opened by a ruler click. Sources are built with lines(), which puts
 * a six-digit sequence number before each line. Reconciling finishes after edits return, so nearly
 * every check polls with await or Workbench.waitFor over helpers that read annotations, markers or
 * folds into sorted maps and lists.
 */
package com.ibm.systemz.common.jface.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.quickassist.IQuickAssistAssistant;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewerExtension3;
import org.eclipse.jface.text.source.IVerticalRulerColumn;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.text.source.TextInvocationContext;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.systemz.common.jface.editor.includedfile.IPathAdapter;
import com.ibm.systemz.common.jface.editor.includedfile.IncludedFileEditException;
import com.ibm.systemz.common.jface.editor.includedfile.IncludedFileEditManager;
import com.ibm.systemz.common.jface.editor.parse.MessageHandler;
import com.ibm.systemz.common.jface.editor.parse.ReconcilingStrategy;
import com.ibm.systemz.common.jface.example.ExlEditor;
import com.ibm.systemz.common.jface.example.ExlEditorSupport;
import com.ibm.systemz.common.jface.example.ExlMessageHandler;
import com.ibm.systemz.common.jface.example.ExlPreferenceInitializer;

/**
 * Included-file mappings, reconcile with copybook refresh, folding/highlight/markers/occurrences and
 * quick fixes, through the example editor.
 */
public class ReconcileTest {

	/**
	 * A single manager shared by all tests: a mapping added in one test stays there for the next
	 * unless it is removed.
	 */
	private static final IncludedFileEditManager MAPPINGS = IncludedFileEditManager.getInstance();

	/** Maps /host/x to the workspace file /p/x, as a remote system's adapter would; the remote object is a string. */
	private static final IPathAdapter ADAPTER = new IPathAdapter() {
		public Object getRemoteEditObject(IPath path) {
			// The remote edit object is the path prefixed with remote:, and
			// mappingsResolveThroughThePathAdapter compares against exactly that string.
			return "remote:" + path; //$NON-NLS-1$
		}

		public IFile adapt(IPath path) {
			// Rewrites a path whose first segment is host into the project p and leaves any other
			// path as given. For example, /host/ctxa.exlcpy becomes /p/ctxa.exlcpy.
			IPath local = "host".equals(path.segment(0)) ? new Path("/p").append(path.removeFirstSegments(1)) : path; //$NON-NLS-1$ //$NON-NLS-2$
			// getFile needs a project and a name, so a path of fewer than two segments gives null.
			// A file that does not exist also gives null.
			IFile file = local.segmentCount() < 2 ? null : ResourcesPlugin.getWorkspace().getRoot().getFile(local);
			return file != null && file.exists() ? file : null;
		}
	};

	@AfterEach
	public void close() {
		// Runs after every test so that editors from one test do not stay open into the next.
		Workbench.closeEditors();
	}

	/** EXL lines numbered from 000100, each statement given as its code (from column 8). */
	private static String lines(String... code) {
		// Each line is built from its sequence number (i+1)*100, zero-padded to six digits, then a
		// space unless the code starts with *, then the code and a newline. Comment lines thus
		// have * in column 7 and code starts in column 8. For example, the code "    STOP RUN." as
		// the fifth line becomes 000500 followed by a space and the code.
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < code.length; i++) {
			text.append(String.format("%06d", (i + 1) * 100)).append(code[i].startsWith("*") ? "" : " ").append(code[i]).append('\n'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		return text.toString();
	}

	private static void registerAsACallerDoes() {
		// Each mapping test calls this first so that it does not depend on another test having
		// registered the content type and adapter.
		MAPPINGS.registerContentType("com.ibm.systemz.common.jface.example.exlSource"); //$NON-NLS-1$
		MAPPINGS.registerPathAdapter(ADAPTER);
	}

	@Test
	public void mappedCopybooksAreParsedInTheirProgram() throws Exception {
		registerAsACallerDoes();
		IFile program = Workbench.file("ctx.exl", lines("PROCEDURE DIVISION.", "MAIN.", "    COPY CTXA.", "    COPY CTXB.", "    STOP RUN.")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		IFile a = Workbench.file("ctxa.exlcpy", lines("    MOVE TOTAL TO SUM.", "    DISPLAY TOTAL.")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IFile b = Workbench.file("ctxb.exlcpy", lines("    DISPLAY SUM.")); //$NON-NLS-1$ //$NON-NLS-2$
		IPath hostA = new Path("/host/ctxa.exlcpy"); //$NON-NLS-1$
		// Adds a permanent mapping for a by its host path, resolved through the adapter to
		// /p/ctxa.exlcpy, and a temporary mapping for b by its workspace path.
		MAPPINGS.addFragmentMapping(hostA, program.getFullPath());
		MAPPINGS.addTemporaryFragmentMapping(b.getFullPath(), program.getFullPath());
		try {
			ExlEditor editorA = Workbench.open(a);
			// The copybook's editor names the mapped program as the program it parses.
			assertEquals(program.getFullPath().toString(), editorA.getProgram().getName());
			// occurrences in the copybook come from its section of the program's parse
			String textA = editorA.getViewer().getDocument().get();
			// the caret is moved again each second: a move while a reconcile still runs marks nothing
			int total = textA.indexOf("TOTAL"); //$NON-NLS-1$
			// Time of the last caret move. It is held in a one-element array so the lambda can
			// update it.
			long[] moved = { 0 };
			await(List.of(total, textA.lastIndexOf("TOTAL")), () -> { //$NON-NLS-1$
				if (System.currentTimeMillis() - moved[0] > 1000) {
					moved[0] = System.currentTimeMillis();
					// Alternates the caret between offsets total+1 and total+2 inside TOTAL as the
					// second count flips between even and odd. Each move is a real selection
					// change that starts a new occurrences search.
					editorA.getViewer().setSelectedRange(total + 1 + (int) (moved[0] / 1000 % 2), 0);
				}
				return offsets(annotations(editorA, "org.eclipse.jdt.ui.occurrences")); //$NON-NLS-1$
			});

			ExlEditor editorB = Workbench.open(b);
			assertEquals(program.getFullPath().toString(), editorB.getProgram().getName());
			// Opening b used up its temporary mapping, so a lookup that allows temporary mappings
			// now finds nothing.
			assertNull(MAPPINGS.getCompleteProgramFile(b.getFullPath(), true), "a temporary mapping is used once"); //$NON-NLS-1$

			IPath notes = new Path("/p/notes.xyz"); //$NON-NLS-1$
			try {
				// No caller registered a content type for .xyz, so the mapping is refused with an
				// exception whose message names the path, and no mapping is stored.
				MAPPINGS.addFragmentMapping(notes, program.getFullPath());
				fail("a type no caller registered"); //$NON-NLS-1$
			} catch (IncludedFileEditException e) {
				assertTrue(e.getMessage().contains(notes.toString()), e.getMessage());
			}
			assertNull(MAPPINGS.getCompleteProgramFilePath(notes));
		} finally {
			// Removes the permanent host mapping whether or not the test passed, so it does not
			// stay in the shared manager.
			MAPPINGS.removeFragmentMapping(hostA);
		}
	}

	@Test
	public void mappingsResolveThroughThePathAdapter() throws Exception {
		registerAsACallerDoes();
		IFile program = Workbench.file("map.exl", Workbench.PROGRAM); //$NON-NLS-1$
		IPath copybook = Workbench.file("map.exlcpy", lines("    STOP RUN.")).getFullPath(); //$NON-NLS-1$ //$NON-NLS-2$
		IPath host = new Path("/host/map.exlcpy"); //$NON-NLS-1$

		// An absolute mapping by host path is found from the copybook's workspace path, but only
		// through getAbsoluteProgramFilePath.
		MAPPINGS.addAbsoluteFragmentMapping(host, program.getFullPath());
		assertEquals(program.getFullPath(), MAPPINGS.getAbsoluteProgramFilePath(copybook));
		assertNull(MAPPINGS.getCompleteProgramFile(copybook), "an absolute mapping is no complete program mapping"); //$NON-NLS-1$
		// Removing by host path leaves no absolute mapping under either the host path or the
		// workspace path it adapts to.
		MAPPINGS.removeAbsoluteFragmentMapping(host);
		assertNull(MAPPINGS.getAbsoluteProgramFilePath(copybook));
		assertNull(MAPPINGS.getAbsoluteProgramFilePath(host));

		// A complete-program mapping added by host path resolves to the program file when it is
		// looked up by the copybook's workspace path.
		MAPPINGS.addFragmentMapping(host, program.getFullPath());
		assertEquals(program, MAPPINGS.getCompleteProgramFile(copybook));
		assertEquals("remote:" + program.getFullPath(), MAPPINGS.getRemoteEditObject(host)); //$NON-NLS-1$
		MAPPINGS.removeFragmentMapping(host);
		assertNull(MAPPINGS.getCompleteProgramFilePath(copybook), "removed by the host path and the adapted file's"); //$NON-NLS-1$

		// The temporary mapping is consulted only when getCompleteProgramFile is given true. It is
		// left in place at the end of this test.
		MAPPINGS.addTemporaryFragmentMapping(copybook, program.getFullPath());
		assertNull(MAPPINGS.getCompleteProgramFile(copybook), "temporary mappings only when asked for"); //$NON-NLS-1$
		assertEquals(program, MAPPINGS.getCompleteProgramFile(copybook, true));
	}

	@Test
	public void savedCopybookRequeuesItsProgram() throws Exception {
		// Neither copybook line ends in a period, so each COPY statement in the program carries an
		// error.
		IFile a = Workbench.file("incla.exlcpy", lines("    MOVE A TO B")); //$NON-NLS-1$ //$NON-NLS-2$
		IFile b = Workbench.file("inclb.exlcpy", lines("    MOVE C TO D")); //$NON-NLS-1$ //$NON-NLS-2$
		ExlEditor program = Workbench.open(Workbench.file("incl.exl", //$NON-NLS-1$
				lines("PROCEDURE DIVISION.", "MAIN.", "    COPY INCLA.", "    COPY INCLB.", "    STOP RUN."))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		String text = program.getViewer().getDocument().get();
		List<Integer> both = List.of(text.indexOf("COPY INCLA"), text.indexOf("COPY INCLB")); //$NON-NLS-1$ //$NON-NLS-2$
		// The errors are reported at the two COPY statements in the program, one for each faulty
		// copybook.
		await(both, () -> offsets(errors(program)));

		ExlEditor copybook = Workbench.open(a);
		IDocument document = copybook.getViewer().getDocument();
		// indexOf finds the space before TO in " TO B", and 5 characters on is just past B, where
		// the period goes. Saving and closing the copybook must make the program parse again with
		// only INCLB's error left.
		document.replace(document.get().indexOf(" TO B") + 5, 0, "."); //$NON-NLS-1$ //$NON-NLS-2$
		copybook.doSave(null);
		Workbench.page().closeEditor(copybook, false);
		await(List.of(both.get(1)), () -> offsets(errors(program)));

		// a copybook closed unchanged is read again, its problem stays
		AtomicInteger parses = countParses(program);
		// Opening and closing b unchanged must make the program parse again. Waiting for that
		// parse before comparing shows the remaining error comes from a fresh parse and not the
		// earlier one.
		Workbench.page().closeEditor(Workbench.open(b), false);
		Workbench.waitFor(() -> parses.get() > 0);
		assertEquals(List.of(both.get(1)), offsets(errors(program)));
	}

	@Test
	public void messageGroupsAreClearedApart() throws Exception {
		ExlEditor editor = Workbench.open(Workbench.file("groups.exl", Workbench.PROGRAM)); //$NON-NLS-1$
		IDocument document = editor.getViewer().getDocument();
		int display = document.get().indexOf("DISPLAY"), stop = document.get().indexOf("STOP"); //$NON-NLS-1$ //$NON-NLS-2$
		// Waits for the first reconcile to finish before the handler is driven by hand.
		Workbench.waitFor(() -> strategy(editor).isInitialReconciliationComplete());
		// The handler sits in a private field of the strategy, so it is read by reflection; a
		// rename of messageHandler breaks this test.
		Field field = ReconcilingStrategy.class.getDeclaredField("messageHandler"); //$NON-NLS-1$
		field.setAccessible(true);
		MessageHandler handler = (MessageHandler) field.get(strategy(editor));

		// Messages between startMessageGroup and endMessageGroup belong to the compiler group.
		// Each one shows as an error annotation at the offset given as the first value of its int
		// array.
		handler.startMessageGroup("compiler"); //$NON-NLS-1$
		handler.handleMessage(0, new int[] { display, 7, 6, 8, 6, 14 }, null, null, new String[] { "first" }, null); //$NON-NLS-1$
		handler.handleMessage(0, new int[] { stop, 4, 7, 8, 7, 11 }, null, null, new String[] { "second" }, null); //$NON-NLS-1$
		handler.endMessageGroup();
		assertEquals(Map.of(display, "first", stop, "second"), errors(editor)); //$NON-NLS-1$ //$NON-NLS-2$

		// a parse replaces its own group only (the handler is used from the reconciler's thread: wait for it to end)
		AtomicInteger parses = countParses(editor);
		// Replacing the period after STOP RUN with a space adds the parse's own error, and both
		// compiler messages must survive it, giving three errors.
		document.replace(document.get().indexOf("RUN.") + 3, 1, " "); //$NON-NLS-1$ //$NON-NLS-2$
		Workbench.waitFor(() -> parses.get() > 0 && errors(editor).size() == 3);
		// a range clears the group's messages in it only
		handler.startMessageGroup("compiler"); //$NON-NLS-1$
		// Clearing the compiler group over the range that starts at DISPLAY removes first only.
		// The compiler message second and the parse's own error stay, leaving two.
		handler.clearMessages(display, 7, false, false, "compiler"); //$NON-NLS-1$
		handler.endMessageGroup();
		assertFalse(errors(editor).containsValue("first")); //$NON-NLS-1$
		assertEquals("second", errors(editor).get(stop)); //$NON-NLS-1$
		assertEquals(2, errors(editor).size());
		// The form with no arguments clears the rest of the messages, second among them.
		handler.clearMessages();
		assertFalse(errors(editor).containsValue("second")); //$NON-NLS-1$

		// past the maximum, the first problems in text order are kept
		ExlMessageHandler limited = new ExlMessageHandler(editor) {
			@Override
			public int getMaximumNumberOfProblemsSupported() {
				return 2;
			}
		};
		limited.startMessageGroup("compiler"); //$NON-NLS-1$
		// The messages arrive out of text order: stop, then display, then 0. With a limit of 2,
		// the kept ones are the two lowest offsets, 0 and display, and stop is dropped.
		for (int offset : new int[] { stop, display, 0 }) {
			limited.handleMessage(0, new int[] { offset, 3, 0, 0, 0, 0 }, null, null, new String[] { "at " + offset }); //$NON-NLS-1$
		}
		limited.endMessageGroup();
		Map<Integer, String> kept = errors(editor);
		// Only this handler's messages start with "at", so the parse's own errors are filtered out
		// before comparing.
		kept.values().removeIf(text -> !text.startsWith("at ")); //$NON-NLS-1$
		assertEquals(List.of(0, display), offsets(kept));
		// Removes this handler's messages so they do not stay as annotations in the model.
		limited.clearMessages();
	}

	@Test
	public void foldsAndHighlightsDivisionsAndParagraphs() throws Exception {
		ExlEditor editor = Workbench.open(Workbench.file("fold.exl", lines("IDENTIFICATION DIVISION.", "PROGRAM-ID. FOLD.", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"PROCEDURE DIVISION.", "FIRST-PARA.", "    DISPLAY 'ONE'.", "    PERFORM SECOND-PARA.", "SECOND-PARA.", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"    DISPLAY 'TWO'.", "    STOP RUN."))); //$NON-NLS-1$ //$NON-NLS-2$
		IDocument document = editor.getViewer().getDocument();
		ProjectionAnnotationModel folds = (ProjectionAnnotationModel) editor.getAdapter(ProjectionAnnotationModel.class);
		// folding regions of both divisions and both paragraphs, as whole lines
		List<String> expected = List.of("0-1", "2-8", "3-5", "6-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The expected folds as 0-based first-last lines are IDENTIFICATION DIVISION 0-1,
		// PROCEDURE DIVISION 2-8, FIRST-PARA 3-5 and SECOND-PARA 6-8. lineRanges sorts them as
		// strings, which gives this same order.
		await(expected, () -> lineRanges(document, folds));

		int one = document.get().indexOf("'ONE'"), two = document.get().indexOf("'TWO'"); //$NON-NLS-1$ //$NON-NLS-2$
		editor.getViewer().setSelectedRange(one, 0);
		// With the caret in FIRST-PARA, the highlight range covers that paragraph's lines. Moving
		// the caret into SECOND-PARA moves the range there.
		await("3-5", () -> region(document, editor.getHighlightRange())); //$NON-NLS-1$
		editor.getViewer().setSelectedRange(two, 0);
		await("6-8", () -> region(document, editor.getHighlightRange())); //$NON-NLS-1$

		IAction showOnly = editor.getAction(ExlEditorSupport.SHOW_SELECTED_ONLY);
		// The action toggles. The first run narrows the visible region to the highlight range and
		// checks the action; the second run shows the whole document again.
		showOnly.run();
		assertTrue(editor.showsHighlightRangeOnly() && showOnly.isChecked());
		assertEquals("6-8", region(document, editor.getViewer().getVisibleRegion())); //$NON-NLS-1$
		showOnly.run();
		assertFalse(editor.showsHighlightRangeOnly());
		assertEquals(document.getLength(), editor.getViewer().getVisibleRegion().getLength());

		// past the last region there is no highlight range
		editor.getViewer().setSelectedRange(document.getLength(), 0);
		// At the document end the caret lies past every region, so the highlight range becomes
		// null.
		Workbench.waitFor(() -> editor.getHighlightRange() == null);
	}

	@Test
	public void taskMarkersFollowTheTagsAndOccurrencesTheCaret() throws Exception {
		IFile file = Workbench.file("tasks.exl", lines("IDENTIFICATION DIVISION.", "*TODO CHECK THE TOTAL", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"*fixme count the items", "PROCEDURE DIVISION.", "MAIN.", "    MOVE COUNT TO TOTAL.", "    DISPLAY total.", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"    STOP RUN.")); //$NON-NLS-1$
		ExlEditor editor = Workbench.open(file);
		await(Map.of(2, "TODO CHECK THE TOTAL/1", 3, "fixme count the items/2"), () -> tasks(file)); //$NON-NLS-1$ //$NON-NLS-2$

		String text = editor.getViewer().getDocument().get();
		// The caret inside TOTAL marks both TOTAL and total as occurrences, so the match ignores
		// case. With the caret on MOVE, no occurrences are shown.
		editor.getViewer().setSelectedRange(text.indexOf("TOTAL.") + 2, 0); //$NON-NLS-1$
		await(List.of(text.indexOf("TOTAL."), text.indexOf("total.")), //$NON-NLS-1$ //$NON-NLS-2$
				() -> offsets(annotations(editor, "org.eclipse.jdt.ui.occurrences"))); //$NON-NLS-1$
		editor.getViewer().setSelectedRange(text.indexOf("MOVE"), 0); //$NON-NLS-1$
		Workbench.waitFor(() -> annotations(editor, "org.eclipse.jdt.ui.occurrences").isEmpty()); //$NON-NLS-1$

		// the tags of the preference, matched in case, on the problem markers that follow a save
		ExlPreferenceInitializer.getPreferenceStore().setValue(ExlPreferenceInitializer.TASK_TAGS, "TODO,2,FIXME,0"); //$NON-NLS-1$
		ExlPreferenceInitializer.getPreferenceStore().setValue(ExlPreferenceInitializer.TASK_TAGS_CASE_SENSITIVE, true);
		try {
			IDocument document = editor.getViewer().getDocument();
			document.replace(6, 1, "*TODO "); //$NON-NLS-1$
			editor.doSave(null);
			IMarker problem = file.createMarker(IMarker.PROBLEM);
			problem.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
			await(Map.of(1, "TODO IDENTIFICATION DIVISION./2", 2, "TODO CHECK THE TOTAL/2"), () -> tasks(file)); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			// Restores the default tag preferences whether or not the test passed, so later tests
			// see the original tags.
			ExlPreferenceInitializer.getPreferenceStore().setToDefault(ExlPreferenceInitializer.TASK_TAGS);
			ExlPreferenceInitializer.getPreferenceStore().setToDefault(ExlPreferenceInitializer.TASK_TAGS_CASE_SENSITIVE);
		}
	}

	@Test
	public void rulerClickOpensQuickFixThatAddsThePeriod() throws Exception {
		// Each statement is padded to 65 characters and followed by an 8-character tag. After the
		// 7-character number-and-space prefix, the tag falls in columns 73-80. Neither statement
		// ends in a period, so both lines get errors.
		ExlEditor editor = Workbench.open(Workbench.file("fix.exl", lines("PROCEDURE DIVISION.", "MAIN.", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				String.format("%-65s%s", "    DISPLAY 'ONE'", "FIX00003"), String.format("%-65s%s", "    STOP RUN", "FIX00004")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		IDocument document = editor.getViewer().getDocument();
		int one = document.get().indexOf("'ONE'"), run = document.get().indexOf("RUN"); //$NON-NLS-1$ //$NON-NLS-2$
		await(List.of(one, run), () -> offsets(errors(editor)));
		IQuickAssistAssistant assistant = ((ISourceViewerExtension3) editor.getViewer()).getQuickAssistAssistant();
		AtomicInteger sessions = new AtomicInteger();
		// Counts quick-assist sessions so the test can tell whether a ruler click opened one.
		assistant.addCompletionListener(new ICompletionListener() {
			public void assistSessionStarted(ContentAssistEvent event) {
				sessions.incrementAndGet();
			}

			public void assistSessionEnded(ContentAssistEvent event) {
			}

			public void selectionChanged(ICompletionProposal proposal, boolean smartToggle) {
			}
		});

		// a click on a line without a problem selects nothing
		editor.getViewer().setSelectedRange(0, 0);
		clickRuler(editor, 1);
		Workbench.idle(1000);
		assertEquals(0, ((ITextSelection) editor.getSelectionProvider().getSelection()).getOffset());
		assertEquals(0, sessions.get());

		clickRuler(editor, 3);
		await(1, () -> sessions.get());
		ITextSelection selection = (ITextSelection) editor.getSelectionProvider().getSelection();
		assertEquals(run, selection.getOffset());
		assertEquals(3, selection.getLength());

		ICompletionProposal[] proposals = assistant.getQuickAssistProcessor()
				.computeQuickAssistProposals(new TextInvocationContext(editor.getViewer(), run, -1));
		// The problem offers two proposals, and the first adds the period in place.
		assertEquals(2, proposals.length);
		proposals[0].apply(document);
		String line = document.get(document.getLineOffset(3), document.getLineLength(3) - 1);
		// the sequence number stays in columns 73-80
		assertTrue(line.startsWith("000400     STOP RUN. ") && line.indexOf("FIX00004") == 72 && line.length() == 80, line); //$NON-NLS-1$ //$NON-NLS-2$
		// After the first fix only the DISPLAY error remains. Its second proposal then puts the
		// period on a new line.
		await(List.of(one), () -> offsets(errors(editor)));
		// on a new line the period stands in the code area, and the problem goes
		proposals(editor, one)[1].apply(document);
		await(List.of(), () -> offsets(errors(editor)));
	}

	@Test
	public void missingCopybookFixesRequeueAndReconcile() throws Exception {
		// Deletes copybooks left over from earlier runs so that both COPY statements start out
		// missing.
		for (String name : new String[] { "missa.exlcpy", "missb.exlcpy" }) { //$NON-NLS-1$ //$NON-NLS-2$
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path("/p/" + name)); //$NON-NLS-1$
			if (file.exists()) {
				file.delete(true, null);
			}
		}
		ExlEditor editor = Workbench.open(Workbench.file("miss.exl", //$NON-NLS-1$
				lines("PROCEDURE DIVISION.", "MAIN.", "    COPY MISSA.", "    COPY MISSB.", "    STOP RUN."))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		String text = editor.getViewer().getDocument().get();
		int a = text.indexOf("COPY MISSA"), b = text.indexOf("COPY MISSB"); //$NON-NLS-1$ //$NON-NLS-2$
		await(List.of(a, b), () -> offsets(errors(editor)));
		// The error at COPY MISSA must start with Copybook not found.
		assertTrue(errors(editor).get(a).startsWith("Copybook not found")); //$NON-NLS-1$
		AtomicInteger parses = countParses(editor);

		// With MISSA created, applying the first proposal must make the program parse again with
		// only MISSB still missing.
		Workbench.file("missa.exlcpy", lines("    STOP RUN.")); //$NON-NLS-1$ //$NON-NLS-2$
		ICompletionProposal[] proposals = proposals(editor, a);
		assertEquals(2, proposals.length);
		proposals[0].apply(editor.getViewer().getDocument());
		await(List.of(b), () -> offsets(errors(editor)));

		// still missing: looked for again, still a problem
		parses.set(0);
		// The second proposal makes the program parse again even though MISSB is still absent, and
		// after that parse b's error is still there.
		proposals(editor, b)[1].apply(editor.getViewer().getDocument());
		Workbench.waitFor(() -> parses.get() > 0);
		assertEquals(List.of(b), offsets(errors(editor)));

		// Once MISSB exists, the same proposal leads to a parse that clears the last error.
		Workbench.file("missb.exlcpy", lines("    STOP RUN.")); //$NON-NLS-1$ //$NON-NLS-2$
		proposals(editor, b)[1].apply(editor.getViewer().getDocument());
		Workbench.waitFor(() -> errors(editor).isEmpty());
	}

	// helpers

	/** Runs the event loop until the value is the expected one; fails showing the last value after 20 seconds. */
	private static void await(Object expected, Supplier<?> actual) {
		try {
			// Polls through Workbench.waitFor. On failure, assertEquals reports the expected value
			// against the current one; if the two happen to match by then, the original failure is
			// rethrown.
			Workbench.waitFor(() -> expected.equals(actual.get()));
		} catch (AssertionError e) {
			assertEquals(expected, actual.get());
			throw e;
		}
	}

	private static List<Integer> offsets(Map<Integer, String> annotations) {
		// Every caller passes a TreeMap from annotations or errors, so the list comes out in
		// ascending offset order.
		return new ArrayList<Integer>(annotations.keySet());
	}

	private static ICompletionProposal[] proposals(ExlEditor editor, int offset) {
		return ((ISourceViewerExtension3) editor.getViewer()).getQuickAssistAssistant().getQuickAssistProcessor()
				.computeQuickAssistProposals(new TextInvocationContext(editor.getViewer(), offset, -1));
	}

	/** Clicks the annotation ruler column at the line as a user does. */
	private static void clickRuler(ExlEditor editor, int line) {
		CompositeRuler ruler = (CompositeRuler) editor.getAdapter(IVerticalRulerInfo.class);
		// The first decorator of the composite ruler is taken as the column to click.
		Control column = ((IVerticalRulerColumn) ruler.getDecoratorIterator().next()).getControl();
		Event event = new Event();
		event.button = 1;
		event.x = 2;
		// The event lands two pixels below the top of the line so that it hits that line. A
		// MouseDown and a MouseUp with button 1 make a complete click.
		event.y = editor.getViewer().getTextWidget().getLinePixel(line) + 2;
		column.notifyListeners(SWT.MouseDown, event);
		event.type = SWT.MouseUp;
		column.notifyListeners(SWT.MouseUp, event);
	}

	private static ReconcilingStrategy strategy(ExlEditor editor) {
		// The strategy the reconciler uses for the default content type.
		return (ReconcilingStrategy) ((IReconciler) editor.getAdapter(IReconciler.class)).getReconcilingStrategy(IDocument.DEFAULT_CONTENT_TYPE);
	}

	private static AtomicInteger countParses(ExlEditor editor) {
		AtomicInteger parses = new AtomicInteger();
		strategy(editor).addReconcilerEventListener(event -> {
			// Each reconciler event with code 5 increments the counter. The tests wait for it to
			// rise after an edit or reset it to zero.
			if (event == 5) {
				parses.incrementAndGet();
			}
		});
		return parses;
	}

	/** @return the offsets and texts of the annotations of the type, in text order */
	private static Map<Integer, String> annotations(ExlEditor editor, String type) {
		IAnnotationModel model = editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
		Map<Integer, String> found = new TreeMap<Integer, String>();
		for (Iterator<Annotation> it = model.getAnnotationIterator(); it.hasNext();) {
			Annotation annotation = it.next();
			// Annotations without a position are skipped. The TreeMap keeps offsets in text order,
			// and a later annotation at the same offset replaces an earlier one.
			Position position = model.getPosition(annotation);
			if (annotation.getType().equals(type) && position != null) {
				found.put(position.getOffset(), annotation.getText());
			}
		}
		return found;
	}

	private static Map<Integer, String> errors(ExlEditor editor) {
		return annotations(editor, "org.eclipse.ui.workbench.texteditor.error"); //$NON-NLS-1$
	}

	/** @return the task markers of the file: line to message/priority */
	private static Map<Integer, String> tasks(IFile file) {
		Map<Integer, String> tasks = new TreeMap<Integer, String>();
		try {
			// Takes only task markers on this file itself, without subtypes. A missing line,
			// message or priority becomes -1, an empty string or -1.
			for (IMarker marker : file.findMarkers(IMarker.TASK, false, IResource.DEPTH_ZERO)) {
				tasks.put(marker.getAttribute(IMarker.LINE_NUMBER, -1),
						marker.getAttribute(IMarker.MESSAGE, "") + "/" + marker.getAttribute(IMarker.PRIORITY, -1)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (Exception e) {
			// the markers change under the search: none this time
		}
		return tasks;
	}

	/** @return the 0-based first and last lines of the projection annotations, sorted */
	private static List<String> lineRanges(IDocument document, ProjectionAnnotationModel model) {
		List<String> ranges = new ArrayList<String>();
		for (Iterator<Annotation> it = model.getAnnotationIterator(); it.hasNext();) {
			Position p = model.getPosition(it.next());
			ranges.add(region(document, new Region(p.getOffset(), p.getLength())));
		}
		// A null comparator sorts the strings in natural order.
		ranges.sort(null);
		return ranges;
	}

	/** @return "first-last" 0-based lines of the region, where an end at a line start counts to the line before */
	private static String region(IDocument document, IRegion region) {
		try {
			if (region == null) {
				return "none"; //$NON-NLS-1$
			}
			// A null region gives "none", and any exception gives its text, so await failures show
			// what went wrong.
			int end = region.getOffset() + region.getLength();
			return document.getLineOfOffset(region.getOffset()) + "-" //$NON-NLS-1$
					+ (document.getLineOfOffset(end) - (end > 0 && document.getLineOffset(document.getLineOfOffset(end)) == end ? 1 : 0));
		} catch (Exception e) {
			return e.toString();
		}
	}
}
