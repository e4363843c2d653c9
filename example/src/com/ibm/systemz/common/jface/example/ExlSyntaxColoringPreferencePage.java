/*
 * Feeds the syntax colouring page with the EXL styles, the plug-in's shared store, the text font,
 * and a preview built by ExlSourceViewerConfiguration over sample text from the bundle.
 */
package com.ibm.systemz.common.jface.example;

import com.ibm.systemz.common.jface.editor.ColorManager;
import com.ibm.systemz.common.jface.preferences.AbstractSyntaxColoringPreferencePage;
import com.ibm.systemz.common.jface.preferences.ZSyntaxColoringStyle;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

/**
 * The EXL syntax colouring preference page: the styles of {@link ExlSyntaxColoringStyles}, previewed by the
 * EXL source viewer configuration.
 */
public class ExlSyntaxColoringPreferencePage extends AbstractSyntaxColoringPreferencePage {

	@Override
	public ZSyntaxColoringStyle[] getSyntaxColoringStyles() {
		return ExlSyntaxColoringStyles.INSTANCE.getSyntaxColoringStyles();
	}

	@Override
	protected SourceViewerConfiguration createSourceViewerConfiguration(ColorManager colorManager) {
		return new ExlSourceViewerConfiguration(colorManager);
	}

	@Override
	protected IPreferenceStore returnPreferenceStore() {
		// This is the same store that ExlPreferenceInitializer passes to
		// ExlSyntaxColoringStyles.initDefaults, so the page reads those style defaults.
		return ExlPreferenceInitializer.getPreferenceStore();
	}

	@Override
	protected String getFontID() {
		return JFaceResources.TEXT_FONT;
	}

	@Override
	protected String getExampleCodeText() {
		return ExlEditorSupport.BUNDLE.getString("SYNTAX_COLORING.example"); //$NON-NLS-1$
	}
}
