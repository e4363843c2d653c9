package com.ibm.systemz.common.jface.editor;

import com.ibm.systemz.common.editor.actions.CustomOpenWithMenu;
import com.ibm.systemz.common.editor.parse.PreprocessorIntegrationUtils;
import com.ibm.systemz.common.editor.parse.SectionedParseController;
import com.ibm.systemz.common.editor.preferences.PreprocessorIntegrationConfig;
import com.ibm.systemz.common.jface.editor.extension.IEditorSupport;
import com.ibm.systemz.common.jface.editor.extension.IEditorSupportExtension2;
import com.ibm.systemz.common.jface.editor.parse.Reconciler;
import com.ibm.systemz.common.jface.editor.parse.ReconcilingStrategy;
import com.ibm.systemz.common.jface.editor.util.SourceViewerUtil;

import java.util.HashMap;
import java.util.Iterator;

import lpg.runtime.IToken;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.OpenWithMenu;
import org.eclipse.ui.editors.text.IEncodingSupport;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.internal.editors.text.EditorsPlugin;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * The editor support chosen for the input controls read-only state, saving, actions, the context
 * menu and resource annotations. With no support, plain TextEditor behaviour applies.
 */
public abstract class CommonTextEditor extends TextEditor {

	public static final String SYSTEM_ACTIONS_SEPARATOR = "systemActions";

	IEditorSupport editorSupport = null;

	HashMap<Annotation, Position> contributedResourceAnnotations = null;

	private String preferredEditorAdapterFactoryId = null;

	@Override
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {

		// This must come before super.init, which sets the input and so reaches doSetInput, where
		// the factory id is read.
		setPreferedEditorSupportFactory("editorAdapterFactory.systemz");

		super.init(site, input);
	}

	@Override
	protected void doSetInput(IEditorInput input) throws CoreException {

		// Support is loaded only for the first input; later inputs reuse it.
		if (editorSupport == null) {
			editorSupport = SourceViewerUtil.loadEditorSupport(input,
					preferredEditorAdapterFactoryId);
		}
		if (editorSupport != null) {
			// The support may substitute the input; null keeps the one given.
			IEditorInput newInput = editorSupport.doSetInput(input);
			if (newInput != null) {
				input = newInput;
			}
		}

		super.doSetInput(input);

		// This runs after super.doSetInput, because the annotation model it uses belongs to the
		// new input.
		if (editorSupport != null)
			reloadContributedResourceAnnotations();

	}

	protected void setPreferedEditorSupportFactory(String factoryId) {
		this.preferredEditorAdapterFactoryId = factoryId;
	}

	/**
	 * The editor is not editable when the editor support forces read-only.
	 */
	@Override
	public boolean isEditable() {
		return super.isEditable()
				&& (editorSupport == null || !editorSupport.forceReadOnly());
	}

	/**
	 * The input is read-only when the editor support forces read-only.
	 */
	@Override
	public boolean isEditorInputReadOnly() {
		return super.isEditorInputReadOnly()
				|| (editorSupport != null && editorSupport.forceReadOnly());
	}

	/**
	 * The input is not modifiable when the editor support forces read-only.
	 */
	@Override
	public boolean isEditorInputModifiable() {
		return super.isEditorInputModifiable()
				&& (editorSupport == null || !editorSupport.forceReadOnly());
	}

	public IEditorSupport getEditorSupport() {
		return editorSupport;
	}
	
	public String getEncoding() {
		IEncodingSupport support = getAdapter(IEncodingSupport.class);
		if (support != null)
			return support.getEncoding();
		return null;
	}
	
	public String getSourceEncoding() {
		if(editorSupport != null)
			return editorSupport.getSourceEncoding();
		return null;
	}

	/**
	 * This method checks the "Insert spaces for tabs" Preference.
	 * Returns TRUE if the preference is set, otherwise returns false.
	 * 
	 * @return boolean
	 */
	protected boolean isTabsToSpacesConversionEnabled() {
		IPreferenceStore store = EditorsPlugin.getDefault()
				.getPreferenceStore();
		return store.getBoolean("spacesForTabs");
	}

