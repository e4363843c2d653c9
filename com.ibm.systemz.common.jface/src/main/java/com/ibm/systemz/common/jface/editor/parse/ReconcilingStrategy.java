/*
 * Keeps a language parse in step with an editor document: every reconcile call reparses the whole
 * text through a parse controller that a subclass supplies, then runs validation and reloads text
 * styling from the result. An initialized flag, cleared by updateParseResource and
 * reInitializeParseController, makes the next parseAll rebuild the parse monitor, reset messages
 * and re-register as lexer listener before parsing. Progress is announced to registered listeners
 * as reconciler events, including lexer stage events relayed through event(). Document edits are
 * queued on the parse controller as they happen, and setDocument must come before a parse or the
 * source text is null.
 */
package com.ibm.systemz.common.jface.editor.parse;

import com.ibm.ftt.bidi.extensions.Activator;
import com.ibm.ftt.bidi.extensions.IBIDIHandler;
import com.ibm.ftt.common.logging.LogUtil;
import com.ibm.systemz.common.editor.cache.CopybookCache;
import com.ibm.systemz.common.editor.parse.IParseController;
import com.ibm.systemz.common.editor.parse.LexerEventListener;
import com.ibm.systemz.common.editor.parse.PreprocessorIntegrationUtils;
import com.ibm.systemz.common.editor.parse.SectionedLexer;
import com.ibm.systemz.common.editor.parse.SectionedParseController;
import com.ibm.systemz.common.jface.editor.parse.ITextStylingHelper;
import com.ibm.systemz.common.jface.JFacePlugin;
import com.ibm.systemz.common.jface.Messages;
import com.ibm.systemz.common.jface.Tracer;

import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.services.IDisposable;

/**
 * Common (incremental) reconciling strategy which kicks off the
 * parser engine when reconciling.
 */
