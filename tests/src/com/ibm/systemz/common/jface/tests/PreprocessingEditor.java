package com.ibm.systemz.common.jface.tests;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.help.IContext;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.help.AbstractHelpUI;
import org.eclipse.ui.texteditor.ITextEditor;

import com.ibm.systemz.common.editor.parse.BaseParseController;
import com.ibm.systemz.common.editor.parse.IPreprocessor;
import com.ibm.systemz.common.editor.preferences.PreprocessorIntegrationConfig;
import com.ibm.systemz.common.jface.editor.CommonSourceEditor;
import com.ibm.systemz.common.jface.editor.actions.AbstractCommonEditorAction;
import com.ibm.systemz.common.jface.editor.actions.PreprocessorClearAction;
import com.ibm.systemz.common.jface.editor.actions.PreprocessorConfigureAction;
import com.ibm.systemz.common.jface.editor.actions.PreprocessorOtherFileAction;
import com.ibm.systemz.common.jface.editor.actions.PreprocessorRunAndSyncAction;
import com.ibm.systemz.common.jface.editor.extension.IEditorAdapterFactory;
import com.ibm.systemz.common.jface.editor.extension.IEditorSupport;
import com.ibm.systemz.common.jface.editor.parse.Reconciler;
import com.ibm.systemz.common.jface.example.ExlEditor;
import com.ibm.systemz.common.jface.example.ExlEditorSupport;

/**
 * A language editor on the example's, as a language with a preprocessor builds one (tests' plugin.xml, *.exlpp):
 * it prefers its own editor support factory, whose support offers a preprocessor, the preprocessor actions and
 * language-sensitive help pages; on open it checks for an autosave backup and runs the preprocessors if its
 * config says so.
 */
public class PreprocessingEditor extends ExlEditor {

	/** Ids of the editor and its preprocessor actions. */
	public static final String ID = "com.ibm.systemz.common.jface.tests.PreprocessingEditor", //$NON-NLS-1$
			RUN = ID + ".run", OTHER = ID + ".other", CLEAR = ID + ".clear", CONFIGURE = ID + ".configure"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/** When the editors run their preprocessors. */
	public static final PreprocessorIntegrationConfig CONFIG = new PreprocessorIntegrationConfig();

	/** The files the preprocessor was asked to configure. */
	public static final List<IFile> CONFIGURED = new ArrayList<IFile>();

	/** The preprocessor of the editors: configuring it is recorded, running it is the host's. */
	public static final IPreprocessor PREPROCESSOR = file -> CONFIGURED.add(file);

	@Override
	protected void setPreferedEditorSupportFactory(String factoryId) {
		// The argument is ignored: every instance asks for the preprocessing factory, so its
		// Support takes the place of the example's.
		super.setPreferedEditorSupportFactory("editorAdapterFactory.preprocessing"); //$NON-NLS-1$
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		checkForAutosaveBackup(getSite().getShell());
		// This runs after super.createPartControl, which creates the part the reconciler adapter
		// comes from. The cast requires that adapter to be a Reconciler.
		checkRunPreprocessorIntegrationOnOpen((Reconciler) getAdapter(IReconciler.class));
	}

	@Override
	public PreprocessorIntegrationConfig getPreprocessorIntegrationConfig() {
		// One static config serves every instance, so a change made by one test applies to all
		// editors of this type.
		return CONFIG;
	}

	/** Adapts an input to a new {@link Support}. */
	@SuppressWarnings("rawtypes")
	public static class Factory implements IEditorAdapterFactory {

		public Object getAdapter(Object adaptableObject, Class adapterType) {
			// Each request gets a new Support, and any adapter type other than IEditorSupport gets
			// null.
			return IEditorSupport.class.equals(adapterType) ? new Support() : null;
		}

		public boolean hasDefaultAdapter(Object adaptableObject, Class adapterType) {
			return false;
		}

		public Class[] getAdapterList() {
			return new Class[] { IEditorSupport.class };
		}
	}

	/** The example's support with the preprocessor, its actions and a help page for each keyword. */
	public static class Support extends ExlEditorSupport {

		@Override
		public void createActions(ITextEditor editor) {
			super.createActions(editor);
			add(editor, new PreprocessorRunAndSyncAction(BUNDLE, "PREPROC_RUN."), RUN, CommonSourceEditor.PREPROCESSOR_MANUAL_SYNC_CMD); //$NON-NLS-1$
			add(editor, new PreprocessorOtherFileAction(BUNDLE, "PREPROC_OTHER."), OTHER, CommonSourceEditor.PREPROCESSOR_OTHER_SYNC_CMD); //$NON-NLS-1$
			add(editor, new PreprocessorConfigureAction(BUNDLE, "PREPROC_CONFIGURE."), CONFIGURE, null); //$NON-NLS-1$
			PreprocessorClearAction clear = new PreprocessorClearAction(BUNDLE, "PREPROC_CLEAR."); //$NON-NLS-1$
			// The clear action is given its editor directly, whether or not add also sets it.
			clear.setEditor(editor);
			add(editor, clear, CLEAR, CommonSourceEditor.PREPROCESSOR_CLEAR_CMD);
		}

		private static void add(ITextEditor editor, IAction action, String id, String commandId) {
			// The id is set before setAction registers the action. A null id, as for configure,
			// leaves the action without a command.
			action.setActionDefinitionId(commandId);
			if (action instanceof AbstractCommonEditorAction) {
				((AbstractCommonEditorAction) action).setEditor(editor);
			}
			editor.setAction(id, action);
		}

		@Override
		public IPreprocessor getPreprocessor() {
			return PREPROCESSOR;
		}

		@Override
		public String getLanguageSensitiveHelpPage(String id, String collectorSettings, IFile includeFile, int offset,
				BaseParseController parseController) {
			// matches() tests the whole id, so "DISPLAYX" gets no page. includeFile must be
			// non-null whenever a page is built. For example, a file a.exl, settings "s", id
			// "STOP" and offset 42 give "a.exl/s/STOP@42".
			return parseController != null && id.matches("DISPLAY|STOP") //$NON-NLS-1$
					? includeFile.getName() + "/" + collectorSettings + "/" + id + "@" + offset : null; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/** The workbench's help system: the help resources it was asked to show. */
	public static class HelpUI extends AbstractHelpUI {

		/** The help resources shown. */
		public static final List<String> SHOWN = new ArrayList<String>();

		public void displayHelp() {
		}

		public void displayContext(IContext context, int x, int y) {
		}

		/**
		 * Only hrefs are recorded; tests read SHOWN to see which page was asked for.
		 */
		public void displayHelpResource(String href) {
			SHOWN.add(href);
		}

		public boolean isContextHelpDisplayed() {
			return false;
		}
	}
}
