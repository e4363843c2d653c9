package com.ibm.systemz.common.jface.editor.util;

import com.ibm.ftt.common.language.manager.outline.MarkElement;
import com.ibm.systemz.common.editor.parse.BaseParseController;
import com.ibm.systemz.common.jface.Tracer;
import com.ibm.systemz.common.jface.editor.SequenceNumberAutoEditStrategy;
import com.ibm.systemz.common.jface.editor.extension.IEditorAdapterFactory;
import com.ibm.systemz.common.jface.editor.extension.IEditorSupport;
import com.ibm.systemz.common.jface.editor.parse.ReconcilingStrategy;
import com.ibm.systemz.common.jface.quickfix.QuickFixableAnnotation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import lpg.runtime.IAst;

import org.eclipse.compare.IResourceProvider;
import org.eclipse.compare.ISharedDocumentAdapter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension2;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.help.AbstractHelpUI;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.texteditor.AnnotationPreference;
import org.eclipse.ui.texteditor.AnnotationPreferenceLookup;

public class SourceViewerUtil {
	public final static String copyright = "Licensed Materials - Property of IBM " + //$NON-NLS-1$
			"5724T07 (C) Copyright IBM Corp. 2010, 2023 All Rights Reserved. " + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or disclosure restricted by " + //$NON-NLS-1$
    		"GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
    
	private static HashMap<String, IEditorAdapterFactory> editorAdapterFactories = null;
	private static final String DEFAULT_EDITORADAPTERFACTORY_ID = "editorAdapterFactory.systemz"; //$NON-NLS-1$
	
	/**
	 * Configure auto-edit strategy of the input viewer: its verify and key listeners join the text widget.
	 * 
	 * @param tviewer
	 *            source viewer
	 */
	public static void configureAutoEditStrategy(SequenceNumberAutoEditStrategy numSeqStrategy, ITextViewer tviewer) {
		tviewer.getTextWidget().addVerifyListener(numSeqStrategy);
		tviewer.getTextWidget().addKeyListener(numSeqStrategy);

    }
    
    /**
     * Replace the given range of the document with the text provided, applying the sequence of document
     * commands created by the strategy.
     * 
     */
    public static void updateDocument(IDocument document, int offset, int length, String text, IRewriteTarget rewriteTarget, 
            SequenceNumberAutoEditStrategy strategy) {
        try {
            Stack<DocumentCommand> stack = strategy.createSequenceOfDocumentCommands(document, offset, length, text);
            // A compound change is opened only for more than one command, so a single undo reverts
            // the whole sequence. Setting rewriteTarget to null otherwise tells the finally block
            // not to call endCompoundChange.
            if (rewriteTarget != null && stack.size() > 1) {
                //multiple steps, so do a compound change
                rewriteTarget.beginCompoundChange();
            } else {
                //single step, so no compound change
                rewriteTarget = null;
            }
            //make the changes
            while (!stack.isEmpty()) {
                // Commands are applied in pop order, last pushed first. Each command's offset is
                // used as-is, so it must already account for the replacements applied before it.
                DocumentCommand dc = stack.pop();
                document.replace(dc.offset, dc.length, dc.text);
            }
        } catch (BadLocationException ble) {
            // A failed replace stops the remaining commands. Those already applied stay in the
            // document, and the compound change is still closed in the finally block.
            Tracer.trace(SourceViewerUtil.class, 1, ble.getLocalizedMessage(), ble);
            ble.printStackTrace();
        } finally {
        	//invoke end compound change if and only if begincompoundChange was invoked
            if (rewriteTarget != null) {
                rewriteTarget.endCompoundChange();
            }
        }
    }
	