public abstract class ReconcilingStrategy implements IReconcilingStrategy,IReconcilingStrategyExtension,
	                                   IDisposable, LexerEventListener, IDocumentListener {
	
	public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft 5724T07 (C) Copyright Examplesoft Ltd. 2010, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Examplesoft Ltd."; //$NON-NLS-1$
	
	/**
	 * Text being reconciled; this strategy stays registered as its listener until setDocument
	 * replaces it or dispose runs.
	 */
	private IDocument document;
	
	private IProgressMonitor monitor;
	
	protected IResource resource;

	/**
	 * Resource open in the editor; when it differs from the parse resource, the parse reads the
	 * parse resource's file instead of the editor document.
	 */
	protected IResource editResource;

	/**
	 * When false, the next parseAll calls initialize() before parsing.
	 */
	private boolean initialized = false;

	/**
	 * Set to null by dispose, so every method that uses it checks for null first.
	 */
	private ListenerList<IReconcilerEventListener> listeners = new ListenerList<IReconcilerEventListener>(1);

	private boolean resourceMatchesContents = false;

	//this will be set to true at the end of initialReconcile
	private boolean initialReconciliationComplete = false;

	/**
	 * To keep track of the last reconciler event send by reconcile
	 * Values are that of IReconcilerEventListener.XXXX
	 */
	private int lastSentEvent = -1;

	/**
	 * Maximum accepted length of the list of include file names
	 * that are lexed during preparse or parse.
	 */
	private int maxListOfIncludeFileNames = 2048;

	protected MessageHandler messageHandler;

	protected IParseController parseController;

	/**
	 * Replaced by a fresh monitor on each initialize, and the old one is canceled; parseAll skips
	 * the styling reload while it is canceled.
	 */
	protected IProgressMonitor parseControllerMonitor;

	protected ITextStylingHelper textStylingHelper;

	private boolean DEBUG = false;

	/**
	 * Overrides of the two factory methods run before any subclass field initializers, so they
	 * must not rely on subclass state.
	 */
	public ReconcilingStrategy(IResource resource, boolean resourceMatchesContents) {
		this.parseController = createParseController();
		this.textStylingHelper = createColoringHelper();
		this.messageHandler = new MessageHandler();
		// Must follow createParseController, because it hands the resource and marker map to the
		// controller.
		this.updateParseResource(resource, resourceMatchesContents);
	}

	public abstract IParseController createParseController();

	public abstract ITextStylingHelper createColoringHelper();

	/**
	 * The copybook cache is cleared while editResource is still set; the parse monitor is canceled
	 * before it is dropped so holders of it see the cancellation.
	 */
	public void dispose() {
		if (editResource instanceof IFile) {
			CopybookCache.clearCopybookCache((IFile)editResource);
		}
		
		if (listeners != null) {
			listeners.clear();
			listeners = null;
		}
		if (document != null) {
			document.removeDocumentListener(this);
		}
		document = null;
		monitor = null;
		resource = null;
		editResource = null;
		messageHandler = null;
		parseController = null;
		if (parseControllerMonitor!=null) {
			parseControllerMonitor.setCanceled(true);
		}
		parseControllerMonitor = null;
		textStylingHelper.dispose();
		textStylingHelper = null;
	}

	/**
	 * Re-run the parse-once-and-validate process
	 */
	public void reconcile(IRegion region) {
		// Both reconcile variants ignore the region and reparse the entire document.
		this.parseAll();
	}

	/**
	 * Re-run the parse-once-and-validate process
	 */
	public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
		this.parseAll();
	}

	/*
	 * @see org.eclipse.jface.text.reconciler.IReconcilingStrategy#setDocument(IDocument)
	 */
	public void setDocument(IDocument document) {
		if (this.document != null) {
			this.document.removeDocumentListener(this);
		}
		this.document = document;
		// Registering here makes documentChanged forward every edit to the parse controller.
		this.document.addDocumentListener(this);
	}

	/**
	 * Sets the progress monitor for the strategy.
	 */
	public void setProgressMonitor(IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	/**
	 * Called once by the parent (who owns us).
	 * Parses the document and stores the list of lexed include files
	 * as a persistent property of the resource.
	 */
	public void initialReconcile() {
		// Without a resource there is nowhere to store the include list, so only the parse runs.
		if (resource !=null) {
			QualifiedName qKey = new QualifiedName("com.ibm.systemz.editor", "LEXED_INCLUDE_FILES");
			try {
				// Clearing the session property first means that after parseAll it holds only the
				// include names recorded during this parse.
				resource.setSessionProperty(qKey, null);
				parseAll();
				if ((parseController != null) && (document != null)) {
					String newListOfIncludeFileNames = (String)resource.getSessionProperty(qKey);
					String oldListOfIncludeFileNames = resource.getPersistentProperty(qKey);
					
					if (DEBUG) {
						System.out.println("ReconcilingStrategy#initialReconcile() - Replacing old lexed include file list "+oldListOfIncludeFileNames+" with "+newListOfIncludeFileNames);
					}
					
					if (newListOfIncludeFileNames != null) {
						// Lists longer than the limit are not persisted: with the limit of 2048, a
						// 3000-character list leaves the old persistent value unchanged.
						if (newListOfIncludeFileNames.length() <= maxListOfIncludeFileNames) {
							resource.setPersistentProperty(qKey,newListOfIncludeFileNames);
						}
					}	
				}					
			} catch (CoreException e) {
				e.printStackTrace();
			}
		} else {
			parseAll();
		}
		// Reached even after a CoreException, so listeners always receive RECONCILIATION_COMPLETE.
		initialReconciliationComplete = true;
		sendReconcilerEvent(IReconcilerEventListener.RECONCILIATION_COMPLETE);
	}

	/**
	 * Synchronized so reconciles from different threads never parse at once. Any exception is
	 * traced and printed rather than thrown, which keeps the reconciler running after a failed
	 * parse.
	 */
	private synchronized void parseAll() {
		Tracer.trace(ReconcilingStrategy.class, 3, "parseAll() <START>");
		try {
			sendReconcilerEvent(IReconcilerEventListener.LEX_BEGINING);
			if (!initialized) {
				initialize();
			}

			Tracer.trace(ReconcilingStrategy.class, 3, "parseAll() PARSING");
			// Subclass hook that runs after initialization and before the text is read.
			preparse();
			
			//Check bidi, first check file type ...
			boolean stripLRMs = shouldStripLRMs();
			
			//	... only then check bidi preferences
			if (!stripLRMs) {
				// Smart logical mode is considered only when LRM marks are kept, that is, for
				// COBOL content.
				IBIDIHandler bidiHandler = Activator.getBIDIHandler();
				if(bidiHandler!=null) {
					if (bidiHandler.isBidiEnabled() && bidiHandler.isSmartLogical(null))
						((SectionedParseController<?>)parseController).setSmartLogical(true);
				}
			}
			if (parseController != null) {
				parseController.parse(getSourceCode(stripLRMs), parseControllerMonitor);
			}
			// While messages are blocked, compiler target validation is skipped for this parse.
			if(!getBlockMessages())
				rerunCompilerTargetValidation();
			// With no progress monitor set, styling is never reloaded; a cancel on either monitor
			// also leaves the previous styling in place.
			if (monitor != null && !monitor.isCanceled() && !parseControllerMonitor.isCanceled()) {
				textStylingHelper.reload(parseController);
			}
		} catch (Exception ex) {
			Tracer.trace(ReconcilingStrategy.class, 1, "parseAll()" + ex.getLocalizedMessage(), ex);
			ex.printStackTrace();
		}
		Tracer.trace(ReconcilingStrategy.class, 3, "parseAll() <END>");
	}

	/**
	 * The strategy is removed from the current lexer before parseController.initialize and added
	 * back afterwards, so it ends up registered once on whatever lexer the controller holds then.
	 */
	private void initialize() {
		Tracer.trace(ReconcilingStrategy.class, 2, "parseAll() INITIALIZING...");
		if (parseControllerMonitor!=null) {
			parseControllerMonitor.setCanceled(true);
		}
		parseControllerMonitor = new NullProgressMonitor();
		
		messageHandler.clearMessages();
		if (parseController != null) {
			if (((SectionedParseController<?>)parseController).getLexer()!=null) {
				((SectionedLexer<?>)((SectionedParseController<?>)parseController).getLexer()).removeEventListener(this);
			}
			// Path and project stay null when there is no parse resource.
			IPath path = null;
			IProject project = null;
			if (resource != null) {
				path = resource.getFullPath();
				project = resource.getProject();
			}
			parseController.initialize(path, project, messageHandler);
			((SectionedLexer<?>)((SectionedParseController<?>)parseController).getLexer()).addEventListener(this);
		}
		initialized = true;
		Tracer.trace(ReconcilingStrategy.class, 2, "parseAll() ...INITIALIZED");
	}

	/*
	 * Sometimes you want to strip Left-To-Right marks during lexing or parsing. 
	 * They are not stripped for COBOL content types.
	 */
	private boolean shouldStripLRMs() {
		
		// Stripping is the default; only a SectionedParseController whose resource name maps to
		// one of the two COBOL content type ids keeps the marks.
		boolean stripLRMs = true;
		if (parseController instanceof SectionedParseController<?>) {
			String resourceName = (resource == null) ? null : resource.getName();
			
			IContentTypeManager contentTypeManager = Platform.getContentTypeManager();
			// A null manager or a null resource name yields no content type, so the marks are
			// stripped.
			IContentType contentType = (contentTypeManager == null || resourceName == null) ? null : contentTypeManager.findContentTypeFor(resourceName);
			String contentTypeId = (contentType == null) ? null : contentType.getId();
			
			if (isCobolExtension(contentTypeId)) {
				stripLRMs = false;
			}
		}
		return stripLRMs;
	}
	
	private boolean isCobolExtension(String contentId) {
		
		if (contentId != null && (contentId.equals("com.ibm.ftt.language.cobol.core.CobolLanguage") || contentId.equals("com.ibm.ftt.language.cobol.core.CobolCopybookLanguage"))) {
			return true;
		}
		
		return false;
	}
	
	private String getSourceCode(boolean stripLRMs) {
		String source = getSourceCode();
		// Removes every U+200E left-to-right mark before the text reaches the parser.
		if(stripLRMs && source != null) {
			source = source.replaceAll("\u200E", ""); //$NON-NLS-1$ //$NON-NLS-2$			
		}
		return source;
	}
	
	/**
	 * Returns null when no document is set. The parse resource's file is read through a
	 * short-lived TextFileDocumentProvider connection whenever it is not equal to the edit
	 * resource, including when no edit resource is set.
	 */
	private String getSourceCode() {
		String source = null;
		if (getDocument() != null) {
			source = getDocument().get();
			if (getParseResource() != null && !getParseResource().equals(getEditResource())) {
				TextFileDocumentProvider dp = new TextFileDocumentProvider();
				try {
					dp.connect(getParseResource());
					IDocument doc = dp.getDocument(getParseResource());
					source = doc.get();
					dp.disconnect(getParseResource());
				} catch (CoreException e) {
					// On a load failure the error is logged and the editor document text is parsed
					// instead.
					LogUtil.log(IStatus.ERROR, Messages.bind(Messages.Error_CannotLoadAssociatedFile, new Object[]{getParseResource().getFullPath().toString(), getEditResource().getFullPath().toString()  }), JFacePlugin.PLUGIN_ID, e);
				}

			}
		}
		return source;
	}

	/**
	 * Empty by default.
	 */
	protected void preparse() {
		//Can be optionally implemented by sub-class
	}

	public abstract void rerunCompilerTargetValidation();

	public ITextStylingHelper getColoringHelper() {
		return this.textStylingHelper;
	}

	public void updateParseResource(IResource resource, boolean resourceMatchesContents) {
		this.resource = resource;
		this.resourceMatchesContents = resourceMatchesContents;
		
        // Forces the next parseAll to initialize the controller again with the new resource's path
        // and project.
        initialized = false;
		
		if (parseController instanceof SectionedParseController<?>) {
			SectionedParseController<?> spc = (SectionedParseController<?>)parseController;
			spc.setParseResource(resource);
			// The marker replace map is reloaded for each new resource so the preparse uses that
			// resource's settings.
			Map map = PreprocessorIntegrationUtils.loadMarkerReplaceMap(resource);
			spc.setPreparseMarkerReplaceMap(map);
		}
	}

	public void addReconcilerEventListener(IReconcilerEventListener listener) {
		if (listeners != null) {
			listeners.add(listener);
		}
	}

	public void removeReconcilerEventListener(IReconcilerEventListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Returns the parse controller if it has been initialized
	 * @return initialized parse controller, null if it hasn't been initialized yet
	 */
	public IParseController getParseController() {
		return getParseController(false);
	}
	/**
	 * Returns the parse controller.
	 * The boolean passed allows you to disable / enable the check that the strategy has been initialized.
	 * @param returnEvenIfUninitialized return the parse controller even if it hasn't been initialized yet
	 * @return the parse controller, or null if it hasn't been initialized and returnEvenIfUninitialized is false
	 */
	public IParseController getParseController(boolean returnEvenIfUninitialized) {
		// The flag is false before the first parse and again after updateParseResource or
		// reInitializeParseController, so callers get null during those windows unless they pass
		// true.
		if (!initialized) {
			//don't return the parse controller if it hasn't been initialized yet
			if (!returnEvenIfUninitialized) {
				//allow callers to specify that they do want to get it
				return null;
			}
		}
		return parseController;
	}

	public IResource getParseResource(){
		return resource;
	}
	
	public void setEditResource(IResource resource) {
		this.editResource = resource;
	}

	public IResource getEditResource() {
		return editResource;
	}

	public IDocument getDocument() {
		return document;
	}
	
	public void setMessageHandler(DelegateMessageHandler handler) {
		messageHandler.setHandler(handler);
	}
	
	public void setAnnotationModel(IAnnotationModel annotationModel) {
		if (parseController instanceof SectionedParseController<?>) {
			((SectionedParseController<?>)parseController).setAnnotationModel(annotationModel);
		}
	}

	public void setBlockMessages(boolean block) {
		this.messageHandler.setBlockMessages(block);
	}

	public boolean getBlockMessages() {
		// Reports false once dispose has cleared the handler.
		return (messageHandler == null) ? false : messageHandler.getBlockMessages();
	}

	public boolean doesResourceMatchContents() {
		return resourceMatchesContents;
	}

	protected void sendReconcilerEvent(int eventType) {
		// Recorded before the null check, so getLastSentEvent still reflects events sent after
		// dispose.
		this.lastSentEvent = eventType;
		if (listeners==null) {
			return;
		}
		for (Object listener : listeners.getListeners()) {
			((IReconcilerEventListener)listener).reconcilerEvent(eventType);
		}
	}

	protected IProgressMonitor getProgressMonitor(){
		return this.monitor;
	}

	public int getLastSentEvent() {
		return this.lastSentEvent;
	}

	public void event(String eventType, Object eventInfo) {
		Tracer.trace(ReconcilingStrategy.class, 3, "event(): eventType:"+eventType+" resource:"+getParseResource());
		// Only the two lexer event names map to reconciler events; any other name leaves -1 and
		// nothing is sent.
		int event = -1;
		if ("LEXING_STAGE1_COMPLETE".equals(eventType)) {
			event = IReconcilerEventListener.LEX_OF_MAIN_RESOURCE_COMPLETE;
		} else if ("LEXING_COMPLETE".equals(eventType)) {
			event = IReconcilerEventListener.LEX_OF_ALL_RESOURCES_COMPLETE;
		}
		
		//don't send lexing complete events if the progress monitor has been cancelled
		if (event > 0 && !getProgressMonitor().isCanceled()) {
			sendReconcilerEvent(event);
		}
	}

	public boolean isInitialReconciliationComplete() {
		return initialReconciliationComplete;
	}

	public void reInitializeParseController() {
		// The next parseAll re-initializes the controller, and canceling the current monitor stops
		// parseAll from reloading styling with it.
		initialized = false;
		if (parseControllerMonitor != null) {
		   parseControllerMonitor.setCanceled(true);
		}  
	}

	public void documentAboutToBeChanged(DocumentEvent event) {
	}

	public void documentChanged(DocumentEvent event) {
		// Edits are queued on the controller here; they are not parsed until the next reconcile.
		if (parseController instanceof SectionedParseController<?>) {
			((SectionedParseController<?>)parseController).queueDocumentEvent(event);
		}
    }
	
	public void clearMessages() {
		// Both the handler's messages and the controller's subsection messages are cleared.
		messageHandler.clearMessages();
		if (parseController instanceof SectionedParseController<?>) {
			((SectionedParseController<?>)parseController).clearSubSectionMessages();
		}
	}

}
