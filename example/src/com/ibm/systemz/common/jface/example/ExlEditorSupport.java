package com.ibm.systemz.common.jface.example;

import com.ibm.ftt.common.language.manager.contentassist.CompletionProcessor;
import com.ibm.systemz.common.editor.parse.BaseParseController;
import com.ibm.systemz.common.editor.parse.IParseController;
import com.ibm.systemz.common.editor.parse.IPreprocessor;
import com.ibm.systemz.common.jface.editor.CommonSourceEditor;
import com.ibm.systemz.common.jface.editor.actions.DisplayMarginAction;
import com.ibm.systemz.common.jface.editor.actions.FindAllAction;
import com.ibm.systemz.common.jface.editor.actions.RulerAction;
import com.ibm.systemz.common.jface.editor.actions.SeqnumRenumberAction;
import com.ibm.systemz.common.jface.editor.actions.SeqnumUnnumberAction;
import com.ibm.systemz.common.jface.editor.actions.ToggleHexEditAction;
import com.ibm.systemz.common.jface.editor.actions.ToggleShowHighlightedRangeOnlyAction;
import com.ibm.systemz.common.jface.editor.extension.IEditorOutlinePage;
import com.ibm.systemz.common.jface.editor.extension.IEditorSupport;
import com.ibm.systemz.common.jface.hexwidget.CharacterSubstitution;

import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import lpg.runtime.IToken;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * What the EXL language gives the base's editor: 80-column records with the code up to column 72, the base's
 * actions in the context menu, and the outline page.
 */
public class ExlEditorSupport implements IEditorSupport {

	/** Ids of the actions created for an editor. */
	public static final String RENUMBER = ExlPreferenceInitializer.PLUGIN_ID + ".renumber", //$NON-NLS-1$
			UNNUMBER = ExlPreferenceInitializer.PLUGIN_ID + ".unnumber", //$NON-NLS-1$
			FIND_ALL = ExlPreferenceInitializer.PLUGIN_ID + ".findAll", //$NON-NLS-1$
			SHOW_SELECTED_ONLY = ExlPreferenceInitializer.PLUGIN_ID + ".showSelectedOnly", //$NON-NLS-1$
			TOGGLE_HEX_EDIT = ExlPreferenceInitializer.PLUGIN_ID + ".toggleHexEdit", //$NON-NLS-1$
			DISPLAY_MARGINS = ExlPreferenceInitializer.PLUGIN_ID + ".displayMargins", //$NON-NLS-1$
			QUICK_OUTLINE = ExlPreferenceInitializer.PLUGIN_ID + ".quickOutline"; //$NON-NLS-1$

	/** The labels of the actions, from the plug-in's plugin.properties. */
	public static final ResourceBundle BUNDLE = ResourceBundle.getBundle("plugin"); //$NON-NLS-1$

	private static final String[] MENU_ACTIONS = { RENUMBER, UNNUMBER, FIND_ALL, SHOW_SELECTED_ONLY, TOGGLE_HEX_EDIT, DISPLAY_MARGINS, QUICK_OUTLINE };

	private ITextEditor editor;

	private ToggleHexEditAction hexEditAction;

	private ExlQuickOutlineAction quickOutlineAction;

	public int getMaximumLineLength() {
		return 80;
	}

	/**
	 * @return false: the base's editor then does its standard save
	 */
	public boolean overrideSave(IProgressMonitor progressMonitor, ITextEditor editor) {
		return false;
	}

	/**
	 * @return false: the base's editor then does its standard Save As
	 */
	public boolean overrideSaveAs(ITextEditor editor) {
		return false;
	}

	public IEditorInput doSetInput(IEditorInput input) {
		return input;
	}

	public boolean forceReadOnly() {
		return false;
	}

	public boolean forceSavesToSaveAs() {
		return false;
	}

	public HashMap<Annotation, Position> contributeResourceAnnotations() {
		return new HashMap<Annotation, Position>();
	}

