package com.ibm.systemz.common.jface.editor.parse;

import com.ibm.ftt.common.language.manager.outline.MarkElement;
import com.ibm.systemz.common.editor.parse.BaseParseController;
import com.ibm.systemz.common.editor.parse.PreprocessorIntegrationUtils;
import com.ibm.systemz.common.editor.parse.SectionedPrsStream;
import com.ibm.systemz.common.editor.parse.SubSectionMessageHandler;
import com.ibm.systemz.common.editor.util.LanguageMetadataUtil;
import com.ibm.systemz.common.jface.Tracer;
import com.ibm.systemz.common.jface.editor.extension.IRelativeFileEditorInput;
import com.ibm.systemz.common.jface.editor.util.SourceViewerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lpg.runtime.IAst;
import lpg.runtime.IMessageHandler;
import lpg.runtime.IToken;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.AssertionFailedException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.services.IDisposable;
import org.eclipse.ui.texteditor.ITextEditor;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Keeps folds, the highlight range and resource markers of one editor in step with reconciler
 * events and selection changes; subclasses supply the processing of the lex stream and AST.
 */
public abstract class AbstractAnnotationAndMarkerManager implements IDisposable,
		IReconcilerEventListener, ISelectionChangedListener {

	public static final String copyright = "Licensed Materials - Property of Example Corp "
			+ "5724T07 "
			+ "(C) Copyright Example Corp. 2010, 2023 "
			+ "All Rights Reserved. "
			+ "US Government Users Restricted Rights - "
			+ "Use, duplication or disclosure restricted by "
			+ "GSA ADP Schedule Contract with Example Corp.";

	protected ProjectionAnnotationModel projectionAnnotationModel;

	protected ITextEditor editor;
	protected IResource resource;

	protected ReconcilingStrategy strategy;
	protected String substituteRelativePathDisplayString = null;
	/**
	 * Set by saveRequested and consumed by the next processResource call.
	 */
	private String textAtSaveRequest = null;

	/**
	 * Selection changes do not update highlights until this becomes RECONCILIATION_COMPLETE.
	 */
	protected int lastReconcilerEventType = LEX_BEGINING;
	protected int lastOffset = 0;
	protected boolean forceHighglightRangeChange = false;
	protected boolean disposed = false;

	protected ArrayList<Position> foldableRegions = new ArrayList<Position>();
	protected ArrayList<Position> highlightRegions = new ArrayList<Position>();

	private ResourceChangeListener resourceChangeListener = null;

	public static final String OCCURRENCE_ANNOTATION = "org.eclipse.jdt.ui.occurrences";//$NON-NLS-1$
	public static final String WRITE_OCCURRENCE_ANNOTATION = "org.eclipse.jdt.ui.occurrences.write";//$NON-NLS-1$

	protected static final String ECLIPSE_THEME_PLUGIN_ID = "org.eclipse.e4.ui.css.swt.theme";//$NON-NLS-1$
	protected static final String ECLIPSE_ANNOTATION_PLUGIN_ID = "org.eclipse.ui.editors";//$NON-NLS-1$
	protected static final String THEME_ID_KEY = "themeid";//$NON-NLS-1$
	protected static final String DEFAULT_KEY = "DEFAULT";//$NON-NLS-1$
	protected static final String REMOTE_MARKER_COLOR_KEY = "RemoteMarkerColor";//$NON-NLS-1$

	public AbstractAnnotationAndMarkerManager(ITextEditor editor, ReconcilingStrategy strategy) {
		this.editor = editor;
		this.strategy = strategy;
		// Registers for reconciler events at once; the resource and projection model are only set
		// by setEditorInput.
		strategy.addReconcilerEventListener(this);
	}

	public void setEditorInput(IEditorInput input) {

		// Registered once per manager, even when the input changes several times.
		if (resourceChangeListener == null) {
			resourceChangeListener = new ResourceChangeListener();
			ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceChangeListener,
					IResourceChangeEvent.POST_CHANGE);
		}

        projectionAnnotationModel = editor.getAdapter(ProjectionAnnotationModel.class);
		resource = null;
		substituteRelativePathDisplayString = null;

		// Regions of the previous input are dropped before the new one is processed.
		foldableRegions.clear();
		highlightRegions.clear();

		/*
		 * Get the IResource from a file editor input and process its markers.
		 */
		if (resource == null && editor.getEditorInput() instanceof IFileEditorInput) {
			resource = ((IFileEditorInput) editor.getEditorInput()).getFile();
			if (resource != null) {
				processResource();
			}
		}

		/* For substitutes of IFileEditorInput instances, set the originating file & path
		 */
		if (editor.getEditorInput() instanceof IRelativeFileEditorInput) {
			// Used as the marker path shown for markers created by replaceMarkers.
			substituteRelativePathDisplayString = ((IRelativeFileEditorInput) editor
					.getEditorInput()).getRelativePathDisplayString();
		}
	}

	// {{{ CALLBACKS FROM RECONCILER EVENT METHOD

	/**
	 * Process the current lex stream for marks etc. It is up to the implementor of
	 * this method to start a Job or Thread to do the actual work. The thread or job should 
	 * check for lexer access completed before attempting to process the 
	 * stream (e.g. in worst case scenario until the AST is constructed and LexStream
	 * is also available. 
	 * 
	 */
	public abstract void processLexStream();

	/**
	 * Process the current AST for marks etc. It's up to the implementor of this
	 * method to start a Job or Thread to do the actual work. 
	 * 
	 */
	public abstract void processAst();

	/** 
	 * Process the mark occurrences item whenever a selection
	 * change occurs
	 * @param offset The current editor cursor offset.
	 */
	protected abstract void updateMarkOccurrences(int offset);

	/**
	 * Recreate the Eclipse resource markers. 
	 * 
	 * @param resource
	 * @param text
	 */
	protected abstract void updateResourceMarkers(IResource resource, String text);

	// }}}

	public void forceHighlightRangeChange(int offset) {
		// Makes the next update recompute the range even if the offset is inside the current one.
		forceHighglightRangeChange = true;
		updateHighlightRange(offset);
	}

	public String getCurrentDocumentText() {
		// Null when the editor, provider, input or document is missing.
		String currentDocumentText = null;
		if (editor != null && editor.getDocumentProvider() != null && editor.getEditorInput() != null
				&& editor.getDocumentProvider().getDocument(editor.getEditorInput()) != null) {
			currentDocumentText = editor.getDocumentProvider().getDocument(editor.getEditorInput()).get();
		}

		return currentDocumentText;
	}

	public void updateHighlightRange(final int offset) {
		if (Display.getCurrent() == null) {
			// Editor access must happen on the UI thread, so other threads rerun this there and
			// block until it finishes.
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					updateHighlightRange(offset);
				}
			});
			return;
		}

		IRegion current = editor.getHighlightRange();
		// Inside the current range the update is skipped only when there is no AST or the editor
		// shows the range only; the force flag bypasses this shortcut.
		if (!forceHighglightRangeChange && current != null && offset >= current.getOffset()
				&& offset <= current.getOffset() + current.getLength()) {
			if (strategy.getParseController() == null || strategy.getParseController().getCurrentAst() == null) {
				return;
			}

			if (editor.showsHighlightRangeOnly()) {
				return;
			}
		}

		// The force flag applies to one update only.
		forceHighglightRangeChange = false;

		if (editor.getDocumentProvider() != null) {
			IDocument doc = editor.getDocumentProvider().getDocument(editor.getEditorInput());

			Position p = null;

			// find smallest (inner-most) containing subrange and make it the set
			// range
			for (Position position : highlightRegions) {
				// Both ends are inclusive and the shortest containing region wins; on equal length
				// the first in the list is kept. Example: regions (10, 40) and (20, 10) with
				// offset 25 choose (20, 10).
				if (position.getOffset() <= offset && position.getOffset() + position.getLength() >= offset
						&& (p == null || p.getLength() > position.getLength())) {
					p = position;
				}
			}

			if (p != null) {

				try {
					// The range is only replaced when its first or last line changes, so moves
					// within the same lines cause no redraw.
					if (current == null
							|| doc.getLineOfOffset(current.getOffset()) != doc.getLineOfOffset(p.getOffset())
							|| doc.getLineOfOffset(current.getOffset() + current.getLength()) != doc
									.getLineOfOffset(p.getOffset() + p.getLength())) {

						if (editor.showsHighlightRangeOnly()) {
							editor.resetHighlightRange();
							editor.setHighlightRange(p.getOffset(), p.getLength(), true);
						} else {
							editor.setHighlightRange(p.getOffset(), p.getLength(), false);
						}

					}
				} catch (BadLocationException e) {
					Tracer.trace(AbstractAnnotationAndMarkerManager.class, 1, e.getLocalizedMessage(), e);
				}

			} else {

				if (editor.showsHighlightRangeOnly()) {
					// With no containing region in range-only mode the whole text is shown again
					// and the cursor selection is revealed.
					ITextSelection selection = (ITextSelection) editor.getSelectionProvider().getSelection();
					editor.resetHighlightRange();
					editor.selectAndReveal(selection.getOffset(), selection.getLength());
				} else {
					editor.resetHighlightRange();
				}
			}
		}

	}

	/**
	 * 
	 * Add any 'folding' regions using the captured region list
	 */
	public void updateFoldingRegions() {

		// Folding needs both a projection model and a current AST; otherwise the existing folds
		// are left alone.
		if (projectionAnnotationModel == null || strategy.getParseController() == null
				|| strategy.getParseController().getCurrentAst() == null) {
			return;
		}

		// Collect current projection annotations
		Vector<Annotation> deletions = new Vector<Annotation>();

		// Every existing annotation starts as a deletion; those that match a new region by start
		// and end line are taken back out, so they survive with their collapsed state.
		Iterator<?> existingAnnotationsIterator = projectionAnnotationModel.getAnnotationIterator();

		while (existingAnnotationsIterator.hasNext()) {
			deletions.add((Annotation) existingAnnotationsIterator.next());
		}

		Map<Annotation, Position> additions = new HashMap<Annotation, Position>();

		// Loop once for all section points keeping track of annotations matching
		// existing regions
		// and adding new ones for new instances
		final IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());

		for (Position pos : foldableRegions) {
			// Search for existing annotation and remove from deletions vector
			Annotation matchingAnnotation = findMatchingProjectionAnnotation(document, deletions, pos.offset, pos.offset
					+ pos.length);

			if (matchingAnnotation == null) {
				// Create a new projection annotation for folding
				additions.put(new ProjectionAnnotation(), pos);
			} else {
				// Matching is by lines, not offsets, so edits inside a line keep the annotation; a
				// second region on the same lines no longer finds it and gets a new one.
				deletions.remove(matchingAnnotation);
			}

		}

		// When all complete indicate the changes via additions/deletions
		projectionAnnotationModel.modifyAnnotations(deletions.toArray(new Annotation[0]), additions, null);
	}

	/**
	 * Locate an existing annotation whose start and end lines match the
	 * lines of the offsets provided.
	 * 
	 * @param document
	 * @param existingAnnotations
	 * @param sectionStartOffset
	 * @param endOffset
	 * @return the first matching annotation, or null if none matches
	 */
	protected Annotation findMatchingProjectionAnnotation(IDocument document, Vector<Annotation> existingAnnotations,
			int sectionStartOffset, int endOffset) {
		Annotation matchingAnnotation = null;
		try {
			// A BadLocationException on any annotation ends the whole search and returns null, so
			// the region gets a new annotation.
			for (Annotation existing : existingAnnotations) {
				Position exPos = projectionAnnotationModel.getPosition(existing);
				if ((document.getLineOfOffset(sectionStartOffset) == document.getLineOfOffset(exPos.getOffset()) && (document
						.getLineOfOffset(endOffset) == document.getLineOfOffset(exPos.getOffset() + exPos.getLength())))) {
					matchingAnnotation = existing;
					break;
				}
			}
		} catch (BadLocationException ble) {
			Tracer.trace(AbstractAnnotationAndMarkerManager.class, 1, ble.getLocalizedMessage(), ble);
		}
		return matchingAnnotation;
	}

	/**
	 * Updates the list of markers (matching markerID) for the current
	 * IResource
	 * 
	 * @param newMarkers
	 *            Map of new markers to insert (keys are line numbers, values are
	 *            pairs with message and priority)
	 * @param oldMarkers
	 *            array of existing markers to delete unless unchanged
	 * @param markerID
	 *            ID type of marker to create
	 */
	protected synchronized void replaceMarkers(Map<Integer, String[]> newMarkers, IMarker[] oldMarkers, String markerID) {

		if (resource != null) {
			try {

				for (IMarker oldMarker : oldMarkers) {

					boolean deleteOldMarker = true;

					int oldLine = oldMarker.getAttribute(IMarker.LINE_NUMBER, -1);
					// Markers without a line attribute read as -1 and are always deleted.
					if (oldLine > -1 && newMarkers.containsKey(oldLine)) {
						String[] newMarker = newMarkers.get(oldLine);
						if (oldMarker.getAttribute(IMarker.MESSAGE, "").equals(newMarker[0])) {
							// Priority is compared as text, so newMarker[1] must be the plain
							// decimal form of the priority, e.g. "2", or an otherwise identical
							// marker is deleted and recreated.
							if (("" + oldMarker.getAttribute(IMarker.PRIORITY, -1)).equals(newMarker[1])) {
								deleteOldMarker = false;
								// No change in the mark, so keep existing one
								// and adjust the new data
								newMarkers.remove(oldLine);
							}
						}

					}

					if (deleteOldMarker) {
						oldMarker.delete();
					}
				}

				for (int lineNumber : newMarkers.keySet()) {
					IMarker marker = resource.createMarker(markerID);
					marker.setAttribute(IMarker.TRANSIENT, false);
					marker.setAttribute(IMarker.USER_EDITABLE, false);
					marker.setAttribute(IMarker.MESSAGE, newMarkers.get(lineNumber)[0]);
					// newMarker[1] must parse as an int; a NumberFormatException is not caught by
					// the CoreException handler and ends the update part way.
					marker.setAttribute(IMarker.PRIORITY, Integer.valueOf(newMarkers.get(lineNumber)[1]));
					marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);

					/* Did we substitute a new relative path during initialization? Update the path for the marker.
					 */
					if (substituteRelativePathDisplayString != null) {
						marker.setAttribute("org.eclipse.ui.views.markers.path", substituteRelativePathDisplayString); //$NON-NLS-1$
					}
				}
			} catch (CoreException e) {
				Tracer.trace(AbstractAnnotationAndMarkerManager.class, 1, e.getLocalizedMessage(), e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Scans the text for the occurrence of a task tag as delineated by word
	 * perimeters (non letter or digit, beginning or end of text)
	 * 
	 * @param text
	 *            The text to be searched
	 * @param tag
	 *            The tag to find
	 * @param caseSensitive
	 *            If true the tag match needs to be case sensitive, else case
	 *            insensitive
	 * 
	 * @return The offset of the located tag in the text provided or -1 if no
	 *         match is found
	 */
	protected int getIndexOfTaskTag(String text, String tag, boolean caseSensitive) {
		int index = 0;

		// Both sides are upper-cased per character, so the returned index is valid in the caller's
		// original text.
		if (caseSensitive == false) {
			text = toUpperCaseEachCharacter(text);
			tag = toUpperCaseEachCharacter(tag);
		}

		// Ends when indexOf returns -1 (no bounded match, so -1 is returned) or on the first match
		// with a non-letter-or-digit, or the text edge, on both sides.
		do {

			index = text.indexOf(tag, index);

			if (index != -1) {
				if (index == 0 || (Character.isLetterOrDigit(text.charAt(index - 1)) == false)) {
					if (index + tag.length() == text.length()
							|| (Character.isLetterOrDigit(text.charAt(index + tag.length())) == false)) {
						break;
					}
				}
				index += tag.length();
			}
		} while (index != -1);

		return index;
	}

	/**
	 * Upper-cases each character alone, so that the text keeps its length and
	 * its offsets (String.toUpperCase can turn one character into two)
	 */
	private static String toUpperCaseEachCharacter(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = Character.toUpperCase(chars[i]);
		}
		return new String(chars);
	}

	// {{{ DISPOSE

	/**
	 * @see org.eclipse.ui.services.IDisposable#dispose()
	 */
	public void dispose() {
		if (resourceChangeListener != null) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceChangeListener);
		}

		projectionAnnotationModel = null;
		// Checked by the processAst thread before it starts work.
		disposed = true;

		highlightRegions.clear();
		foldableRegions.clear();
	}

	// {{{ RECONCILER EVENT HANDLING

	/**
	 * On event type 5, spawns a thread to process the AST once an annotation
	 * model is available. On event type 7, clears the projection annotations
	 * and the highlight range.
	 * 
	 * @see com.ibm.systemz.common.jface.editor.parse.IReconcilerEventListener#reconcilerEvent(int)
	 */
	public void reconcilerEvent(int eventType) {
		// Recorded before handling, since selectionChanged only updates highlights and occurrences
		// after reconciliation completes.
		lastReconcilerEventType = eventType;
		if (eventType == RECONCILIATION_COMPLETE) {

			// The projection model may not have been available when setEditorInput ran, so it is
			// fetched again here.
			if (projectionAnnotationModel == null) {
				projectionAnnotationModel = editor
						.getAdapter(ProjectionAnnotationModel.class);
			}

			if (editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput()) != null) {

				/*
				 * Implementor of updating class can choose how to handle job
				 * launch.
				 */
				new Thread() {
					public void run() {
						try {
							if (!disposed) {
								processAst();
							}
						} catch (NullPointerException npe) {
							if (!disposed) {
								Tracer.trace(AbstractAnnotationAndMarkerManager.class, 1, npe
										.getLocalizedMessage(), npe);
								npe.printStackTrace();
							} else {
								Tracer.trace(AbstractAnnotationAndMarkerManager.class, 2, npe
										.getLocalizedMessage(), npe);
							}
						}
					}
				}.start();
			}
		} else if (eventType == AST_CACHE_CLEARED) {
			// Clears the folds and highlight range that belonged to the cleared AST.
			if (projectionAnnotationModel != null) {
				projectionAnnotationModel.removeAllAnnotations();
			}
			editor.resetHighlightRange();
		}

	}

	public void selectionChanged(SelectionChangedEvent event) {
		ISelection selection = event.getSelection();

		// ensure only perform highlight ranges if there is an annotation model
		if (editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput()) == null) {
			// Basic update and manipulations don't occur until the annotation
			// model becomes available
			return;
		}

		if (selection instanceof ITextSelection) {
			lastOffset = ((ITextSelection) selection).getOffset();
			if (this.lastReconcilerEventType == RECONCILIATION_COMPLETE) {
				updateHighlightRange(lastOffset);

				updateMarkOccurrences(lastOffset);
			}
		} else if (selection instanceof IStructuredSelection
				&& ((IStructuredSelection) selection).getFirstElement() instanceof MarkElement) {
			// If the editor is 'shows highlight regions only', then adjust the
			// context element
			// to display
			if (editor.showsHighlightRangeOnly()) {
				MarkElement element = (MarkElement) ((IStructuredSelection) selection).getFirstElement();

				IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
				int realOffset = SourceViewerUtil.getMarkElementOffset(element, document);
				// Forced so the range moves even when the element lies inside the current range.
				forceHighglightRangeChange = true;
				updateHighlightRange(realOffset);

			}
		}
	}

	public int getLastReconcilerEventType() {
		return lastReconcilerEventType;
	}

	private class ResourceChangeListener implements IResourceChangeListener {
		public void resourceChanged(IResourceChangeEvent event) {

			// check this first and get out quickly
			if (resource == null || event.getType() != IResourceChangeEvent.POST_CHANGE) {
				return;
			}

			IResourceDelta workspacedelta = event.getDelta();

			// only handle workspace deltas
			if (workspacedelta == null) {
				return;
			}

			IResourceDelta resourceDelta = workspacedelta.findMember(resource.getFullPath());
			// Only process if the resource's markers changed
			if (resourceDelta == null || resourceDelta.getKind() != IResourceDelta.CHANGED
					|| (resourceDelta.getFlags() & IResourceDelta.MARKERS) != IResourceDelta.MARKERS) {
				return;
			}

			processResource();

			return;
		}
	}

	private void processResource() {

		// use the text captured at save request, else the current document text
		if (textAtSaveRequest == null && editor.getDocumentProvider() != null) {
			textAtSaveRequest = editor.getDocumentProvider().getDocument(editor.getEditorInput()).get();
		}

		final String text = textAtSaveRequest;
		textAtSaveRequest = null;

		if (text != null) {
			new Thread() {
				public void run() {
					// Wait up to 10 seconds for lexer access
					for (int i = 0; i < 10; i++) {
						if (strategy.getParseController() != null
								&& ((BaseParseController) strategy.getParseController()).getLexer() != null) {

							break;
						}

						try {
							sleep(1000);
						} catch (InterruptedException ie) {
						}
					}

					// If no lexer appears in time, the markers are not updated for this text.
					if (strategy.getParseController() != null
							&& ((BaseParseController) strategy.getParseController()).getLexer() != null) {
						updateResourceMarkers(resource, text);
					}
				}
			}.start();
		}

	}

	/**
	 * Captures a copy of the document text when a save is requested, so that
	 * the next resource marker update uses the text as it was at save time.
	 */
	public void saveRequested() {
		// capture the text during save request
		textAtSaveRequest = editor.getDocumentProvider().getDocument(editor.getEditorInput()).get();
	}

	// }}}
	// {{{ HELPER METHODS FOR REGIONS

	/**
	 * Helper method for capturing a fold region spanning the given nodes.
	 * 
	 * @param startNode
	 *            the starting node for the region
	 * @param endNode
	 *            the ending node for the region
	 * @param document
	 *            A handle to the document managed by the editor
	 * @return the region, or null if it is outside the edited resource or
	 *         does not span multiple lines
	 */
	protected Position captureFoldingRegion(IAst startNode, IAst endNode, IDocument document) {

		if (!isRegionInEditResource(startNode, endNode)) {
			return null;
		}
		// All layouts start from zero offset rather than 1
		Position retval = null;
		int startLine = startNode.getLeftIToken().getLine() - 1;
		// getLine() gets the 1st line number on a multiline token, so use
		// getEndLine() for the end line
		int endLine = endNode.getRightIToken().getEndLine() - 1;

		try {

			String editResourceFileName = strategy.getEditResource().getFullPath().toString();

			// Adjust the start and end positions when pre-processing
			// lexstream is used (e.g. Cobol copybooks).
			// When a lexstream is embedded, line number references are relative
			// to the section start.
			if (((SectionedPrsStream) startNode.getLeftIToken().getIPrsStream()).getParent() != null) {

				if (PreprocessorIntegrationUtils.isTokenLocatedInPreprocessorStream(startNode.getLeftIToken())) {
					IToken adjunct = PreprocessorIntegrationUtils.getPreprocessorAdjunctContainingToken(startNode
							.getLeftIToken());
					if (adjunct != null) {
						startLine = document.getLineOfOffset(adjunct.getStartOffset());
					}
				} else {
					// Not a COPY adjunct (e.g. ++INCLUDE). 
					// Also with parsed sub sections lines in error are relative to the section start 
					if (!editResourceFileName.equals(startNode.getLeftIToken().getIPrsStream().getFileName())) {

						SectionedPrsStream nestedStream = (SectionedPrsStream) startNode.getLeftIToken()
								.getIPrsStream();
						// Climbs to the outermost stream still nested under a
						// SubSectionMessageHandler, whose start is an offset in the edited
						// document.
						while (nestedStream.getParent() != null
								&& nestedStream.getParent().getMessageHandler() instanceof SubSectionMessageHandler) {
							nestedStream = nestedStream.getParent();
						}

						IMessageHandler mh = nestedStream.getMessageHandler();
						if (mh instanceof SubSectionMessageHandler) {
							startLine = document.getLineOfOffset(((SubSectionMessageHandler) mh).getStart());
						}
					}
				}
			}

			if (((SectionedPrsStream) endNode.getRightIToken().getIPrsStream()).getParent() != null) {

				if (PreprocessorIntegrationUtils.isTokenLocatedInPreprocessorStream(endNode.getRightIToken())) {
					IToken adjunct = PreprocessorIntegrationUtils.getPreprocessorAdjunctContainingToken(endNode
							.getRightIToken());
					if (adjunct != null) {
						endLine = document.getLineOfOffset(adjunct.getEndOffset());
					}
				} else {
					// Not a COPY adjunct (++INCLUDE).
					if (!editResourceFileName.equals(startNode.getLeftIToken().getIPrsStream().getFileName())) {
						// If no match of file names

						SectionedPrsStream nestedStream = (SectionedPrsStream) endNode.getRightIToken()
								.getIPrsStream();
						while (nestedStream.getParent() != null
								&& nestedStream.getParent().getMessageHandler() instanceof SubSectionMessageHandler) {
							nestedStream = nestedStream.getParent();
						}

						IMessageHandler mh = nestedStream.getMessageHandler();
						if (mh instanceof SubSectionMessageHandler) {
							endLine = document.getLineOfOffset(((SubSectionMessageHandler) mh).getEnd());
						}
					}
				}
			}

			int startOffset = document.getLineOffset(startLine);
			// The fold end includes the last line's delimiter, unlike the highlight region.
			int endOffset = document.getLineOffset(endLine) + document.getLineLength(endLine);

			// Single-line entities get no fold, so null is returned for them as well as on a
			// location error.
			if (startLine != endLine) {
				// If the structual entity spans multiple lines add it as a
				// position
				retval = new Position(startOffset, (endOffset - startOffset));
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		} catch (AssertionFailedException e) {
			e.printStackTrace();
		}
		return retval;
	}

	protected boolean isRegionInEditResource(IAst startNode, IAst endNode) {
		// Check for folding & highlight region if startnode or endnode is a
		// different resource

		if (strategy.getEditResource() == null) {
			return false;
		}

		if (startNode == null || endNode == null) {
			return false;
		}

		String startFile = startNode.getLeftIToken().getIPrsStream().getFileName();
		String endFile = endNode.getRightIToken().getIPrsStream().getFileName();

		String editResourceFileName = strategy.getEditResource().getFullPath().toString();

		return editResourceFileName.equals(startFile) && editResourceFileName.equals(endFile);
	}

	/**
	 * Helper method for capturing a highlight region spanning the given nodes,
	 * including leading comments.
	 * 
	 * @param startNode
	 *            the starting node for the region
	 * @param endNode
	 *            the ending node for the region
	 * @param document
	 *            A handle to the document managed by the editor
	 * @param commentKinds
	 *            Set of Token kinds to be regarded as comments when adjacent to
	 *            the startNode
	 * @param ignorableAdjunctKinds
	 *            Set of Token kinds to be regarded as whitespace when adjacent
	 *            to the startNode and commentKinds collection
	 * @return the region, or null if it is outside the edited resource
	 */
	protected Position captureHighlightRegion(IAst startNode, IAst endNode, IDocument document,
			Set<Integer> commentKinds, Set<Integer> ignorableAdjunctKinds) {

		if (!isRegionInEditResource(startNode, endNode)) {
			return null;
		}

		// All layouts start from zero offset rather than 1
		Position retval = null;

		int startLine = startNode.getLeftIToken().getLine() - 1;
		int endLine = endNode.getRightIToken().getEndLine() - 1;

		try {

			final String editResourceFileName = strategy.getEditResource().getFullPath().toString();

			// Adjust the start and end positions when pre-processing
			// lexstream is used (e.g. Cobol copybooks).
			// When a lexstream is embedded, line number references are relative
			// to the section start.
			if (((SectionedPrsStream) startNode.getLeftIToken().getIPrsStream()).getParent() != null) {

				if (PreprocessorIntegrationUtils.isTokenLocatedInPreprocessorStream(startNode.getLeftIToken())) {
					IToken adjunct = PreprocessorIntegrationUtils.getPreprocessorAdjunctContainingToken(startNode
							.getLeftIToken());
					if (adjunct != null) {
						startLine = document.getLineOfOffset(adjunct.getStartOffset());
					}
				} else {
					// Not a COPY adjunct (e.g. ++INCLUDE). 
					// Also with parsed sub sections lines in error are relative to the section start 
					if (!editResourceFileName.equals(startNode.getLeftIToken().getIPrsStream().getFileName())) {

						SectionedPrsStream nestedStream = (SectionedPrsStream) startNode.getLeftIToken()
								.getIPrsStream();
						while (nestedStream.getParent() != null
								&& nestedStream.getParent().getMessageHandler() instanceof SubSectionMessageHandler) {
							nestedStream = nestedStream.getParent();
						}

						IMessageHandler mh = nestedStream.getMessageHandler();
						if (mh instanceof SubSectionMessageHandler) {
							startLine = document.getLineOfOffset(((SubSectionMessageHandler) mh).getStart());
						}
					}
				}
			}

			if (((SectionedPrsStream) endNode.getRightIToken().getIPrsStream()).getParent() != null) {

				if (PreprocessorIntegrationUtils.isTokenLocatedInPreprocessorStream(endNode.getRightIToken())) {
					IToken adjunct = PreprocessorIntegrationUtils.getPreprocessorAdjunctContainingToken(endNode
							.getRightIToken());
					if (adjunct != null) {
						endLine = document.getLineOfOffset(adjunct.getEndOffset());
					}
				} else {
					// Not a COPY adjunct (++INCLUDE).
					if (!editResourceFileName.equals(startNode.getLeftIToken().getIPrsStream().getFileName())) {
						// If no match of file names

						SectionedPrsStream nestedStream = (SectionedPrsStream) endNode.getRightIToken()
								.getIPrsStream();
						while (nestedStream.getParent() != null
								&& nestedStream.getParent().getMessageHandler() instanceof SubSectionMessageHandler) {
							nestedStream = nestedStream.getParent();
						}

						IMessageHandler mh = nestedStream.getMessageHandler();
						if (mh instanceof SubSectionMessageHandler) {
							endLine = document.getLineOfOffset(((SubSectionMessageHandler) mh).getEnd());
						}
					}
				}
			}

			// Include leading comments in the highlight region
			IToken[] leadingComments = LanguageMetadataUtil.findLeadingCommentAdjucnts(startNode, commentKinds,
					ignorableAdjunctKinds);

			int commentStartOffset = -1;

			// Start the region at the beginning of the first leading comment line
			if (leadingComments != null && leadingComments.length > 0) {
				int commentStartLine = document.getLineOfOffset(leadingComments[0].getStartOffset());
				commentStartOffset = document.getLineOffset(commentStartLine);
			}

			int startOffset = document.getLineOffset(startLine);
			int endOffset = document.getLineOffset(endLine) + document.getLineLength(endLine);
			
			// Stops the highlight before the line break. Example: last line at offset 100 with
			// length 12 including "\r\n" gives an end of 110.
			String endDelim = document.getLineDelimiter(endLine);
			if (endDelim != null) {
				endOffset -= endDelim.length();
			}

			
			if (commentStartOffset > -1) {
				retval = new Position(commentStartOffset, (endOffset - commentStartOffset));
			} else {
				retval = new Position(startOffset, (endOffset - startOffset));
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		} catch (AssertionFailedException e) {
			e.printStackTrace();
		}
		return retval;
	}

	// }}}

	/**
	 * Returns the ID of the current Eclipse theme.
	 */
	protected String getCurrentThemeID() {
		IEclipsePreferences theme_prefs = InstanceScope.INSTANCE.getNode(ECLIPSE_THEME_PLUGIN_ID);
		// Falls back to the DEFAULT key when no theme is set.
		return theme_prefs.get(THEME_ID_KEY, DEFAULT_KEY);
	}

	protected boolean isCurrentlyDarkTheme(String currentThemeID) {
		// Any theme ID containing "dark", in any case, counts as dark.
		if (currentThemeID.toLowerCase().indexOf("dark") != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Update preference value setting for Remote Marker Color. If the current
	 * value is unset or the default of the other theme, it is replaced by the
	 * default for the new theme.
	 * 
	 * @param newThemeID
	 * 
	 */
	protected void updateRemoteMarkerColor(String newThemeID) {
		IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(ECLIPSE_ANNOTATION_PLUGIN_ID);
		String oldVal = preferences.get(REMOTE_MARKER_COLOR_KEY, DEFAULT_KEY);

		// Colors are stored as "red,green,blue" strings.
		String defaultColorForDarkTheme = "0,106,213";
		String defaultColorForLightTheme = "195,220,255";

		// Only an unset value or the other theme's default is replaced, so a user-chosen color is
		// kept.
		if (isCurrentlyDarkTheme(newThemeID)) {
			if (oldVal.equals(defaultColorForLightTheme) || oldVal.equals(DEFAULT_KEY)) {
				preferences.put(REMOTE_MARKER_COLOR_KEY, defaultColorForDarkTheme);
			}
		} else {
			if (oldVal.equals(defaultColorForDarkTheme) || oldVal.equals(DEFAULT_KEY)) {
				preferences.put(REMOTE_MARKER_COLOR_KEY, defaultColorForLightTheme);
			}
		}
		try {
			// Writes the preference to storage now; a failure is only printed.
			preferences.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

}