	// Jump to location of given AST element in viewer
	public static void jumpToDeclaration(IAst declaration, ITextViewer viewer) {
		// Need to find line associated with given ast element
		if (viewer != null && !(viewer instanceof ProjectionViewer)) {						
		
			// Offsets come from the parse tokens, so they refer to the text the AST was parsed
			// from. The end offset is inclusive.
			int start = declaration.getLeftIToken().getStartOffset();
			int end = declaration.getRightIToken().getEndOffset();
			
			// This keeps the range non-negative when the right token ends before the left one
			// starts.
			if (end < start) end = start;

			jumpInViewer(viewer, start, end);
		}
	}

	public static void jumpInViewer(ITextViewer viewer, int start, int end) {
		// The view scrolls only when the range is not already fully visible.
		if (start < viewer.getTopIndexStartOffset() || end > viewer.getBottomIndexEndOffset()) {
			// move selection into visible section of the source viewer
			viewer.revealRange(start, end);
		}		
		// The end is inclusive, so the selection runs to end + 1.
		if (start >= viewer.getTopIndexStartOffset() || end <= viewer.getBottomIndexEndOffset()) {
			// highlight selection when it is at least partly within the visible section of the source viewer
			viewer.getTextWidget().setSelection(start, end + 1);
		}		
	}
	
	//AbstractTextEditor selectAndReveal
	public static void jumpToDeclaration(IAst declaration, AbstractTextEditor textEditor) {
		// Need to find line associated with given ast element
		if (textEditor != null) {				
		
			int start = declaration.getLeftIToken().getStartOffset();
			int end = declaration.getRightIToken().getEndOffset();
			
			if (end < start) end = start;

			// The end offset is inclusive, so the length is end - start + 1. For example, start 10
			// and end 14 select 5 characters.
			textEditor.selectAndReveal(start, end-start+1);
		}
	}
	
	/* 
	 * Computes the document offset of the mark element by locating its label
	 * (or prefix) in the line where the element starts.
	 */
	public static int getMarkElementOffset(MarkElement element, IDocument document)
	{
		// This stays 0 when the line lookup fails, so a bad line number yields the start of the
		// document.
		int realOffset = 0;
		
		//Get line offset where we know the markElement starts at
		int offset = element.getStart();
		try {
			// getStart() is used as a 1-based line number while IDocument lines are 0-based, hence
			// offset - 1.
			realOffset = document.getLineOffset(offset-1);
			
			//Check to see the beginning characters in line matches the element
			// get line length and text
			int lineLength = document.getLineLength(offset-1);
			// getLineLength counts the line delimiter, so the searched text includes it.
			String text = document.get(realOffset, lineLength);
						
			//Get element label
			String label = element.getLabel(null).trim();
			//Only the first word of the label is searched for in the line
			int space = label.indexOf(" "); //$NON-NLS-1$
			if (space > 0)  
				label = label.substring(0, space);
			// This is the first occurrence in the line, so a label word that also appears earlier
			// in the line is matched there.
			int index = text.indexOf(label);
			
			// The prefix is tried only when the label's first word is not in the line.
			if (index < 0 && element.getPrefix() != null)
			{
				index = text.indexOf(element.getPrefix());
			}
			// An index of 0 would leave realOffset at the line start anyway. For example, a label
			// found at index 4 on a line starting at 120 gives 124.
			if (index > 0)
			{
				realOffset = realOffset + index;
			}
		} catch (BadLocationException ble) {
			Tracer.trace(SourceViewerUtil.class, 1, ble.getLocalizedMessage(), ble);
			ble.printStackTrace();
		}

		return realOffset;
	}
	