	/**
	 * Creates the base's sequence number, find, highlight range, hex edit, margin, quick outline and ruler click actions.
	 */
	public void createActions(ITextEditor editor) {
		this.editor = editor;
		addAction(new SeqnumRenumberAction(BUNDLE, "SEQNUM_RENUMBER."), RENUMBER, CommonSourceEditor.SEQNUM_RENUMBER_CMD); //$NON-NLS-1$
		addAction(new SeqnumUnnumberAction(BUNDLE, "SEQNUM_UNNUMBER."), UNNUMBER, CommonSourceEditor.SEQNUM_UNNUMBER_CMD); //$NON-NLS-1$
		addAction(new FindAllAction(BUNDLE, "FIND_ALL."), FIND_ALL, CommonSourceEditor.FIND_ALL_CMD); //$NON-NLS-1$
		addAction(new ToggleShowHighlightedRangeOnlyAction(BUNDLE, "SHOW_SELECTED_ONLY."), SHOW_SELECTED_ONLY, //$NON-NLS-1$
				CommonSourceEditor.SHOW_SELECTED_ONLY_CMD);
		// its editor is set by the action contributor once the editor (and its hex edit line) is shown
		hexEditAction = new ToggleHexEditAction(BUNDLE, "TOGGLE_HEX_EDIT.", ExlPreferenceInitializer.getPreferenceStore(), //$NON-NLS-1$
				ExlPreferenceInitializer.HEX_EDIT);
		addAction(hexEditAction, TOGGLE_HEX_EDIT, CommonSourceEditor.TOGGLE_HEX_EDIT_CMD);
		DisplayMarginAction margins = new DisplayMarginAction(BUNDLE.getString("DISPLAY_MARGINS.label")); //$NON-NLS-1$
		margins.setChecked(true);
		editor.setAction(DISPLAY_MARGINS, margins);
		quickOutlineAction = new ExlQuickOutlineAction(BUNDLE, "QUICK_OUTLINE."); //$NON-NLS-1$
		quickOutlineAction.setEditor(editor);
		addAction(quickOutlineAction, QUICK_OUTLINE, CommonSourceEditor.QUICK_OUTLINE_CMD);
		editor.setAction(ITextEditorActionConstants.RULER_CLICK,
				new RulerAction(BUNDLE, "RULER_CLICK.", editor, editor.getAdapter(IVerticalRulerInfo.class))); //$NON-NLS-1$
	}

	private void addAction(IAction action, String id, String commandId) {
		action.setActionDefinitionId(commandId);
		if (action instanceof TextEditorAction) {
			((TextEditorAction) action).setEditor(editor);
		}
		editor.setAction(id, action);
	}

	public void editorContextMenuAboutToShow(IMenuManager manager, String menuId, IToken currentToken) {
		for (String id : MENU_ACTIONS) {
			manager.appendToGroup(menuId, editor.getAction(id));
		}
	}

	public String getLanguageSensitiveHelpPage(String id, String collectorSettings, IFile includeFile, int offset,
			BaseParseController parseController) {
		return null;
	}

	public IEditorOutlinePage createOutlinePage(IEditorPart editorPart) {
		return new ExlOutlinePage((ExlEditor) editorPart);
	}

	public CompletionProcessor createCobolCompletionProcessor(IFile file, IParseController parsecontroller) {
		return null;
	}

	public IAction[] getCopybookNotFoundResolutionActions() {
		return new IAction[0];
	}

	/**
	 * @return null: the file's own encoding is used
	 */
	public String getSourceEncoding() {
		return null;
	}

	public IPreprocessor getPreprocessor() {
		return null;
	}

	/**
	 * @return 72, the index of the first column after the code area
	 */
	public int getMarginR() {
		return 72;
	}

	public List<CharacterSubstitution> getCharacterSubstitutionList() {
		return null;
	}

	public void dispose() {
		if (hexEditAction != null) {
			hexEditAction.dispose();
		}
		if (quickOutlineAction != null) {
			quickOutlineAction.dispose();
		}
	}
}
