/*
 * Builds a three-pane text merge viewer (ancestor, left, right) in which each pane gets its own
 * source viewer configuration, and all three configurations share one color manager. As the
 * superclass configures its text viewers, a counter decides which configuration each viewer
 * receives; each viewer also gets a sequence-number auto-edit strategy and, where supported, a
 * tabs-to-spaces converter. When content changes, the resource behind each input is bound to the
 * matching configuration, along with editor support and a charset encoding cache. Two preference
 * listeners reload colors and tab stops while the viewer is alive, and handleDispose releases all
 * of this. Subclasses supply the configurations, the margins and the strategy settings.
 */
package com.ibm.systemz.common.jface.editor.compare;

import com.ibm.systemz.common.editor.cache.CharsetEncoding;
import com.ibm.systemz.common.editor.parse.SectionedParseController;
import com.ibm.systemz.common.jface.Tracer;
import com.ibm.systemz.common.jface.editor.ColorManager;
import com.ibm.systemz.common.jface.editor.CommonSourceViewerConfiguration;
import com.ibm.systemz.common.jface.editor.CommonTabsToSpacesConverter;
import com.ibm.systemz.common.jface.editor.ITextPresentationListenerApplier;
import com.ibm.systemz.common.jface.editor.PresentationReconciler;
import com.ibm.systemz.common.jface.editor.SequenceNumberAutoEditStrategy;
import com.ibm.systemz.common.jface.editor.extension.IEditorSupport;
import com.ibm.systemz.common.jface.editor.extension.IEditorSupportExtension;
import com.ibm.systemz.common.jface.editor.parse.ReconcilingStrategy;
import com.ibm.systemz.common.jface.editor.util.SourceViewerUtil;
import com.ibm.systemz.common.jface.preferences.PreferenceUtils;

import java.util.ArrayList;
import java.util.Vector;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.IResourceProvider;
import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.DefaultLineTracker;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextPresentationListener;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension4;
import org.eclipse.jface.text.ITextViewerExtension7;
import org.eclipse.jface.text.TabsToSpacesConverter;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.services.IDisposable;
import org.eclipse.ui.texteditor.AbstractTextEditor;

/**
 * Subclasses must implement the three abstract hooks: createSourceViewerConfiguration,
 * configureMargins and configureSequenceNumberAutoEditStrategy.
 */
public abstract class CommonMergeViewer extends TextMergeViewer {

	public static final String copyright = "Licensed Materials - Property of Example Vendor Ltd. 5724T07 (C) Copyright Example Vendor Ltd. 2010, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd.";

	/**
	 * A single color manager is shared by all three configurations and is disposed once, in
	 * handleDispose.
	 */
	protected ColorManager colorManager;

	/**
	 * Counts configureTextViewer calls: the first call gets the ancestor configuration, the second
	 * the left and the third the right.
	 */
	protected int numViewersConfigured = 0;

	/**
	 * Created in the constructor and reused for every new input; configureResource updates them in
	 * place.
	 */
	protected CommonSourceViewerConfiguration ancestorConfiguration;
	protected CommonSourceViewerConfiguration leftConfiguration;
	protected CommonSourceViewerConfiguration rightConfiguration;
	
	/**
	 * Bound to the show-information command in the constructor; run does nothing until setViewer
	 * gives it a viewer.
	 */
	protected ShowInformationAction showInformationAction = null;

	/**
	 * Holds the last resource bound to each pane, so configureResource can skip rebinding when an
	 * input resolves to the same resource again.
	 */
	private IResource ancestorResource;
	private IResource leftResource;
	private IResource rightResource;

	/** Preference store for generic preferences **/
	private IPreferenceStore editorPreferenceStore;

	/** Preference store for text-editor specific preferences **/
	private IPreferenceStore textEditorPreferenceStore;

	/**
	 * listener that responds to preference changes
	 */
	private IPropertyChangeListener editorPreferenceChangeListener;

	/**
	 * listener that responds to text-editor specific preferences changed.
	 */
	private IPropertyChangeListener textEditorPreferenceChangeListener;

	/**
	 * Holds one converter per configured viewer that supports tabs-to-spaces conversion, so a
	 * change to the custom tab stop preference can reach every pane; the list is emptied on
	 * dispose.
	 */
	Vector<CommonTabsToSpacesConverter> converters = new Vector<CommonTabsToSpacesConverter>();

	/** The key in the editorPreferenceStore for getting the tab locations */
	private String customTabStopPreferenceKey;

