package com.ibm.systemz.common.jface.example;

import com.ibm.systemz.common.jface.editor.SequenceNumberAutoEditStrategy;
import com.ibm.systemz.common.jface.preferences.IPreferenceConstants;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * The preferences of the EXL editor (sequence numbers, hex edit line, task tags, syntax colouring) and their
 * defaults.
 */
public class ExlPreferenceInitializer extends AbstractPreferenceInitializer {

	/** The id of the plug-in, which prefixes its preference keys. */
	public static final String PLUGIN_ID = "com.ibm.systemz.common.jface.example"; //$NON-NLS-1$

	/** Sequence numbers are kept in columns 1-6 instead of 73-80. */
	public static final String SEQNUM_START_AT_1 = PLUGIN_ID + ".seqnum.start.at.1"; //$NON-NLS-1$

	/** Sequence numbers are kept in columns 1-6 and 73-80. */
	public static final String SEQNUM_BOTH_AREAS = PLUGIN_ID + ".seqnum.both.areas"; //$NON-NLS-1$

	/** The custom tab stops: 1-based columns separated by spaces. */
	public static final String TAB_STOPS = PLUGIN_ID + ".tab.stops"; //$NON-NLS-1$

	/** The hex edit line is shown. */
	public static final String HEX_EDIT = PLUGIN_ID + ".hex.edit"; //$NON-NLS-1$

	/** The task tags and their priorities, as the task tag preference page stores them. */
	public static final String TASK_TAGS = PLUGIN_ID + ".task.tags"; //$NON-NLS-1$

	/** The task tags the example starts with. */
	public static final String TASK_TAGS_DEFAULT = "FIXME,2,TODO,1"; //$NON-NLS-1$

	/** Task tags are matched case sensitively. */
	public static final String TASK_TAGS_CASE_SENSITIVE = PLUGIN_ID + ".task.tags.case.sensitive"; //$NON-NLS-1$

	private static IPreferenceStore store;

	/**
	 * @return the preference store of the plug-in
	 */
	public static synchronized IPreferenceStore getPreferenceStore() {
		if (store == null) {
			store = new ScopedPreferenceStore(InstanceScope.INSTANCE, PLUGIN_ID);
		}
		return store;
	}

	@Override
	public void initializeDefaultPreferences() {
		IEclipsePreferences defaults = DefaultScope.INSTANCE.getNode(PLUGIN_ID);
		defaults.putBoolean(PLUGIN_ID + IPreferenceConstants.C_ENABLE_SEQNUM_SUPPORT, true);
		defaults.putBoolean(PLUGIN_ID + IPreferenceConstants.C_INSERT_SEQNUMS, true);
		defaults.putBoolean(PLUGIN_ID + IPreferenceConstants.C_RESEQUENCE_WHEN_NEEDED, true);
		defaults.putBoolean(PLUGIN_ID + IPreferenceConstants.C_ENABLE_SMART_COPY, true);
		defaults.putBoolean(PLUGIN_ID + IPreferenceConstants.C_ENABLE_SMART_JOIN, true);
		defaults.putBoolean(PLUGIN_ID + IPreferenceConstants.C_LINE_WRAPPING, false);
		defaults.putBoolean(SEQNUM_START_AT_1, false);
		defaults.putBoolean(SEQNUM_BOTH_AREAS, false);
		defaults.putBoolean(HEX_EDIT, false);
		defaults.put(TAB_STOPS, "8 12 16 20 24 28 32 36 40"); //$NON-NLS-1$
		defaults.put(TASK_TAGS, TASK_TAGS_DEFAULT);
		defaults.putBoolean(TASK_TAGS_CASE_SENSITIVE, false);
		ExlSyntaxColoringStyles.INSTANCE.initDefaults(getPreferenceStore());
	}

	/**
	 * Configures a sequence number strategy with these preferences; the code starts after column 6.
	 */
	public static void configureSequenceNumbers(SequenceNumberAutoEditStrategy autoEdit) {
		autoEdit.configurePreferences(getPreferenceStore(), PLUGIN_ID + IPreferenceConstants.C_ENABLE_SEQNUM_SUPPORT,
				PLUGIN_ID + IPreferenceConstants.C_INSERT_SEQNUMS, PLUGIN_ID + IPreferenceConstants.C_RESEQUENCE_WHEN_NEEDED,
				SEQNUM_START_AT_1, SEQNUM_BOTH_AREAS, PLUGIN_ID + IPreferenceConstants.C_ENABLE_SMART_COPY,
				PLUGIN_ID + IPreferenceConstants.C_ENABLE_SMART_JOIN, PLUGIN_ID + IPreferenceConstants.C_LINE_WRAPPING);
		autoEdit.setLeftCodeMargin(6);
	}
}
