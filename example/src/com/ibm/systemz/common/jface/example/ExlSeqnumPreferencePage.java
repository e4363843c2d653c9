package com.ibm.systemz.common.jface.example;

import com.ibm.systemz.common.jface.preferences.AbstractSeqnumPreferencePage;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The EXL sequence number preference page: the keys the EXL editor's sequence number strategy reads.
 */
public class ExlSeqnumPreferencePage extends AbstractSeqnumPreferencePage {

	@Override
	protected IPreferenceStore returnPreferenceStore() {
		return ExlPreferenceInitializer.getPreferenceStore();
	}

	@Override
	protected String getPluginID() {
		return ExlPreferenceInitializer.PLUGIN_ID;
	}
}
