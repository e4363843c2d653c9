/*
 * Checkbox action that switches a text editor between showing its whole text and only the
 * highlight range. update derives the check and enabled state from the attached editor, run flips
 * the mode while keeping the current highlight range, and setEditor refreshes the state for a new
 * editor.
 */
package com.ibm.systemz.common.jface.editor.actions;

import java.util.ResourceBundle;

import org.eclipse.jface.text.IRegion;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

public class ToggleShowHighlightedRangeOnlyAction extends TextEditorAction {

	public static final String copyright = "Licensed Materials - Property of Acme Vendor 5724T07 (C) Copyright Acme Vendor 2010, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Vendor.";

	public ToggleShowHighlightedRangeOnlyAction(ResourceBundle resourceBundle,
			String prefix) {
		super(resourceBundle, prefix, null);
		setActionDefinitionId("com.ibm.systemz.common.editor.jface.toggle.show.selected.only.cmd"); //$NON-NLS-1$
		update();
	}

	@Override
	public void update() {
		// With no editor attached the action is disabled and unchecked.
		boolean isChecked = false;
		boolean isEnabled = false;
		if (getTextEditor() != null) {
			isEnabled = true;
			if (getTextEditor().showsHighlightRangeOnly()) {
				isChecked = true;
			}
		}

		setChecked(isChecked);
		setEnabled(isEnabled);
	}

	public void run() {
		ITextEditor textEditor = getTextEditor();
		if (textEditor != null) {
			// Captured before resetHighlightRange clears it, then reapplied after the switch with
			// the cursor moved there; a range at offset 200, length 50 comes back as 200, 50.
			IRegion highlight = textEditor.getHighlightRange();
			boolean showRangeOnly = !textEditor.showsHighlightRangeOnly();
			// Set here directly because run does not call update.
			setChecked(showRangeOnly);
			textEditor.resetHighlightRange();
			textEditor.showHighlightRangeOnly(showRangeOnly);
			if (highlight != null) {
				textEditor.setHighlightRange(highlight.getOffset(),
						highlight.getLength(), true);
			}

		}
	}

	public void setEditor(ITextEditor editor) {
		super.setEditor(editor);
		update();
	}

}
