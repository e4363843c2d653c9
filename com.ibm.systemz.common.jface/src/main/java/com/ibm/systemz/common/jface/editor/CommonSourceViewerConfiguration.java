/*
 * Builds the language editors' viewer configuration: it creates a token scanner, a parse
 * reconciler and a presentation reconciler once each, caches them, and colors text through the
 * scanner. The edit and parse resources, the editor support and the encoding cache can arrive
 * before or after the reconciler exists. Each setter stores its value and passes it to any helper
 * already built, and getReconciler applies the stored values when it first creates the reconciler.
 * An optional sequence-number strategy takes the place of the default indent strategy among the
 * auto-edit strategies, and dispose releases the reconciler and that strategy.
 */
package com.ibm.systemz.common.jface.editor;

import com.ibm.systemz.common.editor.cache.CharsetEncoding;
import com.ibm.systemz.common.editor.parse.SectionedParseController;
import com.ibm.systemz.common.jface.Tracer;
import com.ibm.systemz.common.jface.editor.extension.IEditorSupport;
import com.ibm.systemz.common.jface.editor.extension.IEditorSupportExtension;
import com.ibm.systemz.common.jface.editor.parse.Reconciler;
import com.ibm.systemz.common.jface.editor.parse.ReconcilingStrategy;
import com.ibm.systemz.common.jface.editor.parse.TokenScanner;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.DefaultIndentLineAutoEditStrategy;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.information.IInformationPresenter;
import org.eclipse.jface.text.information.IInformationProvider;
import org.eclipse.jface.text.information.InformationPresenter;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.source.DefaultAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;
import org.eclipse.ui.services.IDisposable;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditorPreferenceConstants;

/**
 * This provides a common implementation of a SourceViewerConfiguration shared
 * by the language editors.
 *
 */
public abstract class CommonSourceViewerConfiguration extends TextSourceViewerConfiguration implements IDisposable {

	public static final String copyright =
		"Licensed Materials - Property of IBM 5724T07 " + //$NON-NLS-1$
		"(C) Copyright IBM Corp. 2010, 2023 " + //$NON-NLS-1$
		"All Rights Reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$
		"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$
		"Contract with IBM Corp."; //$NON-NLS-1$

	private TokenScanner scanner;
	private ColorManager colorManager;
	private Reconciler reconciler = null;
	private IResource parseResource = null; // resource the parsing is based on
	private IResource editResource = null; // resource being edited
	/**
	 * Travels with parseResource into createReconciler or updateParseResource, so the two are
	 * always set together.
	 */
	private boolean resourceMatchesContents = false;
	/**
	 * While null, getAutoEditStrategies returns the inherited strategies unchanged.
	 */
	private SequenceNumberAutoEditStrategy sequenceNumberAutoEditStrategy = null;
	private DefaultAnnotationHover annotationHover = new DefaultAnnotationHover();
	/**
	 * Created once and kept, and it wraps the parse reconciler from getReconciler.
	 */
	private PresentationReconciler presentationReconciler = null;
	/**
	 * Supplies the right margin and the source encoding that are pushed into the parse controller.
	 */
	protected IEditorSupport editorSupport = null;
	protected CharsetEncoding encodingCache = null;

	/**
	 * The shared editors preference store given to super is the store later read in getUndoManager
	 * for the undo history size.
	 */
	public CommonSourceViewerConfiguration(ColorManager colorManager) {
		super(EditorsUI.getPreferenceStore());
		this.colorManager = colorManager;
	}

	/**
	 * Returns the token scanner, creating it on first use.
	 */
	public TokenScanner getDefaultScanner(ISourceViewer sourceViewer) {
		// Created only on the first call, so the viewer passed then is the one the scanner is
		// built for, and later callers get that same scanner.
		if (scanner == null) {
			scanner = createTokenScanner(sourceViewer);
		}
		return scanner;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getPresentationReconciler(org.eclipse.jface.text.source.ISourceViewer)
	 */
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		if (presentationReconciler == null) {
			// Calling getReconciler here makes sure the parse reconciler exists before the
			// presentation reconciler that wraps it.
			presentationReconciler = new PresentationReconciler((Reconciler) getReconciler(sourceViewer), sourceViewer);

			// One damager-repairer serves only the default content type, so coloring of every
			// change comes from the shared scanner.
			DefaultDamagerRepairer dr = new DefaultDamagerRepairer(getDefaultScanner(sourceViewer));
			presentationReconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
			presentationReconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
		}

		return presentationReconciler;
	}

	protected ColorManager getColorManager() {
		return colorManager;
	}

	/**
	 * The argument must not be null; it receives the editor support and encoding cache already
	 * stored, so the order of setup calls does not matter.
	 */
	public void setSequenceNumberAutoEditStrategy(SequenceNumberAutoEditStrategy autoEditStrategy) {
		sequenceNumberAutoEditStrategy = autoEditStrategy;
		sequenceNumberAutoEditStrategy.setEditorSupport(editorSupport);
		sequenceNumberAutoEditStrategy.setEncodingCache(encodingCache);
	}