	/**
	 * Looks for the best <code>QuickFixableAnnotation</code> or
	 * <code>SimpleMarkerAnnotation</code> at the offset.
	 * 
	 * @param pos the position to search at
	 * @return the <code>Position</code> of the first available or
	 *         <code>null</code> if there is none
	 */
	public static Position findAnnotationPositionAtOffset(ISourceViewer sourceViewer, int pos, List<String> annotationTypes)
	{
		IAnnotationModel model = sourceViewer.getAnnotationModel();

		if (model == null)
			return null;

		// look for quick fixable annotations
		Iterator<?> iter = null;
		// IAnnotationModelExtension2 narrows the iteration to annotations near the offset. Other
		// models yield every annotation, which the includes test filters.
		if (model instanceof IAnnotationModelExtension2)
			iter = ((IAnnotationModelExtension2) model).getAnnotationIterator(pos, pos, true, true);
		else
			iter = model.getAnnotationIterator();

		// find the best annotation to return
		Annotation best = null; // first best by category
		AnnotationPreferenceLookup annotationLookup = EditorsUI.getAnnotationPreferenceLookup();

		while (iter.hasNext())
		{
			Object o = iter.next();
			if (!(o instanceof Annotation))
				continue;

			Annotation annotation = (Annotation) o;
			Position posOfAnnotation = model.getPosition(annotation);
			// Position.includes holds for offset <= pos < offset + length. An annotation ending
			// exactly at pos, or one of length 0, is not a candidate.
			if (posOfAnnotation.includes(pos))
			{

				// A QuickFixableAnnotation wins at once, regardless of the type filter and
				// preferences, and replaces any earlier candidate.
				if (annotation instanceof QuickFixableAnnotation)
				{
					best = annotation;
					break;
				}
				else if (annotationTypes == null || annotationTypes.contains(annotation.getType()))
				{
					// Other annotations count only if their type is in annotationTypes (null
					// accepts any type) and their preference shows them as text or highlight.
					AnnotationPreference ap = annotationLookup.getAnnotationPreference(annotation);
					if (ap == null)
						;
					else if ((ap.getTextPreferenceKey() != null && EditorsUI.getPreferenceStore().getBoolean(ap.getTextPreferenceKey())) ||
							(ap.getHighlightPreferenceKey() != null && EditorsUI.getPreferenceStore().getBoolean(ap.getHighlightPreferenceKey())))
					{
						// Annotations without text are never chosen.
						if (annotation.getText() == null)
							;
						else if (best == null || annotationLookup.getAnnotationPreference(best).getPresentationLayer() < ap.getPresentationLayer())
						{
							// Among candidates the higher presentation layer wins, and on a tie
							// the earlier one is kept.
							best = annotation;
						}
					}
				}
			}
		}
		if (best != null)
			return model.getPosition(best);
		return null;
	}
	
	/**
	 * Finds an annotation at the offset+length region contained in
	 * <code>region</code>, and then returns that annotation
	 * @param sourceViewer
	 * @param region
	 * @param annotationTypes
	 * @return the matching annotation, or <code>null</code> if there is none
	 */
	public static Annotation findAnnotationAtMatchingRegion(ISourceViewer sourceViewer, IRegion region, List<String> annotationTypes)
	{
		IAnnotationModel model = sourceViewer.getAnnotationModel();

		if (model == null)
			return null;

		// look for quick fixable annotations
		Iterator<?> iter = null;
		if (model instanceof IAnnotationModelExtension2)
			iter = ((IAnnotationModelExtension2) model).getAnnotationIterator(region.getOffset(), region.getLength(), true, true);
		else
			iter = model.getAnnotationIterator();

		// find the best annotation to return
		Annotation best = null; // first best by category
		AnnotationPreferenceLookup annotationLookup = EditorsUI.getAnnotationPreferenceLookup();

		while (iter.hasNext())
		{
			Object o = iter.next();
			if (!(o instanceof Annotation))
				continue;

			Annotation annotation = (Annotation) o;
			Position posOfAnnotation = model.getPosition(annotation);
			// Only an annotation whose position equals the region exactly is a candidate.
			// Overlapping or enclosing annotations are ignored, and the choice among candidates
			// follows the same rules as findAnnotationPositionAtOffset.
			if (posOfAnnotation.getOffset() == region.getOffset()
					&& posOfAnnotation.getLength() == region.getLength())
			{

				if (annotation instanceof QuickFixableAnnotation)
				{
					best = annotation;
					break;
				}
				else if (annotationTypes == null || annotationTypes.contains(annotation.getType()))
				{
					AnnotationPreference ap = annotationLookup.getAnnotationPreference(annotation);
					if (ap == null)
						;
					else if ((ap.getTextPreferenceKey() != null && EditorsUI.getPreferenceStore().getBoolean(ap.getTextPreferenceKey())) ||
							(ap.getHighlightPreferenceKey() != null && EditorsUI.getPreferenceStore().getBoolean(ap.getHighlightPreferenceKey())))
					{
						if (annotation.getText() == null)
							;
						else if (best == null || annotationLookup.getAnnotationPreference(best).getPresentationLayer() < ap.getPresentationLayer())
						{
							best = annotation;
						}
					}
				}
			}
		}
		
		// This returns the annotation itself, not its position.
		return best;
	}

