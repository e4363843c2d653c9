/*
 * Stand-in for com.ibm.systemz.common.editor.preferences.PreprocessorIntegrationConfig (IBM's common editor,
 * not available here), written from its callers: CommonTextEditor.doSave, checkRunPreprocessorIntegrationOnOpen.
 */
package com.ibm.systemz.common.editor.preferences;

/**
 * When an editor runs its preprocessors; the editor fills it from its preferences.
 */
public class PreprocessorIntegrationConfig {

	/** Run the preprocessors after each successful save. */
	public boolean runPreprocessorsOnSave = false;

	/** Run the preprocessors when a file never mapped to a preprocessor output is opened. */
	public boolean runPreprocessorsOnOpen = false;
}