	/**
	 * Creates the three configurations first and registers the two preference listeners after
	 * them, so each listener can reload them. handleDispose later removes both listeners.
	 */
	public CommonMergeViewer(Composite parent, int styles,
			CompareConfiguration configuration, IPreferenceStore editorPreferenceStore,
			String customTabStopPreferenceKey) {
		super(parent, styles, configuration);
		colorManager = new ColorManager();
		ancestorConfiguration = createSourceViewerConfiguration(colorManager);
		leftConfiguration = createSourceViewerConfiguration(colorManager);
		rightConfiguration = createSourceViewerConfiguration(colorManager);
		this.editorPreferenceStore = editorPreferenceStore;
		// The listener reads the key and the store through CommonMergeViewer.this when an event
		// arrives. Assigning customTabStopPreferenceKey after the listener is created is therefore
		// fine, as long as the assignment happens before the listener is registered.
		editorPreferenceChangeListener = new IPropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent pce) {
				String property = pce.getProperty();
				// Matches keys by suffix, so for example any key ending in ".bold" triggers a
				// reload of text attributes in every non-null configuration.
				if (property.endsWith(".rgb") || property.endsWith(".underline") //$NON-NLS-1$ //$NON-NLS-2$
						|| property.endsWith(".strikethrough") //$NON-NLS-1$
						|| property.endsWith(".italic") //$NON-NLS-1$
						|| property.endsWith(".bold")) { //$NON-NLS-1$
					if (leftConfiguration != null) {
						leftConfiguration
								.reloadTextAttributes();
					}
					if (rightConfiguration != null) {
						rightConfiguration
								.reloadTextAttributes();
					}
					if (ancestorConfiguration != null) {
						ancestorConfiguration
								.reloadTextAttributes();
					}
					// Repaints all viewers so the reloaded colors and styles take effect without
					// new input.
					invalidateTextPresentation();
				} else if (property
						.equals(CommonMergeViewer.this.customTabStopPreferenceKey)) {
					// Rereads the space-separated list on each change and parses it again for
					// every converter.
					String spaceSeparatedIntegerList = CommonMergeViewer.this.editorPreferenceStore
							.getString(CommonMergeViewer.this.customTabStopPreferenceKey);
					for (CommonTabsToSpacesConverter converter : converters) {
						converter.setCustomTabStops(PreferenceUtils
								.getCustomTabStops(spaceSeparatedIntegerList));
					}
				}
			}
		};
		this.customTabStopPreferenceKey = customTabStopPreferenceKey;
		this.editorPreferenceStore.addPropertyChangeListener(editorPreferenceChangeListener);

		// The general text editor store carries the editor background and foreground colors, which
		// this viewer also follows.
		this.textEditorPreferenceStore = EditorsUI.getPreferenceStore();
		this.textEditorPreferenceChangeListener = new IPropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent pce) {
				// Only the four background and foreground keys, including their system-default
				// switches, cause a reload; other keys are ignored.
				if (pce.getProperty().equals(
						AbstractTextEditor.PREFERENCE_COLOR_BACKGROUND)
						|| pce
								.getProperty()
								.equals(
										AbstractTextEditor.PREFERENCE_COLOR_BACKGROUND_SYSTEM_DEFAULT)
						|| pce
								.getProperty()
								.equals(
										AbstractTextEditor.PREFERENCE_COLOR_FOREGROUND)
						|| pce
								.getProperty()
								.equals(
										AbstractTextEditor.PREFERENCE_COLOR_FOREGROUND_SYSTEM_DEFAULT)) {
					if (leftConfiguration != null) {
						leftConfiguration
								.reloadTextAttributes();
					}
					if (rightConfiguration != null) {
						rightConfiguration
								.reloadTextAttributes();
					}
					if (ancestorConfiguration != null) {
						ancestorConfiguration
								.reloadTextAttributes();
					}
					invalidateTextPresentation();
				}
			}
		};
		this.textEditorPreferenceStore
				.addPropertyChangeListener(this.textEditorPreferenceChangeListener);
		
		this.showInformationAction = new ShowInformationAction();

		showInformationAction
				.setActionDefinitionId("org.eclipse.ui.edit.text.showInformation");
	}
	
	
	
	/**
	 * Called three times in the constructor, once per pane, all with the same color manager.
	 */
	protected abstract CommonSourceViewerConfiguration createSourceViewerConfiguration(
			ColorManager colorManager);

	/**
	 * Invoked for every viewer during configureTextViewer, before its auto-edit strategy is
	 * installed.
	 */
	protected abstract void configureMargins(TextViewer mergeViewer);

	/**
	 * Lets a subclass adjust each pane's freshly created strategy before it is installed on the
	 * viewer and handed to the configuration.
	 */
	protected abstract void configureSequenceNumberAutoEditStrategy(
			SequenceNumberAutoEditStrategy autoEditStrategy);

	/**
	 * Adds horizontal and vertical scroll bars to the requested orientation and uses a composite
	 * ruler. The MergeSourceViewer type is needed for the presentation behavior defined below.
	 */
	@Override
	protected SourceViewer createSourceViewer(Composite parent, int textOrientation) {
		return new MergeSourceViewer(parent, new CompositeRuler(), textOrientation
				| SWT.H_SCROLL | SWT.V_SCROLL);
	}

	/**
	 * The choice of configuration depends on numViewersConfigured, so this method assumes it is
	 * called at most three times and in ancestor, left, right order.
	 */
	@Override
	protected void configureTextViewer(TextViewer textViewer) {

		Tracer.trace(CommonMergeViewer.class, 1,
				"configureTextViewer() numViewersConfigured:" + numViewersConfigured);

		CommonSourceViewerConfiguration configuration = null;

		// Identify Configuration based on number of viewers
		if (this.numViewersConfigured == 0) {
			configuration = this.ancestorConfiguration;
		} else if (this.numViewersConfigured == 1) {
			configuration = this.leftConfiguration;
		} else if (this.numViewersConfigured == 2) {
			configuration = this.rightConfiguration;
		}

		// Margins are set before the auto-edit strategy is created and installed.
		configureMargins(textViewer);

		// The same strategy instance is installed on the viewer and also stored in the
		// configuration, so both see the same settings.
		SequenceNumberAutoEditStrategy computeStrategy = createSequenceNumberAutoEditStrategy();
		configureSequenceNumberAutoEditStrategy(computeStrategy);
		SourceViewerUtil.configureAutoEditStrategy(computeStrategy,
				textViewer);
		configuration.setSequenceNumberAutoEditStrategy(computeStrategy);

		// Only viewers that accept a tabs-to-spaces converter get one. It takes its tab width from
		// the pane's configuration and its custom tab stops from the editor preference store, and
		// it is recorded in converters so later preference changes can update it.
		if (textViewer instanceof ITextViewerExtension7) {
			TabsToSpacesConverter tabToSpacesConverter = new TabsToSpacesConverter();
			tabToSpacesConverter.setLineTracker(new DefaultLineTracker());
			tabToSpacesConverter.setNumberOfSpacesPerTab(configuration
					.getTabWidth((SourceViewer) textViewer));
			CommonTabsToSpacesConverter t2sConverter = new CommonTabsToSpacesConverter(
					tabToSpacesConverter, configuration, (SourceViewer) textViewer);
			String spaceSeparatedIntegerList = this.editorPreferenceStore
					.getString(this.customTabStopPreferenceKey);
			t2sConverter.setCustomTabStops(PreferenceUtils
					.getCustomTabStops(spaceSeparatedIntegerList));
			converters.add(t2sConverter);
			((ITextViewerExtension7) textViewer).setTabsToSpacesConverter(t2sConverter);
		}
		// Configure the source viewer
		this.numViewersConfigured++;
		((SourceViewer) textViewer).configure(configuration);

		(textViewer).getTextWidget().setTabs(1);

	}

	/**
	 * Overridable factory; by default it returns a new, unconfigured strategy for each viewer.
	 */
	protected SequenceNumberAutoEditStrategy createSequenceNumberAutoEditStrategy() {
		return new SequenceNumberAutoEditStrategy();
	}
	
	/**
	 * Binds the resources for all three sides before delegating, so each configuration already
	 * carries the new resource and editor support when the superclass applies the input.
	 */
	@Override
	protected void updateContent(Object ancestor, Object left, Object right) {

		// Trace level 2 records the three input objects on every content update.
		Tracer.trace(CommonMergeViewer.class, 2, "updateContent() ancestor:"+ancestor+" left:"+left+" right"+right);

		// associate Resources to configuration from input nodes
		this.ancestorResource = configureResource(ancestor,
				this.ancestorConfiguration, this.ancestorResource);
		this.leftResource = configureResource(left,
				this.leftConfiguration, this.leftResource);
		this.rightResource = configureResource(right,
				this.rightConfiguration, this.rightResource);

		super.updateContent(ancestor, left, right);

	}

	/**
	 * The superclass is disposed first. Then the color manager is released, and for each
	 * configuration its editor support is disposed before the configuration itself. After that
	 * both preference listeners are removed and every converter is disposed.
	 */
	@Override
	protected void handleDispose(DisposeEvent event) {

		super.handleDispose(event);
		Tracer.trace(CommonMergeViewer.class, 1, "dispose()");

		if (this.colorManager != null) {
			this.colorManager.dispose();
		}

		if (this.ancestorConfiguration != null) {
			if (this.ancestorConfiguration.getEditorSupport() != null) {
				this.ancestorConfiguration.getEditorSupport().dispose();
				
			}
			this.ancestorConfiguration.dispose();
		}
		if (this.leftConfiguration != null) {
			if (this.leftConfiguration.getEditorSupport() != null) {
				this.leftConfiguration.getEditorSupport().dispose();
			}
			this.leftConfiguration.dispose();
		}
		if (this.rightConfiguration != null) {
			if (this.rightConfiguration.getEditorSupport() != null) {
				this.rightConfiguration.getEditorSupport().dispose();
			}
			this.rightConfiguration.dispose();
		}

		if (this.editorPreferenceStore != null
				&& this.editorPreferenceChangeListener != null) {
			this.editorPreferenceStore
					.removePropertyChangeListener(this.editorPreferenceChangeListener);
		}
		if (this.textEditorPreferenceStore != null
				&& this.textEditorPreferenceChangeListener != null) {
			this.textEditorPreferenceStore
					.removePropertyChangeListener(this.textEditorPreferenceChangeListener);
		}
		
		// The converters are disposed as IDisposable, and the list is then cleared so no disposed
		// converter can be updated by a later preference event.
		for (IDisposable converter : converters) {
			converter.dispose();
		}
		converters.clear();
		
	}
	
	/**
	 * Skips super.flushContent when it is reached from getAdapter of a
	 * ResourceCompareInput, detected by inspecting the current call stack.
	 */
	@Override
	protected void flushContent(Object oldInput, IProgressMonitor monitor) {
		
		// Every frame of the current stack is checked, without stopping at the first match. The
		// class name is matched by suffix, so a frame such as x.MyResourceCompareInput.getAdapter
		// also suppresses the flush.
		boolean callFlushContent = true;
		
		StackTraceElement[] stack = new Throwable().getStackTrace();
		
		for (int i = 0; i < stack.length; i++) {
			if (stack[i].getMethodName().equals("getAdapter") &&  //$NON-NLS-1$
					stack[i].getClassName().endsWith("ResourceCompareInput")) //$NON-NLS-1$
				callFlushContent = false;
		}
		if (callFlushContent)		
			super.flushContent(oldInput, monitor);
	}
	
	/**
	 * Returns null while the left configuration has no editor support yet; configureResource is
	 * what assigns one.
	 */
	public IEditorSupport getLeftEditorSupport() {
		return leftConfiguration.getEditorSupport();
	}

	/**
	 * Returns the resource the caller should store for this pane. A null config leaves the current
	 * resource unchanged. A newly resolved, different resource is fully rebound, with parse and
	 * edit resource, fresh editor support and an encoding cache. An input that resolves to no
	 * resource only gets new editor support, and the previous resource is kept.
	 */
	private IResource configureResource(Object input,
			CommonSourceViewerConfiguration config, IResource currentResource) {

		IResource newResource = null;

		// Passed to setParseResource; it is true only when the input itself provided the resource,
		// rather than one found through SourceViewerUtil.
		boolean resourceMatchesContents = false;  

		if (config != null) {

			if (input instanceof IResourceProvider) {
				newResource = ((IResourceProvider) input).getResource();
				resourceMatchesContents = true;
			} else {
				newResource = SourceViewerUtil.loadFileReferenceForCompareElement(input);
			}

			// The equals check skips all rebinding when the input resolves to the resource already
			// held, so the existing editor support is reused.
			if (newResource != null && !newResource.equals(currentResource)) {

				// The old editor support is disposed before the replacement is loaded, so each
				// configuration holds at most one live support.
				config.setParseResource(newResource, resourceMatchesContents);
				config.setEditResource(newResource);
				if ((config.getEditorSupport()) != null) {
					config.getEditorSupport().dispose();
				}
				IEditorSupport support = SourceViewerUtil.loadEditorSupport(
						newResource, null);
				config.setEditorSupport(support);
				// When the support offers them, the cache uses the characters it ignores in byte
				// counts; otherwise it is built from the source encoding alone.
				CharsetEncoding calculator = null;
				if (support instanceof IEditorSupportExtension) {
					calculator = new CharsetEncoding(
							support.getSourceEncoding(),
							((IEditorSupportExtension) support)
									.charactersToIgnoreWhenCountingBytes());
				} else {
					calculator = new CharsetEncoding(support.getSourceEncoding());
				}
				config.setEncodingCache(calculator);

				return newResource;

			} else {
				// No resource could be resolved, so editor support is loaded from the raw input
				// object instead, and the returned resource is still the previous one.
				if (newResource == null) {
					if (config.getEditorSupport() != null) {
						config.getEditorSupport().dispose();
					}
					IEditorSupport support = SourceViewerUtil.loadEditorSupport(
							input, null);
					config.setEditorSupport(support);
				}
				// else old resource being used
				return currentResource;
			}

		}

		return currentResource;

	}

	/**
	 * Source viewer used for every merge pane. It resumes paused presentation updates when
	 * redrawing is re-enabled, and it can apply the text presentation listeners directly to a
	 * given presentation.
	 */
	private class MergeSourceViewer extends SourceViewer implements
			ITextPresentationListenerApplier {

		public MergeSourceViewer(Composite parent, IVerticalRuler verticalRuler,
				int styles) {

			super(parent, verticalRuler, styles);

		}

		/**
		 * Presentation updates are resumed before the superclass redraws, so the redraw includes
		 * current styling. The cast requires the viewer's presentation reconciler to be this
		 * package's PresentationReconciler.
		 */
		@Override
		protected void enabledRedrawing(int topIndex) {
			((PresentationReconciler) fPresentationReconciler)
					.resumePresentationUpdates();
			super.enabledRedrawing(topIndex);
		}

		/*
		 * @see org.eclipse.jface.text.source.SourceViewer#changeTextPresentation
		 * (org.eclipse.jface.text.TextPresentation,boolean)
		 */
		@Override
		public void changeTextPresentation(TextPresentation presentation,
				boolean controlViewport) {
			// Finds the encoding cache through the reconciling strategy for the default content
			// type and its parse controller. If that cache reports SOSI encoding, the widget is
			// simply redrawn and the incoming presentation is not applied; otherwise the normal
			// presentation path runs.
			IReconciler reconciler = this.fReconciler;
			ReconcilingStrategy strategy = (ReconcilingStrategy) reconciler
					.getReconcilingStrategy(IDocument.DEFAULT_CONTENT_TYPE);
			CharsetEncoding cache = ((SectionedParseController) strategy
					.getParseController(true)).cloneCharsetEncodingCache();
			if (cache != null && cache.isSosiEncoding()) {
				this.getTextWidget().redraw();
			} else {
				super.changeTextPresentation(presentation, controlViewport);
			}
		}

		/**
		 * Runs each registered presentation listener on the given presentation without going
		 * through changeTextPresentation; with no listener list it does nothing.
		 */
		public void applyTextPresentationListeners(TextPresentation presentation) {
			if (this.fTextPresentationListeners != null) {

				// Iterate over a copy so listeners may change the original list
				ArrayList<?> presentationListenerList = new ArrayList<Object>(this.fTextPresentationListeners);
				
				for (int i = 0; i < presentationListenerList.size(); i++) {
					((ITextPresentationListener) presentationListenerList.get(i))
							.applyTextPresentation(presentation);
				}
			}
		}
	}
	
	/**
	 * When run, it first tries to move focus to an open widget token on the viewer and stops if
	 * that succeeds. Otherwise it performs the source viewer's INFORMATION operation, but only
	 * when that operation is currently enabled.
	 */
	protected class ShowInformationAction extends Action {

		ITextViewer viewer;

		public ShowInformationAction() {
		}
		
		public void setViewer(ITextViewer viewer) {
			this.viewer = viewer;
		}
		
		/*
		 * @see org.eclipse.jface.action.Action#run()
		 */
		public void run() {

			if (viewer instanceof ITextViewerExtension4) {
				if (((ITextViewerExtension4) viewer).moveFocusToWidgetToken())
					return;
			}

			if (viewer instanceof SourceViewer) {
				if (((SourceViewer) viewer)
						.canDoOperation(ISourceViewer.INFORMATION))
					((SourceViewer) viewer)
							.doOperation(ISourceViewer.INFORMATION);
			}
		}
		
		/**
		 * Clears the viewer reference, so any later run finds no viewer and does nothing.
		 */
		public void dispose() {
			viewer = null;
			
		}

	}

}
