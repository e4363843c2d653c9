/*
 * JUnit tests that drive the example EXL editor inside a running workbench and check, through
 * assertions, the preprocessor actions and runs, declaration jumps, copybook opening and help,
 * hyperlink detection, keyword capitalization, expanded source, retargetable and quick-menu
 * actions, preference toggles and dialogs, the context menu and autosave backups. Several tests
 * share static state: the ANSWERS queue, which answer() fills and a display timer drains to answer
 * modal dialogs, and the static config, CONFIGURED list and lastRun record that preprocessor runs
 * leave behind. reset() puts all of this back after each test. The private helpers at the end
 * build regions, find nodes, apply capitalization edits and press dialog buttons.
 */
package com.ibm.systemz.common.jface.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Vector;
import java.util.function.Function;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.etools.common.navigator.core.CommonNavigatorPlugin;
import com.ibm.systemz.common.editor.actions.CustomOpenWithMenu;
import com.ibm.systemz.common.editor.cache.CharsetEncoding;
import com.ibm.systemz.common.editor.parse.PreprocessorIntegrationUtils;
import com.ibm.systemz.common.editor.parse.SectionedPrsStream;
import com.ibm.systemz.common.jface.Messages;
import com.ibm.systemz.common.jface.editor.CommonContributionManagerOverrides;
import com.ibm.systemz.common.jface.editor.CommonEditorUtilities;
import com.ibm.systemz.common.jface.editor.CommonSourceEditor;
import com.ibm.systemz.common.jface.editor.actions.AbstractShowExpandedSourceAction;
import com.ibm.systemz.common.jface.editor.actions.CommonActionGroup;
import com.ibm.systemz.common.jface.editor.actions.CommonBooleanPreferenceToggleAction;
import com.ibm.systemz.common.jface.editor.actions.CommonOpenPreferencesAction;
import com.ibm.systemz.common.jface.editor.actions.ConfigureAnnotationPreferencesAction;
import com.ibm.systemz.common.jface.editor.actions.PreprocessorRunAndSyncAction;
import com.ibm.systemz.common.jface.editor.formatter.AbstractCapitalizationFormatter;
import com.ibm.systemz.common.jface.editor.parse.ReconcilingStrategy;
import com.ibm.systemz.common.jface.editor.util.HyperlinkUtil;
import com.ibm.systemz.common.jface.editor.util.SourceViewerUtil;
import com.ibm.systemz.common.jface.example.ExlEditor;
import com.ibm.systemz.common.jface.example.ExlEditorSupport;
import com.ibm.systemz.common.jface.example.ExlKinds;
import com.ibm.systemz.common.jface.example.ExlNode;
import com.ibm.systemz.common.jface.example.ExlPreferenceInitializer;
import com.ibm.systemz.common.jface.preferences.IPreferenceConstants;

import lpg.runtime.IToken;

/**
 * Preprocessor actions and runs on save and open, jump to declaration, copybooks and help,
 * hyperlink regions and capitalization, expanded source, and the editor's action plumbing.
 */
public class ActionAndNavigationTest {

	/**
	 * Descriptor id used by jumpToDeclaration and EditorOpener; the copybook test expects it in
	 * the record of the opened editor even when an unknown id was asked for.
	 */
	private static final String EXL_EDITOR = "com.ibm.systemz.common.jface.example.ExlEditor"; //$NON-NLS-1$

	/**
	 * Pending dialog answers in first-in, first-out order, filled by answer() and polled by its
	 * timer; reset() clears it so an answer whose dialog never opened cannot answer a later test's
	 * dialog.
	 */
	private static final Deque<Function<Shell, String>> ANSWERS = new ArrayDeque<Function<Shell, String>>();

	/**
	 * Runs after every test, so static flags and records that one test sets never leak into the
	 * next.
	 */
	@AfterEach
	public void reset() {
		Workbench.closeEditors();
		ANSWERS.clear();
		// Both flags go back to false so that later saves and opens in other tests record no
		// preprocessor run.
		PreprocessingEditor.CONFIG.runPreprocessorsOnSave = false;
		PreprocessingEditor.CONFIG.runPreprocessorsOnOpen = false;
		PreprocessingEditor.CONFIGURED.clear();
		// Tests that expect no run rely on this null, because assertNull checks the very field a
		// run would set.
		PreprocessorIntegrationUtils.lastRun = null;
	}

