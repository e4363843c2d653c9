package com.ibm.systemz.common.jface.example;

import com.ibm.systemz.common.editor.parse.IParseController;
import com.ibm.systemz.common.editor.preferences.PreprocessorIntegrationConfig;
import com.ibm.systemz.common.jface.editor.CommonDocumentProvider;
import com.ibm.systemz.common.jface.editor.CommonProjectionViewer;
import com.ibm.systemz.common.jface.editor.CommonSourceEditor;
import com.ibm.systemz.common.jface.editor.CommonSourceViewerConfiguration;
import com.ibm.systemz.common.jface.editor.SequenceNumberAutoEditStrategy;
import com.ibm.systemz.common.jface.editor.ToggleableMarginPainter;
import com.ibm.systemz.common.jface.editor.actions.DisplayMarginAction;
import com.ibm.systemz.common.jface.editor.actions.ToggleHexEditAction;
import com.ibm.systemz.common.jface.editor.parse.AbstractAnnotationAndMarkerManager;
import com.ibm.systemz.common.jface.editor.parse.ReconcilingStrategy;
import com.ibm.systemz.common.jface.preferences.IPreferenceConstants;

import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;

/**
 * The EXL source editor: the base's source editor with EXL colouring, reconciling (problems, folding, mark
 * occurrences, task tags) and margins before column 7 and after column 72.
 */
public class ExlEditor extends CommonSourceEditor {

	private final PreprocessorIntegrationConfig preprocessorIntegrationConfig = new PreprocessorIntegrationConfig();

	private ReconcilingStrategy strategy;

	private ExlMessageHandler messageHandler;

	private ExlAnnotationAndMarkerManager annotationManager;

	/**
	 * Creates the editor with its source viewer configuration and document provider.
	 */
	public ExlEditor() {
		setSourceViewerConfiguration(new ExlSourceViewerConfiguration(colorManager));
		setDocumentProvider(new CommonDocumentProvider(this));
	}

	/**
	 * Configures the strategy with the plug-in's sequence number preferences; the code starts after column 6.
	 */
	@Override
	protected SequenceNumberAutoEditStrategy createSequenceNumberAutoEditStrategy() {
		SequenceNumberAutoEditStrategy autoEdit = super.createSequenceNumberAutoEditStrategy();
		ExlPreferenceInitializer.configureSequenceNumbers(autoEdit);
		return autoEdit;
	}

	/**
	 * Has the problems of each parse posted as annotations and the parse results processed by the annotation
	 * and marker manager; recolours on a change of the syntax colouring preferences; joins the hex edit action to
	 * its widget; tabs become spaces at the custom tab stops.
	 */
	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		((CommonProjectionViewer) getViewer()).setCustomTabStops(ExlPreferenceInitializer.getPreferenceStore(), ExlPreferenceInitializer.TAB_STOPS);
		strategy = (ReconcilingStrategy) ((CommonSourceViewerConfiguration) getSourceViewerConfiguration()).getReconciler()
				.getReconcilingStrategy(IDocument.DEFAULT_CONTENT_TYPE);
		messageHandler = new ExlMessageHandler(this);
		strategy.setMessageHandler(messageHandler);
		strategy.setAnnotationModel(getDocumentProvider().getAnnotationModel(getEditorInput()));
		annotationManager = new ExlAnnotationAndMarkerManager(this, strategy);
		annotationManager.setEditorInput(getEditorInput());
		disposables.add(messageHandler);
		disposables.add(annotationManager);
		// a changed syntax colouring style recolours the text
		IPropertyChangeListener colours = event -> {
			if (event.getProperty().startsWith(IPreferenceConstants.EDITOR_SYNTAX_COLORING_PREFIX)) {
				((CommonSourceViewerConfiguration) getSourceViewerConfiguration()).reloadTextAttributes();
			}
		};
		ExlPreferenceInitializer.getPreferenceStore().addPropertyChangeListener(colours);
		disposables.add(() -> ExlPreferenceInitializer.getPreferenceStore().removePropertyChangeListener(colours));
		// the hex edit line follows its preference from now on (the action contributor sets it again on activation)
		((ToggleHexEditAction) getAction(ExlEditorSupport.TOGGLE_HEX_EDIT)).setEditor(this);
	}

	@Override
	protected void doSetInput(IEditorInput input) throws CoreException {
		super.doSetInput(input);
		if (annotationManager != null) {
			messageHandler.setEditorInput(getEditorInput());
			strategy.setAnnotationModel(getDocumentProvider().getAnnotationModel(getEditorInput()));
			annotationManager.setEditorInput(getEditorInput());
		}
	}

	/**
	 * Paints margins before column 7 and after column 72, shown and hidden by the display margins action.
	 */
	@Override
	protected Vector<ToggleableMarginPainter> configureMargins(TextViewer viewer) {
		Vector<ToggleableMarginPainter> painters = new Vector<ToggleableMarginPainter>();
		DisplayMarginAction action = (DisplayMarginAction) getAction(ExlEditorSupport.DISPLAY_MARGINS);
		for (int column : new int[] { 6, getEditorSupport().getMarginR() }) {
			ToggleableMarginPainter painter = new ToggleableMarginPainter(viewer, colorManager);
			viewer.addPainter(painter);
			painter.attachToPreference(ExlPreferenceInitializer.getPreferenceStore(), null, column, getFontPropertyPreferenceKey());
			painter.loadPreference();
			painters.add(painter);
			action.addMarginPainter(painter);
		}
		return painters;
	}

	@Override
	protected AbstractAnnotationAndMarkerManager getAnnotationAndMarkerManager() {
		return annotationManager;
	}

	@Override
	public PreprocessorIntegrationConfig getPreprocessorIntegrationConfig() {
		return preprocessorIntegrationConfig;
	}

	/**
	 * Fills the context menu the base's way, with the editor support's actions.
	 */
	@Override
	protected void editorContextMenuAboutToShow(IMenuManager menu) {
		fillContextMenu(menu, null);
	}

	/**
	 * Adapts to the parse controller and the reconciling strategy too, as the surround-with and quick outline
	 * actions ask.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter) {
		if (adapter == IParseController.class && strategy != null) {
			return strategy.getParseController();
		}
		return adapter == IReconcilingStrategy.class && strategy != null ? strategy : super.getAdapter(adapter);
	}

	/**
	 * @return the AST of the last parse, or null before the first
	 */
	public ExlNode getProgram() {
		IParseController controller = strategy == null ? null : strategy.getParseController();
		return controller == null ? null : (ExlNode) controller.getCurrentAst();
	}
}