	public SequenceNumberAutoEditStrategy getSequenceNumberAutoEditStrategy() {
		return sequenceNumberAutoEditStrategy;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getAutoEditStrategies(org.eclipse.jface.text.source.ISourceViewer, java.lang.String)
	 */
	public IAutoEditStrategy[] getAutoEditStrategies(ISourceViewer sourceViewer, String contentType) {

		IAutoEditStrategy[] superStrategies = super.getAutoEditStrategies(sourceViewer, contentType);

		// Without a sequence-number strategy, the inherited strategies are returned as they are.
		if (sequenceNumberAutoEditStrategy == null)
			return superStrategies;

		boolean containsDefaultIndentLineAutoEditStrategy = false;
		for (int i = 0; i < superStrategies.length; i++) {
			if (superStrategies[i] instanceof DefaultIndentLineAutoEditStrategy) {
				containsDefaultIndentLineAutoEditStrategy = true;
			}
		}

		// With one default indent strategy present, the length stays the same because that slot is
		// reused, and otherwise it grows by one. For example, [A, DefaultIndent] gives [A, seq]
		// and [A] also gives [A, seq].
		IAutoEditStrategy[] allStrategies = new IAutoEditStrategy[superStrategies.length + (containsDefaultIndentLineAutoEditStrategy ? 0 : 1)];

		// append the super strategies
		int next = 0;
		for (int i = 0; i < superStrategies.length; i++) {
			if (!(superStrategies[i] instanceof DefaultIndentLineAutoEditStrategy)) {
				allStrategies[next++] = superStrategies[i];
			}
		}

		// The DefaultIndentLineAutoEditStrategy is replaced by SequenceNumberAutoEditStrategy, which
		// does the same job of DefaultIndentLineAutoEditStrategy plus indent for sequence numbers
		allStrategies[allStrategies.length - 1] = sequenceNumberAutoEditStrategy;

		return allStrategies;

	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getReconciler(org.eclipse.jface.text.source.ISourceViewer)
	 */
	public IReconciler getReconciler(ISourceViewer sourceViewer) {
		// Built once, so the parseResource, resourceMatchesContents and editResource current at
		// this moment are used, and later changes reach it only through the setters.
		if (reconciler == null) {
			reconciler = createReconciler(sourceViewer, parseResource, resourceMatchesContents);
			reconciler.setEditResource(editResource);
			if (editorSupport != null) {
				((SectionedParseController) ((ReconcilingStrategy)reconciler.getReconcilingStrategy(IDocument.DEFAULT_CONTENT_TYPE)).getParseController(true)).setMarginR(editorSupport.getMarginR() + 1);
				if (editorSupport instanceof IEditorSupportExtension) {
					// The codepage is set only when the editor support implements the extension
					// interface and reports an encoding, and it comes with the characters to skip
					// when counting bytes.
					if (editorSupport.getSourceEncoding() != null) {
						((SectionedParseController) ((ReconcilingStrategy)reconciler.getReconcilingStrategy(IDocument.DEFAULT_CONTENT_TYPE)).getParseController(true)).setSourceCodepage(editorSupport.getSourceEncoding(),
								((IEditorSupportExtension) editorSupport).charactersToIgnoreWhenCountingBytes());
					}
				}
			}
		}
		return reconciler;
	}

	/**
	 * Sets the resource the parsing is based on.
	 * @param resource that content is based on
	 * @param resourceMatchesContents true if the resource represents the content
	 */
	public void setParseResource(IResource resource, boolean resourceMatchesContents) {
		Tracer.trace(CommonSourceViewerConfiguration.class, 1, "setParseResource() " + resource); //$NON-NLS-1$
		parseResource = resource;
		this.resourceMatchesContents = resourceMatchesContents;
		// Before the reconciler exists, the stored values are enough, since getReconciler reads
		// them when it creates it.
		if (reconciler != null) {
			reconciler.updateParseResource(resource, resourceMatchesContents);
		}
	}

	/**
	 * Sets the resource being edited.
	 * This won't necessarily be set at the same time as parseResource.
	 * @param resource that will be edited
	 */
	public void setEditResource(IResource resource) {
		Tracer.trace(CommonSourceViewerConfiguration.class, 1, "setEditResource() " + resource); //$NON-NLS-1$
		editResource = resource;
		// Same as for the parse resource: the stored value is passed on now only if the reconciler
		// already exists.
		if (reconciler != null) {
			reconciler.setEditResource(editResource);
		}
	}

	/**
	 * This method specifies what lexer to use in rendering colors.
	 * @return an instance of the lexer used for this view
	 */
	public abstract TokenScanner createTokenScanner(ISourceViewer sourceViewer);

	/**
	 * This method creates the reconciler for the source.
	 * @param parseResource is the physical file if one exists
	 * @param resourceMatchesContents is true if the parseResource actually represents the content
	 * @return the reconciler
	 */
	public abstract Reconciler createReconciler(ISourceViewer sourceViewer, IResource parseResource, boolean resourceMatchesContents);

	/*
	 * @return the current reconciler
	 */
	public Reconciler getReconciler() {
		return reconciler;
	}

	/**
	 * Use this method if a preference is changed in the Preferences panel and
	 * the text needs to be resynced to the new scheme at run time.
	 */
	public void reloadTextAttributes() {
		// This does nothing until the scanner has been created, and it repaints the viewer the
		// scanner was built for.
		if (scanner != null) {
			scanner.loadTextAttributes();
			scanner.getSourceViewer().invalidateTextPresentation(); // force paint
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getAnnotationHover(org.eclipse.jface.text.source.ISourceViewer)
	 */
	public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer) {
		return annotationHover;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.services.IDisposable#dispose()
	 */
	public void dispose() {
		// After this, getAnnotationHover returns null, and a later getReconciler would build a new
		// reconciler with null resources.
		if (reconciler != null) {
			reconciler.dispose();
		}
		reconciler = null;
		scanner = null;
		parseResource = null;
		editResource = null;
		annotationHover = null;
		presentationReconciler = null;
		if (sequenceNumberAutoEditStrategy != null) {
			sequenceNumberAutoEditStrategy.dispose();
		}
		sequenceNumberAutoEditStrategy = null;
		editorSupport = null;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getIndentPrefixes(org.eclipse.jface.text.source.ISourceViewer, java.lang.String)
	 */
	public String[] getIndentPrefixes(ISourceViewer sourceViewer, String contentType) {
		String[] retval = super.getIndentPrefixes(sourceViewer, contentType);
		// Only a leading tab prefix is replaced, by tab-width spaces, for example width 4 gives "
		// ". Other prefixes and other first prefixes are returned untouched.
		if (retval[0].equals("\t")) { //$NON-NLS-1$
			int tabWidth = getTabWidth(sourceViewer);
			StringBuffer indent = new StringBuffer(tabWidth);
			for (int i = 0; i < tabWidth; i++) {
				indent.append(" "); //$NON-NLS-1$
			}
			retval[0] = indent.toString();
			return retval;
		}
		return retval;
	}

	public void setEditorSupport(IEditorSupport editorSupport) {
		this.editorSupport = editorSupport;
		// This repeats the margin and codepage push from getReconciler so it works whichever of
		// the two runs first. A null argument leaves the parse controller unchanged but is still
		// passed on to the strategy.
		if (reconciler != null && editorSupport != null) {
			((SectionedParseController) ((ReconcilingStrategy)reconciler.getReconcilingStrategy(IDocument.DEFAULT_CONTENT_TYPE)).getParseController(true)).setMarginR(editorSupport.getMarginR() + 1);
			if (editorSupport instanceof IEditorSupportExtension) {
				if (editorSupport.getSourceEncoding() != null) {
					((SectionedParseController) ((ReconcilingStrategy)reconciler.getReconcilingStrategy(IDocument.DEFAULT_CONTENT_TYPE)).getParseController(true)).setSourceCodepage(editorSupport.getSourceEncoding(),
							((IEditorSupportExtension) editorSupport).charactersToIgnoreWhenCountingBytes());
				}
			}
		}
		if (sequenceNumberAutoEditStrategy != null) {
			sequenceNumberAutoEditStrategy.setEditorSupport(editorSupport);
		}
	}

	/*
	 * Sets the encoding cache and passes it on to the sequence number strategy
	 */
	public void setEncodingCache(CharsetEncoding encodingCache) {
		// The cache is also stored, so a strategy set later receives it through
		// setSequenceNumberAutoEditStrategy.
		if (sequenceNumberAutoEditStrategy != null) {
			sequenceNumberAutoEditStrategy.setEncodingCache(encodingCache);
		}
		this.encodingCache = encodingCache;
	}

	public CharsetEncoding getEncodingCache() {
		return encodingCache;
	}

	public IEditorSupport getEditorSupport() {
		return editorSupport;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getInformationPresenter(org.eclipse.jface.text.source.ISourceViewer)
	 */
	public IInformationPresenter getInformationPresenter(ISourceViewer sourceViewer) {
		InformationPresenter ip = null;
		ITextHover tHover = getTextHover(sourceViewer, IDocument.DEFAULT_CONTENT_TYPE);
		// A presenter is built only when the default content type's text hover is both a control
		// creator and an information provider, and otherwise this returns null.
		if ((tHover instanceof IInformationControlCreator) && (tHover instanceof IInformationProvider)) {
			ip = new InformationPresenter((IInformationControlCreator) tHover);
			ip.setDocumentPartitioning(IDocument.DEFAULT_CONTENT_TYPE);
			ip.setInformationProvider((IInformationProvider) tHover, IDocument.DEFAULT_CONTENT_TYPE);
		}
		return ip;
	}
	
	public IUndoManager getUndoManager(ISourceViewer sourceViewer) {
		// The undo history size comes from the editor preference when that key exists, and
		// otherwise it falls back to 25 steps.
		if (fPreferenceStore != null && fPreferenceStore.contains(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_UNDO_HISTORY_SIZE)) {
			return new CommonUndoManager(fPreferenceStore.getInt(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_UNDO_HISTORY_SIZE));
		} else {
			return new CommonUndoManager(25);
		}
	}
}