	@Test
	public void preprocessorActionsReachTheIntegration() throws Exception {
		// The .exlpp files open in an editor with a preprocessor, as the lastRun checks show,
		// while the .exl file below offers none.
		IFile file = Workbench.file("run.exlpp", Workbench.PROGRAM); //$NON-NLS-1$
		for (int line : new int[] { 2, 6 }) {
			file.createMarker(PreprocessorIntegrationUtils.PREPROCESSOR_MARKER).setAttribute(IMarker.LINE_NUMBER, line);
		}
		file.createMarker(IMarker.BOOKMARK);
		ExlEditor editor = Workbench.open(file);
		// The controller is fetched before the actions run because lastRun is compared element by
		// element with it.
		Object controller = strategy(editor).getParseController(true);

		// lastRun holds {editor, parse controller, preprocessor, config} of the last integration
		// call; OTHER passes null in the preprocessor slot.
		editor.getAction(PreprocessingEditor.RUN).run();
		assertArrayEquals(new Object[] { editor, controller, PreprocessingEditor.PREPROCESSOR, PreprocessingEditor.CONFIG },
				PreprocessorIntegrationUtils.lastRun);
		editor.getAction(PreprocessingEditor.OTHER).run();
		assertArrayEquals(new Object[] { editor, controller, null, PreprocessingEditor.CONFIG }, PreprocessorIntegrationUtils.lastRun);
		editor.getAction(PreprocessingEditor.CONFIGURE).run();
		assertEquals(List.of(file), PreprocessingEditor.CONFIGURED);
		editor.getAction(PreprocessingEditor.CLEAR).run();
		assertEquals(0, file.findMarkers(PreprocessorIntegrationUtils.PREPROCESSOR_MARKER, true, IResource.DEPTH_ZERO).length);
		assertEquals(1, file.findMarkers(IMarker.BOOKMARK, true, IResource.DEPTH_ZERO).length);

		// the example's editor offers no preprocessor: the action stays disabled and runs nothing
		PreprocessorIntegrationUtils.lastRun = null;
		// Built here and given a .exl editor, so it has no preprocessor; it must stay disabled and
		// its run must leave lastRun null.
		PreprocessorRunAndSyncAction run = new PreprocessorRunAndSyncAction(ExlEditorSupport.BUNDLE, "PREPROC_RUN."); //$NON-NLS-1$
		run.setEditor(Workbench.open(Workbench.file("plain.exl", Workbench.PROGRAM))); //$NON-NLS-1$
		assertFalse(run.isEnabled());
		run.run();
		assertNull(PreprocessorIntegrationUtils.lastRun);
	}

	@Test
	public void preprocessorsRunOnSaveAndOnOpenAsConfigured() throws Exception {
		ExlEditor editor = Workbench.open(Workbench.file("save.exlpp", Workbench.PROGRAM)); //$NON-NLS-1$
		IDocument document = editor.getViewer().getDocument();
		// The offset is taken once; both replacements are 5 characters long, so it stays valid for
		// the second replace.
		int hello = document.get().indexOf("HELLO WORLD"); //$NON-NLS-1$
		document.replace(hello, 5, "HOWDY"); //$NON-NLS-1$
		// With runPreprocessorsOnSave still false, the save clears the dirty flag but records no
		// run.
		editor.doSave(new NullProgressMonitor());
		assertFalse(editor.isDirty());
		assertNull(PreprocessorIntegrationUtils.lastRun);

		PreprocessingEditor.CONFIG.runPreprocessorsOnSave = true;
		document.replace(hello, 5, "HELLO"); //$NON-NLS-1$
		editor.doSave(new NullProgressMonitor());
		assertFalse(editor.isDirty());
		assertArrayEquals(new Object[] { editor, strategy(editor).getParseController(true), PreprocessingEditor.PREPROCESSOR,
				PreprocessingEditor.CONFIG }, PreprocessorIntegrationUtils.lastRun);

		// on open, only a file never mapped to a preprocessor output file has its preprocessors run
		PreprocessingEditor.CONFIG.runPreprocessorsOnOpen = true;
		PreprocessorIntegrationUtils.lastRun = null;
		IFile mapped = Workbench.file("mapped.exlpp", Workbench.PROGRAM); //$NON-NLS-1$
		// Only this file has an output-file property, so only this open skips the run; new.exlpp,
		// which lacks it, records one with the editor in slot 0.
		mapped.setPersistentProperty(PreprocessorIntegrationUtils.PREPROCESSOR_OUTPUT_FILE, "/p/mapped.out"); //$NON-NLS-1$
		Workbench.open(mapped);
		assertNull(PreprocessorIntegrationUtils.lastRun);
		ExlEditor opened = Workbench.open(Workbench.file("new.exlpp", Workbench.PROGRAM)); //$NON-NLS-1$
		assertSame(opened, PreprocessorIntegrationUtils.lastRun[0]);
		assertSame(PreprocessingEditor.PREPROCESSOR, PreprocessorIntegrationUtils.lastRun[2]);
	}

