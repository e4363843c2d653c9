/*
 * Provides the EXL task tag preference page with its settings: the example's preference store, the
 * keys and defaults for the tag list and its case sensitivity, and the instruction text, each
 * taken from ExlPreferenceInitializer or the editor's bundle.
 */
package com.ibm.systemz.common.jface.example;

import com.ibm.systemz.common.jface.preferences.AbstractTaskTagPreferencePage;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The EXL task tag preference page, storing into the example's preference store.
 */
public class ExlTaskTagPreferencePage extends AbstractTaskTagPreferencePage {

	@Override
	protected IPreferenceStore doGetPreferenceStore() {
		return ExlPreferenceInitializer.getPreferenceStore();
	}

	@Override
	protected String getTaskTagPreferenceKey() {
		return ExlPreferenceInitializer.TASK_TAGS;
	}

	@Override
	protected String getTaskTagPreferenceDefault() {
		return ExlPreferenceInitializer.TASK_TAGS_DEFAULT;
	}

	@Override
	protected String getTaskTagCaseSensitivePreferenceKey() {
		return ExlPreferenceInitializer.TASK_TAGS_CASE_SENSITIVE;
	}

	@Override
	protected boolean getTaskTagCaseSensitivePreferenceDefault() {
		// Case sensitivity defaults to off and is fixed here, unlike the tag list default, which
		// comes from ExlPreferenceInitializer.
		return false;
	}

	@Override
	protected String getInstructions() {
		// The text is looked up in the editor's bundle on every call rather than kept.
		return ExlEditorSupport.BUNDLE.getString("TASK_TAGS.instructions"); //$NON-NLS-1$
	}
}