	/**
	 * The help UI is cached after the first successful creation. While none can be created, each
	 * call searches the registry again.
	 */
	private static AbstractHelpUI helpUI = null;
	
	private static AbstractHelpUI getHelpUI() {
		if( helpUI == null) {
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint ep = registry.getExtensionPoint("org.eclipse.ui.helpSupport"); //$NON-NLS-1$

			IExtension[] extensions = ep.getExtensions();
			if (extensions.length > 0) {
				// Only the first contribution to helpSupport, and its first configuration element,
				// are used.
				IExtension helpExtension = extensions[0];
				
				IConfigurationElement[] configElements = helpExtension.getConfigurationElements();
				IConfigurationElement element = configElements[0];
				
				try {
					Object executableExtension = element.createExecutableExtension("class"); //$NON-NLS-1$
					if (executableExtension instanceof AbstractHelpUI) {
						helpUI = (AbstractHelpUI)executableExtension;
					}
				}
				catch (CoreException ce) {
					Tracer.trace(SourceViewerUtil.class, 1, ce.getLocalizedMessage(), ce);
					ce.printStackTrace();
				}
			}
		}		
		return helpUI;
	}

	
	/**
	 * Launches help for the given token, using the given reconcilingStrategy's parse controller.
	 * 
	 * @param token
	 * @param tokenOffset
	 * @param language
	 * @param strategy
	 * @param editorSupport
	 */
	public static void launchLanguageSensitiveHelp(String token, int tokenOffset, String language, ReconcilingStrategy strategy, IEditorSupport editorSupport)
	{
		if (editorSupport != null)
		{
			IFile file = (IFile) strategy.getParseResource();
			BaseParseController parseController = (BaseParseController) strategy.getParseController();
			String page = editorSupport.getLanguageSensitiveHelpPage(token, language, file, tokenOffset, parseController);
			if (page != null)
			{
				getHelpUI().displayHelpResource(page);
			}
		}
	}
    
    
    // Load a single editor support object in the editor case
	// The preferred adapter factory is tried first, then any default adapter, then the
	// default systemz adapter factory, and finally the first non-null adapter of any factory.
	public static IEditorSupport loadEditorSupport(Object input, String preferredEditorAdapterFactoryId) {
		IEditorSupport editorSupport = null;
		
		// The factory map is built once, on first use, and is not rebuilt afterwards.
		if (editorAdapterFactories == null) {
			loadEditorAdapterFactories();
		}
		
		// The preferred id must equal an extension's unique identifier, since that is the map key.
		if (preferredEditorAdapterFactoryId != null && editorAdapterFactories != null && editorAdapterFactories.containsKey(preferredEditorAdapterFactoryId)) {
			
			IEditorAdapterFactory factory = editorAdapterFactories.get(preferredEditorAdapterFactoryId);
			Object adapter = factory.getAdapter(input, IEditorSupport.class);
			if (adapter != null && adapter instanceof IEditorSupport) {
				editorSupport =  (IEditorSupport)adapter;
			}	
		}
		
		if (editorSupport == null) {
			// Every factory is asked for a default adapter before the systemz factory is asked for
			// a plain one.
			editorSupport = loadDefaultEditorSupport(input);
		}
		
		if (editorSupport == null && editorAdapterFactories != null && editorAdapterFactories.containsKey(DEFAULT_EDITORADAPTERFACTORY_ID)) {
			IEditorAdapterFactory factory = editorAdapterFactories.get(DEFAULT_EDITORADAPTERFACTORY_ID);
			Object adapter = factory.getAdapter(input, IEditorSupport.class);
			if (adapter != null && adapter instanceof IEditorSupport) {
				editorSupport =  (IEditorSupport)adapter;
			}	
		}
		
		if (editorSupport == null) {	
			editorSupport = loadAnyEditorSupport(input);
		}
		
		return editorSupport;
	}
    