	@Override
	public void doSave(IProgressMonitor progressMonitor) {
		// Save becomes Save As. If the input object is unchanged afterwards, the monitor is
		// cancelled so the caller knows nothing was saved.
		if (editorSupport != null && editorSupport.forceSavesToSaveAs()) {
			IEditorInput oldInput = getEditorInput();
			doSaveAs();
			IEditorInput newInput = getEditorInput();
			if (oldInput == newInput && progressMonitor != null) {
				// Save As did not change the input, mark monitor as canceled
				progressMonitor.setCanceled(true);
			}
		} else {
			// Get the preprocessor integration config
			PreprocessorIntegrationConfig pConfig = 
					getPreprocessorIntegrationConfig();
			
			// If preprocessors should run on save, save first and then run them
			if(editorSupport != null && editorSupport.getPreprocessor() != null && pConfig.runPreprocessorsOnSave) {
				// Create a new sub monitor
				SubMonitor subMonitor = SubMonitor.convert(progressMonitor, 2);
				
				// First save the file
				IProgressMonitor saveMonitor = subMonitor.newChild(1);
				if (editorSupport == null || !editorSupport.overrideSave(saveMonitor, this))
					super.doSave(saveMonitor);

				// If the save was successful...
				if(!isDirty()) {
					// Then run the preprocessors
					Object adapter = getAdapter(IReconciler.class);
					if (adapter != null) {
						Reconciler reconciler = (Reconciler) adapter;
						// Invoke the synch process
						invokePreprocessorSynchronization(subMonitor.newChild(1), reconciler, pConfig);
					}						
				}
			}
			else {
				// Just save
				if (editorSupport == null || !editorSupport.overrideSave(progressMonitor, this))
					super.doSave(progressMonitor);
			}

			// Assumes a reconciler is present and its default-type strategy is a
			// ReconcilingStrategy; the cast fails otherwise.
			final IReconciler reconciler = getAdapter(IReconciler.class);
			final ReconcilingStrategy strategy = (ReconcilingStrategy) reconciler
					.getReconcilingStrategy(IDocument.DEFAULT_CONTENT_TYPE);

			// Reparsing runs in a background job, so the save returns without waiting for the
			// reconcile.
			Job job = new Job(
					"Save include file list") { //$NON-NLS-1$
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					strategy.reInitializeParseController();
					strategy.initialReconcile();
					return Status.OK_STATUS;
				}
			};

			job.setSystem(true); // don't show the user that this job is running
			job.schedule();

			reloadContributedResourceAnnotations();
		}
	}

	@Override
	public boolean isSaveAsAllowed() {
		// && binds tighter than ?:, so the support's own veto is consulted only when it implements
		// IEditorSupportExtension2.
		return editorSupport != null
				&& editorSupport instanceof IEditorSupportExtension2 ? super
				.isSaveAsAllowed()
				&& ((IEditorSupportExtension2) editorSupport).isSaveAsAllowed()
				: super.isSaveAsAllowed();
	}

	@Override
	public void doSaveAs() {

		if (editorSupport == null || !editorSupport.overrideSaveAs(this))
			super.doSaveAs();

		reloadContributedResourceAnnotations();
	}

	/**
	 * Previously contributed annotations are removed and the current ones added in a single
	 * replaceAnnotations call. The model is assumed to implement IAnnotationModelExtension.
	 */
	private void reloadContributedResourceAnnotations() {
		IDocumentProvider dp = getDocumentProvider();
		IAnnotationModel am = dp.getAnnotationModel(getEditorInput());
		if (am != null) {

			Annotation[] toDelete = null;

			// toDelete stays null when nothing was contributed before.
			if (contributedResourceAnnotations != null
					&& contributedResourceAnnotations.size() > 0) {
				toDelete = new Annotation[contributedResourceAnnotations.size()];
				Iterator<Annotation> it = contributedResourceAnnotations
						.keySet().iterator();
				int j = 0;
				while (it.hasNext())
					toDelete[j++] = it.next();
			}

			if (editorSupport != null)
				contributedResourceAnnotations = editorSupport
						.contributeResourceAnnotations();

			((IAnnotationModelExtension) am).replaceAnnotations(toDelete,
					contributedResourceAnnotations);
		}
	}

	@Override
	protected void createActions() {
		super.createActions();

		if (editorSupport != null) {
			editorSupport.createActions(this);
		}
	}

	/*
	 * fill in the context menu
	 */
	protected void fillContextMenu(IMenuManager menu, IToken selectedToken) {
		super.editorContextMenuAboutToShow(menu);

		// Shift Right and Shift Left are taken off this menu.
		menu.remove("ShiftRight");
		menu.remove("ShiftLeft");
		// Replace the standard "Open With" menu with the custom one
		for (IContributionItem item : menu.getItems()) {
			// Open With is replaced only inside direct submenus, one level deep.
			if (item instanceof IMenuManager) {
				for (IContributionItem subItem : ((IMenuManager) item).getItems()) {
					if (subItem instanceof OpenWithMenu) {
						CustomOpenWithMenu oMenu = new CustomOpenWithMenu(
								getSite().getPage(), getEditorInput(), this);
						((IMenuManager) item).remove(subItem);
						((IMenuManager) item).add(oMenu);
					}
				}
			}
		}

		// The support adds its actions under this separator, which sits before "additions".
		menu.insertBefore("additions", new Separator(
				SYSTEM_ACTIONS_SEPARATOR));

		if (editorSupport != null) {
			editorSupport.editorContextMenuAboutToShow(menu,
					SYSTEM_ACTIONS_SEPARATOR, selectedToken);
		}

		((MenuManager) menu).setOverrides(CommonContributionManagerOverrides
				.getInstance());
	}

	@Override
	public void dispose() {
		// The support is released before the base editor is disposed.
		if (editorSupport != null) {
			editorSupport.dispose();
		}
		editorSupport = null;

		if (contributedResourceAnnotations != null)
			contributedResourceAnnotations.clear();
		contributedResourceAnnotations = null;

		super.dispose();
	}

	/**
	 * Runs the invocation of the preprocessors and the synch code
	 * 
	 * @param monitor
	 * @param reconciler
	 * @param pConfig
	 */
	protected void invokePreprocessorSynchronization(IProgressMonitor monitor, 
			Reconciler reconciler, PreprocessorIntegrationConfig pConfig) {
		// If there is a valid preprocessor
		if (editorSupport != null && editorSupport.getPreprocessor() != null) {
			// And if we have a valid file input
			if (getEditorInput() instanceof IFileEditorInput && reconciler != null) {
				// Grab the parse controller
				ReconcilingStrategy strategy = (ReconcilingStrategy) reconciler
						.getReconcilingStrategy(IDocument.DEFAULT_CONTENT_TYPE);
				SectionedParseController parseController = (SectionedParseController) strategy
						.getParseController(true);
				// Run the operation
				boolean contentChanged = false;
				// A null monitor selects the overload without progress, as used on open.
				if(monitor == null) {
					contentChanged = PreprocessorIntegrationUtils
							.runPreprocessorsAndSynch(this,	parseController, 
									editorSupport.getPreprocessor(), pConfig);					
				}
				else {
					contentChanged = PreprocessorIntegrationUtils
							.runPreprocessorsAndSynch(this, parseController, 
									editorSupport.getPreprocessor(),
									monitor, pConfig);
				}					
				// Restart reconciliation if the content was changed
				if(contentChanged)
					reconciler.restartReconcilition();
			}
		}
	}	

	/**
	 * Checks if the preprocessors should run on open and takes the appropriate action
	 * 
	 * @param reconciler
	 */
	protected void checkRunPreprocessorIntegrationOnOpen(Reconciler reconciler) {
		// Check the preprocessor integration config
		PreprocessorIntegrationConfig pConfig = 
				getPreprocessorIntegrationConfig();		
		// If preprocessors should run on open
		if(pConfig.runPreprocessorsOnOpen) {
			// Only run preprocessors if we are looking at a valid file
			if(!(getEditorInput() instanceof IFileEditorInput))
				return;
			// Check to see if the file has been mapped to a preprocessor output before
			IFile editorFile = ((IFileEditorInput)getEditorInput()).getFile();			
			// Files already mapped to preprocessor output are skipped, so reopening them does not
			// run the preprocessors again.
			if(!PreprocessorIntegrationUtils.
					hasBeenMappedToPreprocessorOutputFileBefore(editorFile)) {
				// If it hasn't been mapped before, run the preprocessors!
				invokePreprocessorSynchronization(null, reconciler, pConfig);
			}					
		}
	}
	
	/**
	 * Grabs/creates the preprocessor integration config class for this editor
	 * 
	 * @return the preprocessor integration config
	 */
	public abstract PreprocessorIntegrationConfig getPreprocessorIntegrationConfig();	
	
}
