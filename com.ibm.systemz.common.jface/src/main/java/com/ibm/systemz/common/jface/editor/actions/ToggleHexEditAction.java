/*
 * Checkbox action mirroring a boolean preference that shows or hides a source editor's hex edit
 * widget. The preference store decides the state: run writes the negated value, and
 * propertyChange, registered in the constructor, updates the cached value, the checkbox and the
 * editor. setEditor applies the current check state to a newly attached editor, and dispose
 * unregisters the listener.
 */
package com.ibm.systemz.common.jface.editor.actions;

import com.ibm.systemz.common.jface.editor.CommonSourceEditor;

import java.util.ResourceBundle;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.services.IDisposable;
import org.eclipse.ui.texteditor.ITextEditor;

public class ToggleHexEditAction extends AbstractCommonEditorAction implements
		IPropertyChangeListener, IDisposable {

	public static final String copyright = "Licensed Materials - Property of Acme Vendor 5724T07 (C) Copyright Acme Vendor 2010, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Vendor.";

	private IPreferenceStore store;
	private String preferenceId;
	/**
	 * Last known preference value; run negates it.
	 */
	private boolean value;

	public ToggleHexEditAction(final ResourceBundle bundle, final String prefix,
			IPreferenceStore store, String booleanPreferenceId) {
		super(bundle, prefix, AS_CHECK_BOX);
		this.store = store;
		this.preferenceId = booleanPreferenceId;
		value = store.getBoolean(preferenceId);
		setChecked(value);
		store.addPropertyChangeListener(this);
	}

	@Override
	public void run() {
		// Leaves the checkbox alone; the store's change event reaches propertyChange, which
		// updates it and the editor.
		store.setValue(preferenceId, !value);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Changes to other keys are ignored; the new value is expected as a Boolean.
		if (event.getProperty().equals(preferenceId)) {
			value = ((Boolean) event.getNewValue()).booleanValue();
			setChecked(value);
			if (getEditor() instanceof CommonSourceEditor) {
				CommonSourceEditor sourceEditor = (CommonSourceEditor) getEditor();
				sourceEditor.setHexEditWidgetVisible(value);
			}
		}
	}

	public void dispose() {
		super.dispose();
		// Unregistering stops the store from calling back into a disposed action.
		store.removePropertyChangeListener(this);
		this.store = null;
	}

	@Override
	public void setEditor(ITextEditor editorPart) {
		super.setEditor(editorPart);

		if (editorPart instanceof CommonSourceEditor) {
			CommonSourceEditor sourceEditor = (CommonSourceEditor) editorPart;
			sourceEditor.setHexEditWidgetVisible(isChecked());
		}
	}
}