	/**
	 * Loads a reference to <code>IFile</code> for the given compare element, or <code>null</code> if the element does
	 * not correspond to a workspace-relative object.
	 * 
	 * <p>For local object's, does not take input from the workspace, so changes to the local object will not be captured
	 * via local file -- use the filesystem API's to read input from the file if necessary</p>
	 * 
	 * @param compareElement
	 * @return the workspace file, or <code>null</code>
	 */
	public static IFile loadFileReferenceForCompareElement(Object compareElement) {
		IFile file = null;
		// A direct workspace resource is preferred over the shared document key.
		if( compareElement instanceof IResourceProvider ) {
			IResource resource = ((IResourceProvider)compareElement).getResource();
			if( resource instanceof IFile )
				return (IFile)resource;
		}
		
		if( compareElement instanceof IAdaptable ) {
			Object adapter = ((IAdaptable)compareElement).getAdapter(ISharedDocumentAdapter.class);
			if( adapter != null && adapter instanceof ISharedDocumentAdapter ) {
				ISharedDocumentAdapter docAdapter = (ISharedDocumentAdapter)adapter;
				if( docAdapter != null ) {
					IEditorInput input = docAdapter.getDocumentKey(compareElement);
					if( input != null && input instanceof IStorageEditorInput ) {
						try {
							IStorage storage = ((IStorageEditorInput)input).getStorage();
							// A storage with no full path cannot be mapped to a workspace file.
							if( storage.getFullPath() == null ) {
								return null;
							}
							// getFile only builds a handle, so exists() decides whether the file
							// is really in the workspace.
							file = ResourcesPlugin.getWorkspace().getRoot().getFile(storage.getFullPath());
							if( file == null || !file.exists() ) {
								return null;
							}
							return file;
						} catch( CoreException e ) {
							Tracer.trace(SourceViewerUtil.class, 1, "loadFileReferenceForCompareElement", e);
							return null;
						}
					}
				}
			}			
		}
		
		return null;
	}
	
	// Load an editor support in the compare case
	// In the compare case, there could be three inputs, an ancestor, a lefthand and a right hand. 
	// The order in which we look for these editors is the left, right and then ancestor. If the lookup
	// in any of those three return null, we will then use the extension point to find any one that is not null.	
	public static IEditorSupport loadEditorSupport(Object ancestor, Object left, Object right) {
		// First try finding the Editor support from the default adapters.

		IEditorSupport editorSupport = loadDefaultEditorSupport(left);
    	// All three inputs are tried for a default adapter before any is tried for a plain one. So
    	// a default adapter found for the ancestor wins over a plain adapter for the left side.
    	if (editorSupport == null) {
    		editorSupport = loadDefaultEditorSupport(right);
    	}
    	if (editorSupport == null) {
    		editorSupport = loadDefaultEditorSupport(ancestor);
    	}

    	// Second try finding it from any adapter
    	if (editorSupport == null) {
    	    editorSupport = loadAnyEditorSupport(left);
    	}
    	if (editorSupport == null) {
    		editorSupport = loadAnyEditorSupport(right);
    	}
    	if (editorSupport == null) {
    		editorSupport = loadAnyEditorSupport(ancestor);
    	}

    	return editorSupport;
    }

