package com.ibm.systemz.common.jface.example;

import com.ibm.systemz.common.jface.editor.ColorManager;
import com.ibm.systemz.common.jface.editor.CommonSourceViewerConfiguration;
import com.ibm.systemz.common.jface.editor.SequenceNumberAutoEditStrategy;
import com.ibm.systemz.common.jface.editor.ToggleableMarginPainter;
import com.ibm.systemz.common.jface.editor.compare.CommonMergeViewer;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.IViewerCreator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The content merge viewer of EXL sources: each side coloured and reconciled as in the editor, with its margins
 * and sequence number typing.
 */
public class ExlMergeViewer extends CommonMergeViewer {

	/**
	 * Creates the viewer for the compare framework (contentMergeViewers extension).
	 */
	public static class Creator implements IViewerCreator {
		public Viewer createViewer(Composite parent, CompareConfiguration config) {
			return new ExlMergeViewer(parent, config);
		}
	}

	/**
	 * @param parent the parent control
	 * @param configuration the compare configuration
	 */
	public ExlMergeViewer(Composite parent, CompareConfiguration configuration) {
		super(parent, SWT.NONE, configuration, ExlPreferenceInitializer.getPreferenceStore(),
				ExlPreferenceInitializer.PLUGIN_ID + ".customTabStops"); //$NON-NLS-1$
	}

	@Override
	protected CommonSourceViewerConfiguration createSourceViewerConfiguration(ColorManager colorManager) {
		return new ExlSourceViewerConfiguration(colorManager);
	}

	/**
	 * Paints margins before column 7 and after column 72, as the editor does.
	 */
	@Override
	protected void configureMargins(TextViewer viewer) {
		for (int column : new int[] { 6, 72 }) {
			ToggleableMarginPainter painter = new ToggleableMarginPainter(viewer, colorManager);
			viewer.addPainter(painter);
			painter.attachToPreference(ExlPreferenceInitializer.getPreferenceStore(), null, column, JFaceResources.TEXT_FONT);
			painter.loadPreference();
		}
	}

	/**
	 * Configures the strategy with the editor's sequence number preferences; the code starts after column 6.
	 */
	@Override
	protected void configureSequenceNumberAutoEditStrategy(SequenceNumberAutoEditStrategy autoEdit) {
		ExlPreferenceInitializer.configureSequenceNumbers(autoEdit);
	}
}
