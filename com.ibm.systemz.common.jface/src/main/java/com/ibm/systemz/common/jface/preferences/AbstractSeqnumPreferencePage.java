/*
 * Builds an Eclipse preference page of five checkboxes for sequence-number editing options.
 * Subclasses supply the preference store and a key prefix. createContents installs the store,
 * builds the widgets and then loads the saved values into them. performOk and performApply write
 * the checkbox states back to the store, while performDefaults only resets the widgets to the
 * store defaults. updateEnablement greys out the option checkboxes whenever the master checkbox is
 * cleared.
 */
package com.ibm.systemz.common.jface.preferences;

import com.ibm.systemz.common.jface.Messages;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public abstract class AbstractSeqnumPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {
	public static final String copyright = "Licensed Materials - Property of IBM 5724T07 (C) Copyright IBM Corp. 2010, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	/**
	 * Its selection decides whether the four option checkboxes below it can be edited.
	 */
	protected Button masterEnablement;
	protected Button enableSmartCopy;
	protected Button enableSmartJoinLines;
	protected Button insertSeqnumsToNewlines;
	protected Button resequenceWhenNecessary;

	public AbstractSeqnumPreferencePage() {
		super();
	}

	/**
	 * Called once, at the start of createContents, before any preference is read.
	 */
	protected abstract IPreferenceStore returnPreferenceStore();

	@Override
	protected Control createContents(Composite parent) {

		// Must run before loadPreferencesIntoWidgets, because every later getPreferenceStore call
		// returns the store set here.
		setPreferenceStore(returnPreferenceStore());

		masterEnablement = new Button(parent, SWT.CHECK);
		masterEnablement
				.setText(Messages.AbstractSeqnumPreferencePage_MASTER_ENABLEMENT);
		masterEnablement.setToolTipText(
			Messages.AbstractSeqnumPreferencePage_MASTER_ENABLEMENT_DESC);
		masterEnablement.setLayoutData(new GridData());
		// Refreshes enablement as soon as the master box is toggled, and widgetDefaultSelected
		// delegates so that both event kinds behave the same.
		masterEnablement.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateEnablement();
			}
		});

		Group group = new Group(parent, SWT.NONE);
		group.setText(Messages.AbstractSeqnumPreferencePage_OPTIONS);
		group.setLayoutData(new GridData());
		// Two equal-width columns, but each checkbox spans both columns, so every option sits on
		// its own row.
		GridLayout layout = new GridLayout(2, true);
		group.setLayout(layout);

		enableSmartCopy = new Button(group, SWT.CHECK);
		enableSmartCopy
				.setText(Messages.AbstractSeqnumPreferencePage_SMART_COPY);
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		enableSmartCopy.setLayoutData(gd);
		enableSmartJoinLines = new Button(group, SWT.CHECK);
		enableSmartJoinLines
				.setText(Messages.AbstractSeqnumPreferencePage_SMART_JOIN);
		gd = new GridData();
		gd.horizontalSpan = 2;
		enableSmartJoinLines.setLayoutData(gd);
		insertSeqnumsToNewlines = new Button(group, SWT.CHECK);
		insertSeqnumsToNewlines
				.setText(Messages.AbstractSeqnumPreferencePage_INSERT_SEQNUMS_INTO_NEWLINES);
		gd = new GridData();
		gd.horizontalSpan = 2;
		insertSeqnumsToNewlines.setLayoutData(gd);
		// Resequencing depends on this checkbox as well as on the master box, so toggling it must
		// also refresh enablement.
		insertSeqnumsToNewlines.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateEnablement();
			}
		});
		resequenceWhenNecessary = new Button(group, SWT.CHECK);
		resequenceWhenNecessary
				.setText(Messages.AbstractSeqnumPreferencePage_RESEQUENCE_WHEN_NEEDED);
		gd = new GridData();
		gd.horizontalSpan = 2;
		resequenceWhenNecessary.setLayoutData(gd);

		// Read-only wrapping note about the DBCS limitation
		Text noteLabel = new Text(parent, SWT.WRAP | SWT.READ_ONLY);
		noteLabel.setText(Messages.AbstractSeqnumPreferencePage_DBCS_LIMITATION);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		// A width hint of 80 characters gives the wrapping text a bounded width to wrap against
		// instead of one long line.
		gd.widthHint = convertWidthInCharsToPixels(80);
		noteLabel.setLayoutData(gd);

		// Runs last because updateEnablement dereferences all five checkbox fields.
		loadPreferencesIntoWidgets();

		// The widgets were added directly to parent, so parent itself is returned as the page
		// contents.
		return parent;
	}

	private void loadPreferencesIntoWidgets() {
		masterEnablement.setSelection(getPreferenceStore().getBoolean(
				getPluginID() + IPreferenceConstants.C_ENABLE_SEQNUM_SUPPORT));
		enableSmartCopy.setSelection(getPreferenceStore().getBoolean(
				getPluginID() + IPreferenceConstants.C_ENABLE_SMART_COPY));
		enableSmartJoinLines.setSelection(getPreferenceStore().getBoolean(
				getPluginID() + IPreferenceConstants.C_ENABLE_SMART_JOIN));
		insertSeqnumsToNewlines.setSelection(getPreferenceStore().getBoolean(
				getPluginID() + IPreferenceConstants.C_INSERT_SEQNUMS));
		resequenceWhenNecessary.setSelection(getPreferenceStore().getBoolean(
				getPluginID() + IPreferenceConstants.C_RESEQUENCE_WHEN_NEEDED));
		updateEnablement();
	}

	/**
	 * Writes each checkbox under the same key that loadPreferencesIntoWidgets reads. It is called
	 * only from performOk and performApply, so cancelling leaves the store unchanged. Disabled
	 * checkboxes keep their selection and are still saved.
	 */
	private void savePreferences() {
		getPreferenceStore().setValue(getPluginID() + IPreferenceConstants.C_ENABLE_SEQNUM_SUPPORT,
				masterEnablement.getSelection());
		getPreferenceStore().setValue(getPluginID() + IPreferenceConstants.C_ENABLE_SMART_COPY,
				enableSmartCopy.getSelection());
		getPreferenceStore().setValue(getPluginID() + IPreferenceConstants.C_ENABLE_SMART_JOIN,
				enableSmartJoinLines.getSelection());
		getPreferenceStore().setValue(
				getPluginID() + IPreferenceConstants.C_INSERT_SEQNUMS,
				insertSeqnumsToNewlines.getSelection());
		getPreferenceStore().setValue(
				getPluginID() + IPreferenceConstants.C_RESEQUENCE_WHEN_NEEDED,
				resequenceWhenNecessary.getSelection());
	}

	/**
	 * Prepended to each IPreferenceConstants name to form the store key, so subclasses with
	 * different prefixes keep separate settings in a shared store.
	 */
	protected abstract String getPluginID();

	@Override
	protected void performApply() {
		savePreferences();
		super.performApply();
	}

	@Override
	public boolean performCancel() {
		return super.performCancel();
	}

	@Override
	protected void performDefaults() {
		// The superclass call runs first, then the widgets are overwritten with the store
		// defaults. Nothing is written until OK or Apply.
		super.performDefaults();

		masterEnablement.setSelection(getPreferenceStore().getDefaultBoolean(
				getPluginID() + IPreferenceConstants.C_ENABLE_SEQNUM_SUPPORT));
		enableSmartCopy.setSelection(getPreferenceStore().getDefaultBoolean(
				getPluginID() + IPreferenceConstants.C_ENABLE_SMART_COPY));
		enableSmartJoinLines.setSelection(getPreferenceStore()
				.getDefaultBoolean(getPluginID() + IPreferenceConstants.C_ENABLE_SMART_JOIN));
		insertSeqnumsToNewlines.setSelection(getPreferenceStore()
				.getDefaultBoolean(getPluginID() + IPreferenceConstants.C_INSERT_SEQNUMS));
		resequenceWhenNecessary
				.setSelection(getPreferenceStore().getDefaultBoolean(
						getPluginID() + IPreferenceConstants.C_RESEQUENCE_WHEN_NEEDED));
		updateEnablement();
	}

	@Override
	public boolean performOk() {
		savePreferences();
		return super.performOk();
	}

	/**
	 * Deliberately empty, because the store is attached in createContents instead.
	 */
	@Override
	public void init(IWorkbench workbench) {
	}

	/**
	 * For example, with the master box on and the insert box off, the first three options are
	 * enabled and resequencing is disabled. With the master box off, all four options are disabled
	 * whatever the insert box shows.
	 */
	private void updateEnablement() {
		enableSmartCopy.setEnabled(masterEnablement.getSelection());
		enableSmartJoinLines.setEnabled(masterEnablement.getSelection());
		insertSeqnumsToNewlines.setEnabled(masterEnablement.getSelection());
		resequenceWhenNecessary.setEnabled(masterEnablement.getSelection()
				&& insertSeqnumsToNewlines.getSelection());
	}

}