	/*
	 * Look for an IEditorSupport from one of the available Adapter Factories using 
	 * the input as the Adaptable.
	 */
    private static IEditorSupport loadDefaultEditorSupport(Object input) {
		if (editorAdapterFactories == null) {
			loadEditorAdapterFactories();
		}
		IEditorSupport editorSupport = null;

		if (editorAdapterFactories != null) {
			// The factories are visited in HashMap order, not registration order. When several
			// factories offer an adapter, which one wins is not defined.
			Iterator<IEditorAdapterFactory> iter = editorAdapterFactories.values().iterator();

			while(iter.hasNext()){
				IEditorAdapterFactory factory = iter.next();
				if (factory.hasDefaultAdapter(input, IEditorSupport.class)) {
					Object adapter = factory.getAdapter(input, IEditorSupport.class);
					if (adapter != null && adapter instanceof IEditorSupport) {
						editorSupport =  (IEditorSupport)adapter;
						break;
					}
				}
			}
		}
	
		return editorSupport;
	}

    /*
     * This will look for IEditorSupport from the first adapter that can adapt
     * it back to the factory
     */
    private static IEditorSupport loadAnyEditorSupport(Object input) {

		if (editorAdapterFactories == null) {
			loadEditorAdapterFactories();
		}
		IEditorSupport editorSupport = null;

		if (editorAdapterFactories != null) {
			Iterator<IEditorAdapterFactory> iter = editorAdapterFactories.values().iterator();

			while(iter.hasNext()){
				IEditorAdapterFactory factory = iter.next();
				Object adapter = factory.getAdapter(input, IEditorSupport.class);
				if (adapter != null && adapter instanceof IEditorSupport) {
					editorSupport =  (IEditorSupport)adapter;
					break;
				}
			}
		}

    	
    	return editorSupport;
	}
  

	/*
	 * Initialize the editor factories. This will use the 
	 * com.ibm.systemz.common.jface.editorAdapterFactory extension point registry
	 * to find out which editor adapter factories are available and store it in a hashmap. 
	 */
	private static void loadEditorAdapterFactories()
	{
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint ep = registry.getExtensionPoint("com.ibm.systemz.common.jface.editorAdapterFactory"); //$NON-NLS-1$

		IExtension[] extensions = ep.getExtensions();
		editorAdapterFactories = new HashMap<String, IEditorAdapterFactory>(extensions.length);

		for(int i = 0; i < extensions.length; i++) {
			IExtension extension = extensions[i];
			
			IConfigurationElement[] configElements = extension.getConfigurationElements();
			// Check if we have an extension id set
			if (extension.getUniqueIdentifier() != null) {
				for(int j = 0; j < configElements.length; j++) {
					
					IConfigurationElement element = configElements[j];
					
					if (element.getName().equalsIgnoreCase("editorAdapterFactory")) { //$NON-NLS-1$
						
						try {
							Object adapterFactory = element.createExecutableExtension("class"); //$NON-NLS-1$
		
							if (adapterFactory instanceof IEditorAdapterFactory) {
								
								String ext = extension.getUniqueIdentifier().toString();
								IEditorAdapterFactory adFac = (IEditorAdapterFactory)adapterFactory;

								String priorityStr = element.getAttribute("priority"); //$NON-NLS-1$
								Integer priority = new Integer(0);
								
								if (priorityStr != null) {
									 priority = new Integer(priorityStr);
								}

								// Add the adapter factory, keyed by its extension id.
								editorAdapterFactories.put(ext, adFac);
							}
						}
						catch (CoreException ce) {
							// A factory that cannot be created is left out, and the remaining ones
							// still load.
							ce.printStackTrace();
							Tracer.trace(SourceViewerUtil.class, 1, ce.getLocalizedMessage(), ce);
						}
					}
				}
			}
		}
	}


	
}