	@Test
	public void jumpsToDeclarationsInEditorAndViewer() throws Exception {
		ExlEditor editor = Workbench.open(Workbench.file("jump.exl", Workbench.PROGRAM)); //$NON-NLS-1$
		ExlNode main = find(editor.getProgram(), "MAIN"); //$NON-NLS-1$
		ExlNode stop = find(editor.getProgram(), "STOP"); //$NON-NLS-1$
		// Jumping through the editor selects the declaration's whole range, from its left token's
		// start to its right token's inclusive end.
		SourceViewerUtil.jumpToDeclaration(stop, editor);
		assertSelection(stop, (ITextSelection) editor.getSelectionProvider().getSelection());

		// a projection viewer is left to the editor; a plain viewer selects the declaration itself
		SourceViewerUtil.jumpToDeclaration(main, editor.getViewer());
		// The selection is still the one made for STOP, which shows that the jump to MAIN through
		// the editor's own viewer changed nothing.
		assertSelection(stop, (ITextSelection) editor.getSelectionProvider().getSelection());
		Shell shell = new Shell(editor.getSite().getShell());
		try {
			SourceViewer viewer = new SourceViewer(shell, null, SWT.V_SCROLL);
			viewer.setDocument(new Document(Workbench.PROGRAM));
			SourceViewerUtil.jumpToDeclaration(main, viewer);
			Point selection = viewer.getTextWidget().getSelection();
			// StyledText gives the selection as (start, end exclusive), hence the +1 on LPG's
			// inclusive end offset.
			assertEquals(new Point(main.getLeftIToken().getStartOffset(), main.getRightIToken().getEndOffset() + 1), selection);
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void opensCopybookAtDeclarationAndShowsHelpPages() throws Exception {
		Workbench.file("DEFS.exlcpy", "000100     DISPLAY 'IN COPY'.\n000200     DISPLAY 'AGAIN'.\n"); //$NON-NLS-1$ //$NON-NLS-2$
		IFile program = Workbench.file("copy.exlpp", Workbench.PROGRAM.replace("000600", "000550     COPY DEFS.\n000600")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ExlEditor editor = Workbench.open(program);
		// The program's stream has one COPY, so its first section is the stream of DEFS.exlcpy.
		SectionedPrsStream<?> section = ((SectionedPrsStream<?>) editor.getProgram().getLeftIToken().getIPrsStream()).getSections()
				.values().iterator().next();
		// Nodes are built over token ranges of that section, 1 to 3 for the first statement and 4
		// to 6 for the second, so a jump to them must open the copybook.
		ExlNode first = new ExlNode(ExlNode.STATEMENT, "DISPLAY", section.getIToken(1), section.getIToken(3)); //$NON-NLS-1$
		ExlNode again = new ExlNode(ExlNode.STATEMENT, "DISPLAY", section.getIToken(4), section.getIToken(6)); //$NON-NLS-1$
		List<String> opened = new ArrayList<String>();
		// Records the copybook path, the name of the file passed in and the descriptor id, then
		// opens the path with that id; checked exceptions are wrapped because the override cannot
		// throw them.
		CommonEditorUtilities utilities = new CommonEditorUtilities() {
			@Override
			protected IEditorPart openCopybookFile(IPath copybookPath, IFile copybookFile, IEditorDescriptor descriptor) {
				opened.add(copybookPath + " " + copybookFile.getName() + " " + descriptor.getId()); //$NON-NLS-1$ //$NON-NLS-2$
				try {
					return IDE.openEditor(Workbench.page(), program.getWorkspace().getRoot().getFile(copybookPath), descriptor.getId());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
		// an editor id nothing registers: the file name's default editor opens the copybook
		utilities.jumpToDeclaration(again, "no.such.editor"); //$NON-NLS-1$
		// The copybook's editor is active after the jump, and its selection is the second
		// statement's range.
		ExlEditor copybook = (ExlEditor) Workbench.page().getActiveEditor();
		assertEquals("DEFS.exlcpy", ((IFileEditorInput) copybook.getEditorInput()).getFile().getName()); //$NON-NLS-1$
		assertSelection(again, (ITextSelection) copybook.getSelectionProvider().getSelection());
		utilities.jumpToDeclaration(first, EXL_EDITOR);
		assertSelection(first, (ITextSelection) copybook.getSelectionProvider().getSelection());
		// There is one record: the unknown id resolved to the example editor's descriptor, and the
		// second jump into the open copybook made no call to openCopybookFile; the file passed in
		// is the including program.
		assertEquals(List.of("/p/DEFS.exlcpy copy.exlpp " + EXL_EDITOR), opened); //$NON-NLS-1$

		// help: the editor support's page for a token is shown; no page, or no support, shows nothing
		int display = editor.getViewer().getDocument().get().indexOf("DISPLAY"); //$NON-NLS-1$
		// Only the first call shows a page, recorded as file/language/token@offset; the HELLO call
		// finds no page and the call without support shows nothing.
		PreprocessingEditor.HelpUI.SHOWN.clear();
		SourceViewerUtil.launchLanguageSensitiveHelp("DISPLAY", display, "EXL", strategy(editor), editor.getEditorSupport()); //$NON-NLS-1$ //$NON-NLS-2$
		SourceViewerUtil.launchLanguageSensitiveHelp("HELLO", 25, "EXL", strategy(editor), editor.getEditorSupport()); //$NON-NLS-1$ //$NON-NLS-2$
		SourceViewerUtil.launchLanguageSensitiveHelp("STOP", 0, "EXL", strategy(editor), null); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(List.of("copy.exlpp/EXL/DISPLAY@" + display), PreprocessingEditor.HelpUI.SHOWN); //$NON-NLS-1$
	}

	@Test
	public void detectsPathsAndMessageIdsInLinesOfSeveralItems() throws Exception {
		// Line one holds a bare path and a quoted one; the other lines are one message id and two
		// near misses; the empty last item ends the text with a newline.
		String text = String.join("\n", "000100* SEE /u/exl/copy.cpy AND '/u/exl/data-1.txt'", //$NON-NLS-1$ //$NON-NLS-2$
				"IGYSC2025W THE FIRST MESSAGE", "ABC12 NOT AN ID", "IGY-2025W NOT EITHER", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		ExlEditor editor = Workbench.open(Workbench.file("links.exl", text)); //$NON-NLS-1$
		// at() gives an empty region at a word's first occurrence, and detection widens it to the
		// whole path; the quotes of the second path stay outside the region.
		assertEquals(region(text, "/u/exl/copy.cpy"), HyperlinkUtil.detectUNIXPath(editor.getViewer(), at(text, "copy.cpy"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(region(text, "/u/exl/data-1.txt"), HyperlinkUtil.detectUNIXPath(editor.getViewer(), at(text, "data"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(HyperlinkUtil.detectUNIXPath(editor.getViewer(), at(text, "AND"))); //$NON-NLS-1$

		// An offset inside IGYSC2025W yields the whole id; a later word on the same line, ABC12
		// and IGY-2025W yield null.
		assertEquals(region(text, "IGYSC2025W"), HyperlinkUtil.detectMessageID(editor.getViewer(), at(text, "C2025"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(HyperlinkUtil.detectMessageID(editor.getViewer(), at(text, "FIRST"))); //$NON-NLS-1$
		assertNull(HyperlinkUtil.detectMessageID(editor.getViewer(), at(text, "ABC12"))); //$NON-NLS-1$
		assertNull(HyperlinkUtil.detectMessageID(editor.getViewer(), at(text, "IGY-"))); //$NON-NLS-1$
	}

	@Test
	public void capitalizesKeywordsPerOptionLeavingWhatTheEncodingCantHold() throws Exception {
		// The ÿ in the identifier has an uppercase form, U+0178, that ISO-8859-1 cannot encode.
		String text = "000100 procedure division.\n000200 m\u00ffname.\n000300     display 'hello'.\n"; //$NON-NLS-1$
		IFile file = Workbench.file("caps.exl", text); //$NON-NLS-1$
		file.setCharset("UTF-8", null); //$NON-NLS-1$
		ExlEditor editor = Workbench.open(file);
		IDocument document = editor.getViewer().getDocument();
		CharsetEncoding latin1 = new CharsetEncoding("ISO-8859-1"); //$NON-NLS-1$
		List<IToken> names = new ArrayList<IToken>();
		// Keyword and identifier tokens in stream order: PROCEDURE, DIVISION, the ÿ name, DISPLAY;
		// the subList calls below pick by these positions.
		for (Object t : editor.getProgram().getLeftIToken().getIPrsStream().getTokens()) {
			if (((IToken) t).getKind() == ExlKinds.KEYWORD || ((IToken) t).getKind() == ExlKinds.IDENTIFIER) {
				names.add((IToken) t);
			}
		}
		capitalize(names, document, new Region(0, document.getLength()), IPreferenceConstants.C_CAPITALIZATION_UPPER, latin1);
		// Upper case leaves the ÿ as it is under the Latin-1 encoding and leaves the 'hello'
		// literal alone.
		assertEquals("000100 PROCEDURE DIVISION.\n000200 M\u00ffNAME.\n000300     DISPLAY 'hello'.\n", document.get()); //$NON-NLS-1$
		// a region clips the tokens it cuts
		int from = document.get().indexOf("CEDURE"); //$NON-NLS-1$
		// The region spans "CEDURE DI", so lowering turns PROCEDURE into PROcedure and DIVISION
		// into diVISION.
		capitalize(names, document, new Region(from, document.get().indexOf("VISION") - from), //$NON-NLS-1$
				IPreferenceConstants.C_CAPITALIZATION_LOWER, latin1);
		capitalize(names.subList(2, 3), document, new Region(0, document.getLength()), IPreferenceConstants.C_CAPITALIZATION_CAMEL, null);
		// Camel case with no encoding turns the third token into Mÿname; the 42 characters are the
		// first two lines, 27 plus 15.
		assertEquals("000100 PROcedure diVISION.\n000200 M\u00ffname.\n", document.get().substring(0, 42)); //$NON-NLS-1$
		// a region from a token's last character (LPG end offsets are inclusive) takes just that character
		capitalize(names.subList(3, 4), document, new Region(document.get().indexOf("'hello'") - 2, 1), //$NON-NLS-1$
				IPreferenceConstants.C_CAPITALIZATION_LOWER, null);
		assertTrue(document.get().endsWith("DISPLAy 'hello'.\n"), document.get()); //$NON-NLS-1$

		// The same ÿ rule on a bare string: kept under Latin-1, but raised to U+0178 when no
		// encoding is given.
		assertEquals("\u00ffes", AbstractCapitalizationFormatter.capitalizeString(IPreferenceConstants.C_CAPITALIZATION_UPPER, "\u00ffes", latin1)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("\u0178ES", AbstractCapitalizationFormatter.capitalizeString(IPreferenceConstants.C_CAPITALIZATION_UPPER, "\u00ffes", null)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void expandedSourceWithoutLocalBuildBundleAndItsTemporaryEditor() throws Exception {
		AbstractShowExpandedSourceAction action = new AbstractShowExpandedSourceAction(ExlEditorSupport.BUNDLE, "SHOW_EXPANDED.") { //$NON-NLS-1$
		};
		IFile program = Workbench.file("expand.exl", Workbench.PROGRAM); //$NON-NLS-1$
		// With this Vector of SYSLIB names, createExpandedSource is expected to throw
		// ClassNotFoundException.
		assertThrows(ClassNotFoundException.class, () -> action.createExpandedSource(program, new Vector<String>(List.of("SYSLIB")))); //$NON-NLS-1$

		// the editor opener of an expanded file deletes the file's temporary folder when that editor closes
		IFolder folder = program.getProject().getFolder("expanded"); //$NON-NLS-1$
		// Created only when absent, since IFolder.create fails on a folder that already exists.
		if (!folder.exists()) {
			folder.create(true, true, null);
		}
		IFile expanded = Workbench.file("expanded/HELLO.exl", Workbench.PROGRAM); //$NON-NLS-1$
		// Closing this other editor must leave the folder; only closing the editor that
		// EditorOpener opened deletes it.
		ExlEditor other = Workbench.open(program);
		action.new EditorOpener(expanded, EXL_EDITOR).run();
		IEditorPart opened = Workbench.page().getActiveEditor();
		assertEquals(expanded, ((IFileEditorInput) opened.getEditorInput()).getFile());
		Workbench.page().closeEditor(other, false);
		assertTrue(folder.exists());
		Workbench.page().closeEditor(opened, false);
		assertFalse(folder.exists());
	}

	@Test
	public void retargetableActionFollowsTheActiveEditor() throws Exception {
		ExlEditor a = Workbench.open(Workbench.file("a.exl", Workbench.PROGRAM)); //$NON-NLS-1$
		ExlEditor b = Workbench.open(Workbench.file("b.exl", Workbench.PROGRAM)); //$NON-NLS-1$
		// The retargetable handler sits in b's action bars under the toggle id plus
		// ".retargetable", with the hex-edit command id as its definition id.
		IAction retarget = b.getEditorSite().getActionBars().getGlobalActionHandler(ExlEditorSupport.TOGGLE_HEX_EDIT + ".retargetable"); //$NON-NLS-1$
		assertEquals(CommonSourceEditor.TOGGLE_HEX_EDIT_CMD, retarget.getActionDefinitionId());
		// Only a's toggle is disabled, so the handler's enabled state shows which editor is
		// active.
		a.getAction(ExlEditorSupport.TOGGLE_HEX_EDIT).setEnabled(false);
		Workbench.page().activate(a);
		assertFalse(retarget.isEnabled());
		Workbench.page().activate(b);
		assertTrue(retarget.isEnabled());
		retarget.run();
		assertTrue(b.getAction(ExlEditorSupport.TOGGLE_HEX_EDIT).isChecked());
		// The preference store is shared by every test, so the hex-edit value is set back to
		// false.
		ExlPreferenceInitializer.getPreferenceStore().setValue(ExlPreferenceInitializer.HEX_EDIT, false);
	}

	@Test
	public void quickMenuIsFilledForTheActiveSourceEditorOnly() throws Exception {
		List<ActionContext> contexts = new ArrayList<ActionContext>();
		List<IMenuManager> menus = new ArrayList<IMenuManager>();
		// The group records each context and menu it is asked to fill and adds two actions, so the
		// test can count fills and items.
		IAction quickMenu = new CommonActionGroup() {
			@Override
			public void fillContextMenu(IMenuManager menu) {
				contexts.add(getContext());
				menus.add(menu);
				menu.add(new Action("One") { }); //$NON-NLS-1$
				menu.add(new Action("Two") { }); //$NON-NLS-1$
			}
		}.createQuickMenuAction();
		ExlEditor editor = Workbench.open(Workbench.file("quick.exl", Workbench.PROGRAM)); //$NON-NLS-1$
		editor.selectAndReveal(Workbench.PROGRAM.indexOf("MAIN"), 4); //$NON-NLS-1$
		editor.getSite().getShell().forceActive();
		// Focus is requested repeatedly until the editor's text widget holds it.
		Workbench.waitFor(() -> {
			editor.setFocus();
			return Display.getCurrent().getFocusControl() == editor.getViewer().getTextWidget();
		});
		// One fill, with the editor as input and the selected MAIN as the context's selection; the
		// menu is then hidden.
		quickMenu.run();
		assertEquals(1, contexts.size());
		assertSame(editor, contexts.get(0).getInput());
		assertEquals("MAIN", ((ITextSelection) contexts.get(0).getSelection()).getText()); //$NON-NLS-1$
		assertEquals(2, menus.get(0).getItems().length);
		((MenuManager) menus.get(0)).getMenu().setVisible(false);

		// With the Outline view active, the quick menu fills nothing, so the count stays at 1.
		Workbench.page().showView(IPageLayout.ID_OUTLINE);
		quickMenu.run();
		assertEquals(1, contexts.size());
	}

	@Test
	public void preferenceTogglesAndPreferenceDialogs() throws Exception {
		IPreferenceStore store = ExlPreferenceInitializer.getPreferenceStore();
		String key = ExlPreferenceInitializer.PLUGIN_ID + ".test.toggle"; //$NON-NLS-1$
		// The toggle reads the key in the shared store; it starts unchecked, and run sets the
		// stored value and the check mark together.
		CommonBooleanPreferenceToggleAction toggle = new CommonBooleanPreferenceToggleAction(ExlEditorSupport.BUNDLE, "TOGGLE.", store, key); //$NON-NLS-1$
		assertFalse(toggle.isChecked());
		toggle.run();
		assertTrue(store.getBoolean(key));
		assertTrue(toggle.isChecked());
		store.setValue(key, false);
		assertFalse(toggle.isChecked());
		// Restore Defaults fires the change with the default's text: the action shows the stored value
		toggle.run();
		store.setToDefault(key);
		// After Restore Defaults the toggle shows the stored default, false, not the text of the
		// change event.
		assertFalse(toggle.isChecked());
		toggle.run();
		assertTrue(store.getBoolean(key));
		store.setValue(key, false);
		// After dispose the toggle no longer follows the store: setting true leaves it unchecked,
		// and the key is then set back to false.
		toggle.dispose();
		store.setValue(key, true);
		assertFalse(toggle.isChecked());
		store.setValue(key, false);

		// the third answer is for a dialog that must not open
		List<String> pages = answer(ActionAndNavigationTest::closePreferences, ActionAndNavigationTest::closePreferences,
				ActionAndNavigationTest::closePreferences);
		// The first dialog shows the Text Editors page; closePreferences records each page title.
		new CommonOpenPreferencesAction(ExlEditorSupport.BUNDLE, "PREFERENCES.", "org.eclipse.ui.preferencePages.GeneralTextEditor").run(); //$NON-NLS-1$ //$NON-NLS-2$
		ConfigureAnnotationPreferencesAction annotations = new ConfigureAnnotationPreferencesAction();
		Annotation error = new Annotation("org.eclipse.ui.workbench.texteditor.error", false, "An error"); //$NON-NLS-1$ //$NON-NLS-2$
		annotations.setAnnotation(error);
		annotations.run();
		// a deleted annotation opens nothing
		error.markDeleted(true);
		// No dialog opens here, so the third answer stays queued until reset() clears it, and only
		// two titles are recorded.
		annotations.run();
		assertEquals(List.of("Text Editors", "Annotations"), pages); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void contextMenuHidesShiftAndReplacesOpenWith() throws Exception {
		ExlEditor editor = Workbench.open(Workbench.file("menu.exl", Workbench.PROGRAM)); //$NON-NLS-1$
		Menu menu = editor.getViewer().getTextWidget().getMenu();
		// Show lets the manager fill the menu before its items are read; the finally block hides
		// it again.
		menu.notifyListeners(SWT.Show, new Event());
		try {
			MenuManager manager = (MenuManager) menu.getData(MenuManager.MANAGER_KEY);
			assertInstanceOf(CommonContributionManagerOverrides.class, manager.getOverrides());
			IAction hidden = new Action("Delete Line") { }; //$NON-NLS-1$
			hidden.setId("org.eclipse.ui.edit.text.delete.line"); //$NON-NLS-1$
			// An action with the delete-line id is appended into the system-actions group; the
			// update must leave it out of the menu.
			manager.appendToGroup(CommonSourceEditor.SYSTEM_ACTIONS_SEPARATOR, hidden);
			manager.update(true);
			List<String> ids = new ArrayList<String>();
			boolean customOpenWith = false;
			for (MenuItem item : menu.getItems()) {
				ids.add(((IContributionItem) item.getData()).getId());
				if (item.getData() instanceof IMenuManager) {
					for (IContributionItem sub : ((IMenuManager) item.getData()).getItems()) {
						// Any Open With submenu item must be the custom kind, and at least one
						// must be there.
						assertTrue(!(sub instanceof org.eclipse.ui.actions.OpenWithMenu) || sub instanceof CustomOpenWithMenu);
						customOpenWith |= sub instanceof CustomOpenWithMenu;
					}
				}
			}
			assertTrue(customOpenWith);
			assertTrue(ids.contains(ExlEditorSupport.RENUMBER), ids.toString());
			// Renumber stays; shift right, shift left and the added delete-line action are hidden.
			assertFalse(ids.contains("ShiftRight") || ids.contains("ShiftLeft") || ids.contains(hidden.getId()), ids.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			menu.notifyListeners(SWT.Hide, new Event());
		}
	}

	@Test
	public void autosaveBackupIsLoadedOrDiscardedOnOpen() throws Exception {
		IFile file = Workbench.file("autosave.exlpp", Workbench.PROGRAM); //$NON-NLS-1$
		File backup = CommonNavigatorPlugin.getAutoSaveController(PreprocessingEditor.ID).getBackupFile(file);
		backup.getParentFile().mkdirs();
		Files.write(backup.toPath(), "000100 BACKUP.\n".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
		// The backup is dated 60 seconds before the file.
		backup.setLastModified(file.getLocalTimeStamp() - 60000);
		// older than the file: the user is warned, then the backup is loaded
		List<String> answered = answer(shell -> press(shell, "Yes"), shell -> press(shell, "OK")); //$NON-NLS-1$ //$NON-NLS-2$
		ExlEditor editor = Workbench.open(file);
		assertEquals(List.of(Messages.AUTOSAVE_LABEL + " Yes", Messages.AUTOSAVE_LABEL + " OK"), answered); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("000100 BACKUP.\n", editor.getViewer().getDocument().get()); //$NON-NLS-1$
		Workbench.closeEditors();

		// The backup is still there after being loaded, so this open asks again; No keeps the
		// file's text and deletes the backup.
		answered = answer(shell -> press(shell, "No")); //$NON-NLS-1$
		editor = Workbench.open(file);
		assertEquals(List.of(Messages.AUTOSAVE_LABEL + " No"), answered); //$NON-NLS-1$
		assertEquals(Workbench.PROGRAM, editor.getViewer().getDocument().get());
		assertFalse(backup.exists());
	}

	private static ReconcilingStrategy strategy(ExlEditor editor) {
		// The editor's reconciler is taken as an adapter, and the strategy for the default content
		// type is cast to the common ReconcilingStrategy.
		return (ReconcilingStrategy) ((IReconciler) editor.getAdapter(IReconciler.class)).getReconcilingStrategy(IDocument.DEFAULT_CONTENT_TYPE);
	}

	/**
	 * Depth-first and pre-order: the first node with that name wins, and null means none in the
	 * tree.
	 */
	private static ExlNode find(ExlNode node, String name) {
		if (name.equals(node.getName())) {
			return node;
		}
		for (ExlNode child : node.getChildren()) {
			ExlNode found = find(child, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void assertSelection(ExlNode node, ITextSelection selection) {
		int start = node.getLeftIToken().getStartOffset();
		// Compared as "offset:length" strings so that a failure shows both; length is the
		// inclusive end plus one, minus the start.
		assertEquals(start + ":" + (node.getRightIToken().getEndOffset() + 1 - start), //$NON-NLS-1$
				selection.getOffset() + ":" + selection.getLength()); //$NON-NLS-1$
	}

	private static IRegion region(String text, String part) {
		return new Region(text.indexOf(part), part.length());
	}

	private static IRegion at(String text, String part) {
		return new Region(text.indexOf(part), 0);
	}

	private static void capitalize(List<IToken> tokens, IDocument document, IRegion region, int option, CharsetEncoding encoding)
			throws Exception {
		// Edits for every token go into one MultiTextEdit and are applied once, so each token's
		// offsets refer to the document before any change.
		MultiTextEdit edit = new MultiTextEdit();
		for (IToken token : tokens) {
			AbstractCapitalizationFormatter.capitalizeToken(token, document, region, edit, option, encoding);
		}
		edit.apply(document);
	}

	/**
	 * Answers the next dialogs, in order, as they open (a modal dialog's event loop runs the checks); each answer
	 * gives what the returned list records.
	 */
	@SafeVarargs
	private static List<String> answer(Function<Shell, String>... answers) {
		// The list is filled later, as the dialogs open, so answer() must be called before the
		// call that opens them.
		List<String> answered = new ArrayList<String>();
		Display display = Display.getCurrent();
		for (Function<Shell, String> a : answers) {
			// Each answer is wrapped so that its result is added to the list the caller holds.
			ANSWERS.add(shell -> {
				answered.add(a.apply(shell));
				return null;
			});
		}
		// Every 50 ms the timer checks for visible dialog shells; a modal dialog's event loop
		// keeps running it while the test waits.
		display.timerExec(50, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (!ANSWERS.isEmpty() && shell.isVisible() && shell.getData() instanceof Dialog && shell.getData("answered") == null) { //$NON-NLS-1$
						// The tag stops a shell that is still closing from taking a second answer
						// on the next tick.
						shell.setData("answered", Boolean.TRUE); //$NON-NLS-1$
						ANSWERS.poll().apply(shell);
					}
				}
				// The timer stops once every answer is used; an answer whose dialog never opens
				// keeps it running until reset() clears the queue.
				if (!ANSWERS.isEmpty()) {
					display.timerExec(50, this);
				}
			}
		});
		return answered;
	}

	private static String press(Shell shell, String label) {
		// The title and label are recorded before the press, which may close and dispose the
		// shell.
		String answered = shell.getText() + " " + label; //$NON-NLS-1$
		findButton(shell, label).notifyListeners(SWT.Selection, new Event());
		return answered;
	}

	private static Button findButton(Composite composite, String label) {
		for (Control child : composite.getChildren()) {
			// Mnemonic ampersands are stripped before matching; the search is depth-first and
			// gives null if no button matches.
			if (child instanceof Button && ((Button) child).getText().replace("&", "").equals(label)) { //$NON-NLS-1$ //$NON-NLS-2$
				return (Button) child;
			}
			Button found = child instanceof Composite ? findButton((Composite) child, label) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String closePreferences(Shell shell) {
		PreferenceDialog dialog = (PreferenceDialog) shell.getData();
		// closed after what the page's opening queued
		shell.getDisplay().asyncExec(dialog::close);
		return ((IPreferencePage) dialog.getSelectedPage()).getTitle();
	}
}
