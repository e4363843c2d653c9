/*
 * Shows editable task tags as a two-column table of tag and priority text, loaded from and saved
 * to the preference store. The store value is a comma-separated run of tag, priority-number pairs,
 * and the case-sensitive flag is a separate boolean. The page listens to its own New, Edit and
 * Remove buttons and opens a nested status dialog to create or change a row. Nothing is written to
 * the store until Apply or OK calls savePreferences. Subclasses supply the preference keys and the
 * instruction text.
 */
package com.ibm.systemz.common.jface.preferences;

import com.ibm.systemz.common.jface.JFacePlugin;
import com.ibm.systemz.common.jface.Messages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * <p>
 * Abstract class for task tag preferences page.
 * 
 */
public abstract class AbstractTaskTagPreferencePage extends PreferencePage
		implements IWorkbenchPreferencePage, SelectionListener {

	public static final String copyright = "Licensed Materials - Property of Example Corp. 0000X00 (C) Copyright Example Corp. 2010, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	/**
	 * Holds one row per tag, with the tag in column 0 and the priority display text in column 1;
	 * the table is what gets saved, not the store value it was loaded from.
	 */
	private Table table;
	private Button newButton, editButton, removeButton;
	private Button caseSensitiveButton;

	@Override
	protected Control createContents(Composite parent) {
		Composite middle = new Composite(parent, SWT.NONE);
		middle.setLayout(new GridLayout(1, true));
		middle.setLayoutData(new GridData());

		// Instructions label
		Label instructions = new Label(middle, SWT.NONE);
		instructions.setText(getInstructions());
		instructions.setLayoutData(new GridData());

		// Create composite for tag table and new/edit/remove buttons
		Composite inner = new Composite(middle, SWT.NONE);
		inner.setLayout(new GridLayout(2, false));
		inner.setLayoutData(new GridData(GridData.FILL_VERTICAL));

		table = new Table(inner, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_VERTICAL | GridData.HORIZONTAL_ALIGN_BEGINNING);
		gd.heightHint = 300;
		table.setLayoutData(gd);

		// Create table columns
		TableColumn col1 = new TableColumn(table, SWT.CENTER);
		col1.setText(Messages.AbstractTaskTagPreferencePage_TAG_COLUMN);
		col1.setWidth(150);
		TableColumn col2 = new TableColumn(table, SWT.LEFT);
		col2.setText(Messages.AbstractTaskTagPreferencePage_PRIORITY_COLUMN);
		col2.setWidth(150);

		// Setup table header/lines
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// Setup buttons composite
		Composite tableButtons = new Composite(inner, SWT.NONE);
		tableButtons.setLayout(new GridLayout(1, true));
		tableButtons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

		// Create new/edit/remove buttons
		newButton = new Button(tableButtons, SWT.NONE);
		newButton.setText(Messages.AbstractTaskTagPreferencePage_NEW_BUTTON);
		newButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		newButton.addSelectionListener(this);

		editButton = new Button(tableButtons, SWT.NONE);
		editButton.setText(Messages.AbstractTaskTagPreferencePage_EDIT_BUTTON);
		editButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		editButton.addSelectionListener(this);

		removeButton = new Button(tableButtons, SWT.NONE);
		removeButton.setText(Messages.AbstractTaskTagPreferencePage_REMOVE_BUTTON);
		removeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		removeButton.addSelectionListener(this);

		// Setup preferences/description
		caseSensitiveButton = new Button(middle, SWT.CHECK);
		caseSensitiveButton.setText(Messages.AbstractTaskTagPreferencePage_CASE_SENS_BUTTON);
		caseSensitiveButton.setLayoutData(new GridData());

		// Runs only after the table and checkbox exist, because loadPreferences fills both.
		loadPreferences();

		middle.pack(true);
		return middle;
	}

	public void init(IWorkbench workbench) {
	}

	/**
	 * Read preferences from store and update UI
	 */
	private void loadPreferences() {
		loadTaskTagsTable(getPreferenceStore().getString(
				getTaskTagPreferenceKey()));
		caseSensitiveButton.setSelection(getPreferenceStore().getBoolean(
				getTaskTagCaseSensitivePreferenceKey()));
	}

	/**
	 * Read taskTag array from string and load internal array
	 * 
	 * @param taskTags comma separated string of tags
	 */
	private void loadTaskTagsTable(String taskTags) {
		String tag;
		String priority;

		// Clearing first lets both loadPreferences and performDefaults replace the rows rather
		// than append to them.
		table.removeAll();

		String[] tags = taskTags.split(",");
		for (int i = 0; i + 1 < tags.length; i += 2) {
			tag = tags[i];
			priority = tags[i + 1];
			try {
				// Convert priority number to text
				switch (Integer.valueOf(priority)) {
				case 0:
					priority = Messages.AbstractTaskTagPreferencePage_PRIORITY_LOW;
					break;
				case 1:
					priority = Messages.AbstractTaskTagPreferencePage_PRIORITY_NORMAL;
					break;
				case 2:
					priority = Messages.AbstractTaskTagPreferencePage_PRIORITY_HIGH;
					break;
				}

				TableItem ti = new TableItem(table, SWT.NONE);
				ti.setText(new String[] { tag, priority });
			} catch (NumberFormatException e) {
				// Skip bad numbers
			}
		}
	}

	/**
	 * Read table items and save into store
	 */
	private void savePreferences() {
		StringBuffer buffer = new StringBuffer();

		for (TableItem item : table.getItems()) {
			// Puts a comma between pairs but not before the first, so three rows give
			// "A,0,B,1,C,2". Tags can hold no comma because the dialog rejects one, which keeps
			// the pairs splittable on reload.
			if (buffer.length() > 0) {
				buffer.append(",");
			}
			buffer.append(item.getText(0));
			buffer.append(",");
			// Turns the display text back to 0, 1 or 2, the numbers loadTaskTagsTable expects.
			buffer.append(convertPriority(item.getText(1)));
		}

		getPreferenceStore().setValue(getTaskTagPreferenceKey(),
				buffer.toString());
		getPreferenceStore().setValue(getTaskTagCaseSensitivePreferenceKey(),
				caseSensitiveButton.getSelection());
	}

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
	public boolean performOk() {
		savePreferences();
		return super.performOk();
	}

	@Override
	protected void performDefaults() {
		// Changes only the widgets. The store keeps its value until Apply or OK saves the table.
		loadTaskTagsTable(getPreferenceStore().getDefaultString(
				getTaskTagPreferenceKey()));
		caseSensitiveButton.setSelection(getPreferenceStore().getDefaultBoolean(
				getTaskTagCaseSensitivePreferenceKey()));
		
	}

	public void widgetDefaultSelected(SelectionEvent event) {
		// Handles default selection the same way as a plain click.
		widgetSelected(event);
	}

	/**
	 * Handle selection of buttons
	 */
	public void widgetSelected(SelectionEvent event) {
		if (event.widget == newButton) {
			newTableRow(event.widget.getDisplay().getActiveShell());
		} else if (event.widget == editButton) {
			// getSelectionIndex returns -1 when no row is selected, so Edit and Remove do nothing
			// then.
			int index = table.getSelectionIndex();
			if (index > -1) {
				editTableRow(index, event.widget.getDisplay().getActiveShell());
			}
		} else if (event.widget == removeButton) {
			int index = table.getSelectionIndex();
			if (index > -1) {
				table.remove(index);
			}
		}
	}

	/**
	 * Handle click of new button here
	 * 
	 * @param shell Display defined shell
	 */
	private void newTableRow(Shell shell) {
		// A null item starts the dialog with an empty tag and normal priority. Its OK button stays
		// disabled until the tag is valid.
		EditTagDialog dialog = new EditTagDialog(shell, null);
		if (dialog.open() == Window.OK) {
			// A new row is appended to the end of the table.
			TableItem ti = new TableItem(table, SWT.NONE);
			ti.setText(new String[] { dialog.getTag(), dialog.getPriority() });
		}

	}

	/**
	 * Handle click of edit button here
	 * 
	 * @param index Index of element to edit
	 * @param shell Display defined shell
	 */
	private void editTableRow(int index, Shell shell) {
		TableItem item = table.getItem(index);

		// Passing the existing item lets the duplicate check skip this row, so a tag can be saved
		// unchanged.
		EditTagDialog dialog = new EditTagDialog(shell, item);
		if (dialog.open() == Window.OK) {
			item.setText(0, dialog.getTag());
			item.setText(1, dialog.getPriority());
		}
	}

	/**
	 * Convert priority into a internal integer value
	 * 
	 * @param priority Display text of the low, normal or high priority
	 * @return Integer priority of requested value (normal if not recognized)
	 */
	public int convertPriority(String priority) {
		// The default of 1 (normal) is returned for null, empty or unrecognized text.
		int retval = 1;

		if ((priority == null) || (priority.length() <= 0)) {
			return retval;
		}

		// Returns 0, 1 or 2, which match the combo item indexes, so the result is also used to
		// select the combo entry.
		if (priority.equals(Messages.AbstractTaskTagPreferencePage_PRIORITY_LOW)) {
			retval = 0;
		} else if (priority
				.equals(Messages.AbstractTaskTagPreferencePage_PRIORITY_NORMAL)) {
			retval = 1;
		} else if (priority
				.equals(Messages.AbstractTaskTagPreferencePage_PRIORITY_HIGH)) {
			retval = 2;
		}

		return retval;
	}

	/**
	 * Return preference key to retrieve task marker tags
	 */
	protected abstract String getTaskTagPreferenceKey();

	/**
	 * Return value to use if preference key is not set yet
	 */
	protected abstract String getTaskTagPreferenceDefault();

	/**
	 * Return preference key to retrieve task marker tag case-sensitive setting
	 */
	protected abstract String getTaskTagCaseSensitivePreferenceKey();

	/**
	 * Return value to use if case-sensitive preference key is not set yet
	 */
	protected abstract boolean getTaskTagCaseSensitivePreferenceDefault();

	/**
	 * Return instructions for task tags
	 */
	protected abstract String getInstructions();

	/**
	 * Dialog for editing priority and name of tags
	 * 
	 */
	private class EditTagDialog extends StatusDialog implements
			ModifyListener {

		/**
		 * Null when the dialog creates a row. Otherwise it is the row being edited and is left out
		 * of the duplicate check.
		 */
		TableItem item = null;

		/**
		 * tag and priority start from the row or from the defaults, and are updated on each edit.
		 * If a field is never touched, getTag or getPriority returns its starting value.
		 */
		String tag = null;
		String priority = null;
		Text tagText;
		Combo priorityCombo;

		/**
		 * Default constructor
		 * 
		 * @param parent Display defined shell
		 * @param item Table item being edited, null to define new one
		 */
		public EditTagDialog(Shell parent, TableItem item) {
			super(parent);

			this.item = item;

			if (item != null) {
				tag = item.getText(0);
				priority = item.getText(1);
				setTitle(Messages.AbstractTaskTagPreferencePage_EDIT_DIALOG_TITLE);
			} else {
				tag = "";
				priority = Messages.AbstractTaskTagPreferencePage_PRIORITY_NORMAL;
				setTitle(Messages.AbstractTaskTagPreferencePage_NEW_DIALOG_TITLE);
			}
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite top = (Composite) super.createDialogArea(parent);

			// Create grid layout to hold label and text entry field
			Composite inner = new Composite(top, SWT.NONE);
			inner.setLayout(new GridLayout(2, false));

			// Create tag label
			Label label = new Label(inner, SWT.NONE);
			label.setText(Messages.AbstractTaskTagPreferencePage_TAG_LABEL);
			label.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL));

			// Determine number of columns to use from status messages
			int maxStatusWidth = 40;
			// Sizes the tag field to the longest error message, kept between 40 and 100
			// characters, so the status text fits. For example, a 120-character message gives 100.
			maxStatusWidth = Math.max(maxStatusWidth,
					Messages.AbstractTaskTagPreferencePage_ERROR_BLANK.length());
			maxStatusWidth = Math.max(maxStatusWidth,
					Messages.AbstractTaskTagPreferencePage_ERROR_SPACE.length());
			maxStatusWidth = Math.max(maxStatusWidth,
					Messages.AbstractTaskTagPreferencePage_ERROR_COMMA.length());
			maxStatusWidth = Math.max(maxStatusWidth,
					Messages.AbstractTaskTagPreferencePage_ERROR_DUPLICATE.length());
			maxStatusWidth = Math.min(maxStatusWidth, 100);

			// Create text entry field for tag name
			tagText = new Text(inner, SWT.SINGLE | SWT.BORDER);
			tagText.setText(tag);
			GridData gd = new GridData(GridData.GRAB_HORIZONTAL);
			gd.widthHint = convertWidthInCharsToPixels(maxStatusWidth);
			tagText.setLayoutData(gd);
			tagText.addModifyListener(this);

			// Create priority label
			label = new Label(inner, SWT.NONE);
			label.setText(Messages.AbstractTaskTagPreferencePage_PRIORITY_LABEL);
			label.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL));

			// Create combo box
			priorityCombo = new Combo(inner, SWT.DROP_DOWN | SWT.READ_ONLY);
			priorityCombo.setItems(new String[] {
					Messages.AbstractTaskTagPreferencePage_PRIORITY_LOW,
					Messages.AbstractTaskTagPreferencePage_PRIORITY_NORMAL,
					Messages.AbstractTaskTagPreferencePage_PRIORITY_HIGH });
			// Selects the combo entry for the starting priority, which is normal when the text is
			// not recognized.
			priorityCombo
					.select(AbstractTaskTagPreferencePage.this
							.convertPriority(priority));
			priorityCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			priorityCombo.addModifyListener(this);

			// Run validation to set initial display
			validate();

			return top;
		}

		public String getTag() {
			return tag;
		}

		public String getPriority() {
			return priority;
		}

		@Override
		public void modifyText(ModifyEvent event) {
			if (event.widget == tagText) {
				// validate reads tagText itself, so running it before tag is stored still checks
				// the new text.
				validate();
				tag = tagText.getText();
			} else if (event.widget == priorityCombo) {
				priority = priorityCombo.getText();
			}
		}

		private void validate() {
			IStatus status = Status.OK_STATUS;

			String text = tagText.getText();
			// The checks run in order (blank, leading or trailing space, comma, duplicate), and
			// only the first failing one is reported.
			if ((text == null) || (text.length() == 0)) {
				status = new Status(
						IStatus.ERROR,
						JFacePlugin.PLUGIN_ID,
						Messages.AbstractTaskTagPreferencePage_ERROR_BLANK);
			} else if (text.length() != text.trim().length()) {
				status = new Status(
						IStatus.ERROR,
						JFacePlugin.PLUGIN_ID,
						Messages.AbstractTaskTagPreferencePage_ERROR_SPACE);
			} else if (text.indexOf(",") > -1) {
				status = new Status(
						IStatus.ERROR,
						JFacePlugin.PLUGIN_ID,
						Messages.AbstractTaskTagPreferencePage_ERROR_COMMA);
			} else {
				// The match ignores case whether or not the case-sensitive box is checked. Any
				// earlier row matching the new tag rejects it.
				for (TableItem ti : table.getItems()) {
					if ((ti != item)
							&& (ti.getText(0).equalsIgnoreCase(text))) {
						status = new Status(
								IStatus.ERROR,
								JFacePlugin.PLUGIN_ID,
								Messages.AbstractTaskTagPreferencePage_ERROR_DUPLICATE);
					}
				}
			}

			// StatusDialog shows the status, and an error status disables its OK button.
			updateStatus(status);
		}
	}
}
