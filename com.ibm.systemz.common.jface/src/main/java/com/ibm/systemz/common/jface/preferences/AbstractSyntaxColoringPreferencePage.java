/*
 * Lets the user edit per-element syntax styling (color, bold, italic, strikethrough, underline)
 * and watch the result on sample code in a read-only preview viewer. createContents builds the
 * element list, the style controls and the preview, then reads the store into parallel arrays
 * indexed by list position. Widget and color-selector events change only those arrays for the
 * selected index and push them to the preview scanner; the store is written only by performOk and
 * performApply. Keys come from ZSyntaxColoringStyle objects, or, when getSyntaxColoringStyles
 * returns null, from getStyleIDs plus fixed suffixes. Some store changes schedule a reload on a
 * short-lived thread that waits 200 ms, then rereads everything on the UI thread.
 */
package com.ibm.systemz.common.jface.preferences;

import com.ibm.systemz.common.jface.Messages;
import com.ibm.systemz.common.jface.editor.ColorManager;
import com.ibm.systemz.common.jface.editor.CommonSourceViewerConfiguration;

import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.texteditor.ChainedPreferenceStore;

/**
 * Subclasses supply the preference store, the font ID, the sample text and a viewer configuration,
 * and either styles or parallel ID and name arrays.
 */
public abstract class AbstractSyntaxColoringPreferencePage extends
		PreferencePage implements IWorkbenchPreferencePage, SelectionListener,
		IPropertyChangeListener, IZSyntaxColoringPreferencePage {
	public static final String copyright = "Licensed Materials - Property of Example Vendor 5724T07 (C) Copyright Example Vendor 2010, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor."; //$NON-NLS-1$
	/**
	 * The position of an entry in this list is the index into colors, underlines, strikethroughs,
	 * italics and bolds.
	 */
	private List _syntaxListControl;
	private ColorSelector colorSelector;
	private Button underline;
	private Button strikethrough;
	private Button italic;
	private Button bold;
	private ColorManager colorManager;
	protected SourceViewer viewer;
	private SourceViewerConfiguration configuration;
	/**
	 * A null value selects the second key scheme (style IDs plus ".rgb", ".bold" and the other
	 * suffixes), and every load, save and defaults loop branches on it.
	 */
	private ZSyntaxColoringStyle[] _syntaxStyles;
	/** The page's store chained to the text editors' store, listened to while the page is shown */
	private IPreferenceStore chainedStore;

	/**
	 * Holds the most recently started reload thread, so scheduleReloadPreferences can tell whether
	 * a delayed reload is already pending.
	 */
	private ReloadPreferencesThread _reloadThread = null;

	/**
	 * The syntax styles that will have their elements described on this page
	 */
	protected String[] styleIDs;

	/**
	 * Colors for each of the elements on this page
	 */
	protected RGB[] colors;

	/**
	 * Underline values for each of the elements on this page
	 */
	protected boolean[] underlines;

	/**
	 * Strikethrough values for each of the elements on this page
	 */
	protected boolean[] strikethroughs;

	/**
	 * Italics values for each of the elements on this page
	 */
	protected boolean[] italics;

	/**
	 * Bold values for each of the elements on this page
	 */
	protected boolean[] bolds;

	/**
	 * Get the list of syntax style IDs to be styled
	 * 
	 * @return syntax style IDs
	 */
	protected String[] getSyntaxStyleIDs() {
		// Built once from the styles' qualified keys and cached. Later calls return the same array
		// even if getSyntaxColoringStyles would now return different styles.
		if (styleIDs == null) {
			ZSyntaxColoringStyle[] styles = getSyntaxColoringStyles();
			styleIDs = new String[styles.length];
			for (int i = 0; i < styles.length; i++) {
				styleIDs[i] = styles[i].getQualifiedPreferenceKey();
			}
		}
		return styleIDs;
	}

	/**
	 * Build the style list, the style controls and the preview viewer
	 */
	@Override
	protected Control createContents(Composite parent) {
		// Handed to the viewer configuration for its colors and disposed in dispose.
		colorManager = new ColorManager();

		// The store must be set here, because getPreferenceStore, loadPreferences and the chained
		// store below all read it.
		setPreferenceStore(returnPreferenceStore());
		_syntaxStyles = getSyntaxColoringStyles();
		// All five value arrays get the element count as their length, so each index refers to the
		// same element in every array and in the list.
		if (_syntaxStyles != null) {
			styleIDs = getSyntaxStyleIDs();
			colors = new RGB[_syntaxStyles.length];
			underlines = new boolean[_syntaxStyles.length];
			strikethroughs = new boolean[_syntaxStyles.length];
			italics = new boolean[_syntaxStyles.length];
			bolds = new boolean[_syntaxStyles.length];
		} else {
			// Subclasses that take this branch must override getStyleIDs and getStyleNames (both
			// return null here) with arrays of equal length and matching order.
			styleIDs = getStyleIDs();
			colors = new RGB[styleIDs.length];
			underlines = new boolean[styleIDs.length];
			strikethroughs = new boolean[styleIDs.length];
			italics = new boolean[styleIDs.length];
			bolds = new boolean[styleIDs.length];			
		}
		Composite middle = new Composite(parent, SWT.NONE);
		middle.setLayout(new GridLayout(1, true));

		Link link = new Link(middle, SWT.WRAP);
		link.setText(Messages.SyntaxColoringPreferencePage_LINK);
		link.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// e.text is the target of the anchor the user clicked in the message text. It is
				// passed as the ID of the preference page to open.
				PreferencesUtil.createPreferenceDialogOn(parent.getShell(),
						e.text, null, null);
			}
		});
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.widthHint = convertWidthInCharsToPixels(60);
		link.setLayoutData(gd);

		Group elementsGroup = new Group(middle, SWT.NONE);
		elementsGroup.setText(Messages.SyntaxColoringPreferencePage_ELEMENTS);
		elementsGroup.setLayoutData(new GridData());
		elementsGroup.setLayout(new GridLayout(2, true));

		// Entries are added in array order, which keeps list index i paired with array index i.
		_syntaxListControl = new List(elementsGroup, SWT.BORDER | SWT.V_SCROLL);
		if (_syntaxStyles != null) {
			for (int s = 0; s < _syntaxStyles.length; s++) {
				ZSyntaxColoringStyle style = _syntaxStyles[s];
				_syntaxListControl.add(style.getDisplayName());
			}
		} else {
			String[] names = getStyleNames();
			for (int s = 0; s < names.length; s++) {
				_syntaxListControl.add(names[s]);
			}
		}
		gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 200;
		gd.heightHint = 150;
		_syntaxListControl.setLayoutData(gd);
		_syntaxListControl.addSelectionListener(this);

		Composite upperRight = new Composite(elementsGroup, SWT.NONE);
		gd = new GridData();
		gd.verticalAlignment = GridData.CENTER;
		upperRight.setLayoutData(gd);
		upperRight.setLayout(new GridLayout(2, false));

		Label colorLabel = new Label(upperRight, SWT.NONE);
		colorLabel.setText(Messages.SyntaxColoringPreferencePage_COLOR_SELECTOR);
		colorLabel.setLayoutData(new GridData());

		colorSelector = new ColorSelector(upperRight);
		colorSelector.getButton().setLayoutData(new GridData());
		// Color changes arrive through propertyChange, which tells them apart from store events by
		// checking whether the source is this selector.
		colorSelector.addListener(this);

		bold = new Button(upperRight, SWT.CHECK);
		bold.setText(Messages.SyntaxColoringPreferencePage_BOLD);
		gd = new GridData();
		gd.horizontalSpan = 2;
		bold.setLayoutData(gd);
		bold.addSelectionListener(this);

		italic = new Button(upperRight, SWT.CHECK);
		italic.setText(Messages.SyntaxColoringPreferencePage_ITALIC);
		gd = new GridData();
		gd.horizontalSpan = 2;
		italic.setLayoutData(gd);
		italic.addSelectionListener(this);

		strikethrough = new Button(upperRight, SWT.CHECK);
		strikethrough
				.setText(Messages.SyntaxColoringPreferencePage_STRIKETHROUGH);
		gd = new GridData();
		gd.horizontalSpan = 2;
		strikethrough.setLayoutData(gd);
		strikethrough.addSelectionListener(this);

		underline = new Button(upperRight, SWT.CHECK);
		underline.setText(Messages.SyntaxColoringPreferencePage_UNDERLINE);
		gd = new GridData();
		gd.horizontalSpan = 2;
		gd.grabExcessVerticalSpace = true;
		gd.verticalAlignment = GridData.CENTER;
		underline.setLayoutData(gd);
		underline.addSelectionListener(this);

		IPreferenceStore generalTextStore = EditorsUI.getPreferenceStore();
		IPreferenceStore ourStore = getPreferenceStore();
		// The page's own store comes first in the chain, so its keys take precedence over the
		// general text editor store for the same key.
		IPreferenceStore store = new ChainedPreferenceStore(new IPreferenceStore[] { ourStore, generalTextStore });
		ourStore.addPropertyChangeListener(this);

		Label previewLabel = new Label(middle, SWT.NONE);
		previewLabel.setText(Messages.SyntaxColoringPreferencePage_PREVIEW);

		viewer = new SourceViewer(middle, null, null, false, SWT.BORDER
				| SWT.V_SCROLL | SWT.H_SCROLL);
		// Both this chained store and the page's own store notify propertyChange. dispose removes
		// the listener from both.
		store.addPropertyChangeListener(this);
		chainedStore = store;

		// reloadPreviewTextAttributes casts this configuration to CommonSourceViewerConfiguration,
		// so subclasses must return that type.
		configuration = createSourceViewerConfiguration(colorManager);
		viewer.configure(configuration);
		viewer.setEditable(false);
		Document document = new Document(getExampleCodeText());
		viewer.setDocument(document);
		StyledText textWidget = viewer.getTextWidget();
		textWidget.setFont(JFaceResources.getFont(getFontID()));

		// This runs only after the arrays are allocated and the store is set. It fills every index
		// before the controls below read index 0.
		loadPreferences();

		// The first element starts selected, so the controls show its values. This relies on there
		// being at least one element.
		_syntaxListControl.setSelection(0);
		colorSelector.setColorValue(colors[0]);
		underline.setSelection(underlines[0]);
		strikethrough.setSelection(strikethroughs[0]);
		italic.setSelection(italics[0]);
		bold.setSelection(bolds[0]);

		Control control = viewer.getControl();
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		data.heightHint = convertHeightInCharsToPixels(5);
		control.setLayoutData(data);

		return middle;
	}

	/**
	 * Language dependent
	 * 
	 * @param colorManager
	 *            colorManager
	 * @return SourceViewerConfiguration
	 */
	protected abstract SourceViewerConfiguration createSourceViewerConfiguration(
			ColorManager colorManager);

	/**
	 * Hands all five arrays to the default scanner. Unconfiguring and configuring again makes the
	 * viewer pick up the scanner's new attributes, and invalidating the presentation repaints the
	 * sample text with them.
	 */
	protected void reloadPreviewTextAttributes() {
		((CommonSourceViewerConfiguration) configuration).getDefaultScanner(
				viewer).previewTextAttributes(styleIDs, colors, underlines,
				strikethroughs, italics, bolds);
		viewer.unconfigure();
		viewer.configure(configuration);
		viewer.invalidateTextPresentation();
	}

	/**
	 * Rereads the styles and the stored values, then resets the selection to the first element. It
	 * can run from the reload thread after the page has closed, so widgets are touched only when
	 * the list is not disposed.
	 */
	private void reloadPreferences() {
		_syntaxStyles = getSyntaxColoringStyles();
		loadPreferences();
		if (!_syntaxListControl.isDisposed()) {
			_syntaxListControl.setSelection(0);
			colorSelector.setColorValue(colors[0]);
			underline.setSelection(underlines[0]);
			strikethrough.setSelection(strikethroughs[0]);
			italic.setSelection(italics[0]);
			bold.setSelection(bolds[0]);
		}
	}

	/**
	 * Copies stored values into the arrays without touching widgets or the preview.
	 */
	private void loadPreferences() {
		IPreferenceStore store = getPreferenceStore();

		if (_syntaxStyles != null) {
			for (int i = 0; i < _syntaxStyles.length; i++) {
				ZSyntaxColoringStyle item = _syntaxStyles[i];
				colors[i] = PreferenceConverter.getColor(store,
						item.getColorPreferenceKey());
				bolds[i] = store.getBoolean(item.getBoldPreferenceKey());
				italics[i] = store.getBoolean(item.getItalicPreferenceKey());
				strikethroughs[i] = store.getBoolean(item
						.getStrikethroughPreferenceKey());
				underlines[i] = store.getBoolean(item
						.getUnderlinePreferenceKey());
			}
		} else {
			for (int i = 0; i < styleIDs.length; i++) {
				// For the ID-based scheme, an ID "k" reads its color from "k.rgb" as a string
				// converted by PreferenceUtils, and its flags from "k.underline",
				// "k.strikethrough", "k.italic" and "k.bold".
				colors[i] = PreferenceUtils.stringToRGB(getPreferenceStore()
						.getString(styleIDs[i] + ".rgb")); //$NON-NLS-1$
				underlines[i] = getPreferenceStore().getBoolean(
						styleIDs[i] + ".underline"); //$NON-NLS-1$
				strikethroughs[i] = getPreferenceStore().getBoolean(
						styleIDs[i] + ".strikethrough"); //$NON-NLS-1$
				italics[i] = getPreferenceStore().getBoolean(
						styleIDs[i] + ".italic"); //$NON-NLS-1$
				bolds[i] = getPreferenceStore().getBoolean(styleIDs[i] + ".bold"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Each value is compared with the store and written only if it differs, so unchanged keys
	 * produce no store writes. A written color key fires a change back into propertyChange, which
	 * schedules a reload.
	 */
	private void savePreferences() {
		IPreferenceStore store = getPreferenceStore();

		if (_syntaxStyles != null) {
			for (int i = 0; i < _syntaxStyles.length; i++) {
				ZSyntaxColoringStyle item = _syntaxStyles[i];
				if (!colors[i].equals(PreferenceConverter.getColor(store, item
						.getColorPreferenceKey()))) {
					PreferenceConverter.setValue(store, item
							.getColorPreferenceKey(), colors[i]);
				}
				if (underlines[i] != store.getBoolean(item
						.getUnderlinePreferenceKey()))
					store.setValue(item.getUnderlinePreferenceKey(),
							underlines[i]);
				if (strikethroughs[i] != store.getBoolean(item
						.getStrikethroughPreferenceKey()))
					store.setValue(item.getStrikethroughPreferenceKey(),
							strikethroughs[i]);
				if (italics[i] != store.getBoolean(item
						.getItalicPreferenceKey()))
					store.setValue(item.getItalicPreferenceKey(), italics[i]);
				if (bolds[i] != store.getBoolean(item.getBoldPreferenceKey()))
					store.setValue(item.getBoldPreferenceKey(), bolds[i]);
			}
		} else {
			for (int i = 0; i < styleIDs.length; i++) {
				if (!colors[i].equals(PreferenceUtils
						.stringToRGB(getPreferenceStore().getString(
								styleIDs[i] + ".rgb")))) //$NON-NLS-1$
					getPreferenceStore().setValue(styleIDs[i] + ".rgb", //$NON-NLS-1$
							PreferenceUtils.rgbToString(colors[i]));
				if (underlines[i] != getPreferenceStore().getBoolean(
						styleIDs[i] + ".underline")) //$NON-NLS-1$
					getPreferenceStore().setValue(styleIDs[i] + ".underline", //$NON-NLS-1$
							underlines[i]);
				if (strikethroughs[i] != getPreferenceStore().getBoolean(
						styleIDs[i] + ".strikethrough")) //$NON-NLS-1$
					getPreferenceStore().setValue(styleIDs[i] + ".strikethrough", //$NON-NLS-1$
							strikethroughs[i]);
				if (italics[i] != getPreferenceStore().getBoolean(
						styleIDs[i] + ".italic")) //$NON-NLS-1$
					getPreferenceStore().setValue(styleIDs[i] + ".italic", //$NON-NLS-1$
							italics[i]);
				if (bolds[i] != getPreferenceStore().getBoolean(
						styleIDs[i] + ".bold")) //$NON-NLS-1$
					getPreferenceStore().setValue(styleIDs[i] + ".bold", bolds[i]); //$NON-NLS-1$
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.IPreferencePage#performApply()
	 */
	@Override
	protected void performApply() {
		// Writing comes before the superclass call, so the store already holds the new values when
		// the page is applied.
		savePreferences();
		super.performApply();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.DialogPage#performCancel()
	 */
	@Override
	public boolean performCancel() {
		// Edits live only in the page's arrays until OK or Apply, so cancelling leaves the store
		// as it was.
		return super.performCancel();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.DialogPage#performOk()
	 */
	@Override
	public boolean performOk() {
		savePreferences();
		return super.performOk();
	}

	/**
	 * Restore default values
	 */
	@Override
	protected void performDefaults() {
		// Only the arrays and controls change here. The store keeps its values until OK or Apply.
		// Style objects supply their own defaults, while the ID scheme uses the store's defaults
		// for the suffixed keys.
		super.performDefaults();

		if (_syntaxStyles != null) {
			for (int i = 0; i < _syntaxStyles.length; i++) {
				ZSyntaxColoringStyle style = _syntaxStyles[i];
				colors[i] = style.getDefaultDefaultTextColor();
				underlines[i] = style.isUnderlineByDefault();
				strikethroughs[i] = style.isStrikethroughByDefault();
				italics[i] = style.isItalicByDefault();
				bolds[i] = style.isBoldByDefault();
			}
		} else {
			for (int i = 0; i < styleIDs.length; i++) {
				colors[i] = PreferenceUtils.stringToRGB(getPreferenceStore()
						.getDefaultString(styleIDs[i] + ".rgb")); //$NON-NLS-1$
				underlines[i] = getPreferenceStore().getDefaultBoolean(
						styleIDs[i] + ".underline"); //$NON-NLS-1$
				strikethroughs[i] = getPreferenceStore().getDefaultBoolean(
						styleIDs[i] + ".strikethrough"); //$NON-NLS-1$
				italics[i] = getPreferenceStore().getDefaultBoolean(
						styleIDs[i] + ".italic"); //$NON-NLS-1$
				bolds[i] = getPreferenceStore().getDefaultBoolean(
						styleIDs[i] + ".bold"); //$NON-NLS-1$
			}
		}
		// Shows the restored values for the current selection. With nothing selected (-1), only
		// the preview is refreshed.
		int index = _syntaxListControl.getSelectionIndex();
		if (index > -1) {
			colorSelector.setColorValue(colors[index]);
			underline.setSelection(underlines[index]);
			strikethrough.setSelection(strikethroughs[index]);
			italic.setSelection(italics[index]);
			bold.setSelection(bolds[index]);
		}
		reloadPreviewTextAttributes();
	}

	/**
	 * Does nothing
	 * 
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}

	/**
	 * A default selection, such as a double click in the list, is handled like a normal selection.
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent event) {
		widgetSelected(event);
	}

	/**
	 * Selection event for one of the SWT widgets
	 * 
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent event) {
		// With no list selection there is no element to edit, so checkbox toggles are ignored.
		int index = _syntaxListControl.getSelectionIndex();
		if (index > -1) {
			// Choosing another list entry only copies that element's values into the controls.
			// Nothing changed, so the preview is not refreshed.
			if (event.getSource() == _syntaxListControl) {
				colorSelector.setColorValue(colors[index]);
				underline.setSelection(underlines[index]);
				strikethrough.setSelection(strikethroughs[index]);
				italic.setSelection(italics[index]);
				bold.setSelection(bolds[index]);
			} else if (event.getSource() == underline) {
				// Each checkbox updates only the selected element's flag, then re-sends all arrays
				// to the preview.
				underlines[index] = underline.getSelection();
				reloadPreviewTextAttributes();
			} else if (event.getSource() == strikethrough) {
				strikethroughs[index] = strikethrough.getSelection();
				reloadPreviewTextAttributes();
			} else if (event.getSource() == italic) {
				italics[index] = italic.getSelection();
				reloadPreviewTextAttributes();
			} else if (event.getSource() == bold) {
				bolds[index] = bold.getSelection();
				reloadPreviewTextAttributes();
			}
		}
	}

	/**
	 * Handle modification events
	 */
	public void propertyChange(PropertyChangeEvent event) {
		// Three kinds of events arrive here: color selector changes, text editor color keys from
		// the chained store, and this page's own keys.
		final String property = event.getProperty();
		if (event.getSource() == colorSelector) {
			int index = _syntaxListControl.getSelectionIndex();
			if (index > -1) {
				// The selector's new value is the chosen RGB, stored for the selected element
				// only.
				colors[index] = (RGB) event.getNewValue();
				reloadPreviewTextAttributes();
			}
		} else if (AbstractTextEditor.PREFERENCE_COLOR_FOREGROUND.equals(property)
				|| AbstractTextEditor.PREFERENCE_COLOR_FOREGROUND_SYSTEM_DEFAULT.equals(property)
				|| AbstractTextEditor.PREFERENCE_COLOR_BACKGROUND.equals(property)
				|| AbstractTextEditor.PREFERENCE_COLOR_BACKGROUND_SYSTEM_DEFAULT.equals(property)
				|| AbstractTextEditor.PREFERENCE_COLOR_SELECTION_FOREGROUND.equals(property)
				|| AbstractTextEditor.PREFERENCE_COLOR_SELECTION_FOREGROUND_SYSTEM_DEFAULT.equals(property)
				|| AbstractTextEditor.PREFERENCE_COLOR_SELECTION_BACKGROUND.equals(property)
				|| AbstractTextEditor.PREFERENCE_COLOR_SELECTION_BACKGROUND_SYSTEM_DEFAULT.equals(property)) {
			// A change to the background system-default flag triggers a full delayed reload. The
			// other editor color keys listed above only refresh the preview with the current
			// arrays.
			if (AbstractTextEditor.PREFERENCE_COLOR_BACKGROUND_SYSTEM_DEFAULT.equals(property)) {
				scheduleReloadPreferences();
				return;

			}
			reloadPreviewTextAttributes();
		} else if (_syntaxStyles != null) {
	        boolean madeChange = false;
			for (int i = 0; i < _syntaxStyles.length; i++) {
				ZSyntaxColoringStyle style = _syntaxStyles[i];
				if (property.equals(style.getColorPreferenceKey())) {
					// The array is updated at once from the store. The scheduled reload later
					// rereads all values and resets the selection to the first element.
					colors[i] = PreferenceConverter.getColor(getPreferenceStore(), property);   
					madeChange = true;
				}
				
			}
            if (madeChange) {
                scheduleReloadPreferences();            	
            }
        }
	}

	/**
	 * Property changes arrive one at a time, so changes received within a
	 * short period are coalesced into a single delayed reload of the
	 * preferences.
	 */
    private void scheduleReloadPreferences() {
        // A new thread starts only when none exists or the last one has finished. Calls made
        // during the 200 ms wait do nothing, so three color keys written in a row by
        // savePreferences end in a single reload.
        if (_reloadThread == null || !_reloadThread.isRunning()) {
            _reloadThread = new ReloadPreferencesThread();
            _reloadThread.start();
        }           
    }
    
    private class ReloadPreferencesThread extends Thread {    	
    	private boolean _running = false;
    	
    	@Override
    	public void run() {
    		// The flag is set when the thread body starts running, not when start is called.
    		_running = true;
    	    try {
			// The delay lets a burst of store events settle. An interrupt only cuts the wait
			// short, and the reload still runs.
			Thread.sleep(200);
		    } catch (InterruptedException e) {
		    }
            // The widget and viewer work has to run on the UI thread. syncExec blocks this thread
            // until the reload and preview refresh finish.
            Display.getDefault().syncExec(new Runnable() {
                public void run() {
                    reloadPreferences();
                    reloadPreviewTextAttributes();
                }
            });
            // Cleared only after the reload has finished, so scheduleReloadPreferences starts no
            // second thread while this one is waiting or working.
            _running = false;
    	}
    	
    	public boolean isRunning() {
    		return _running;
    	}
    }

	@Override
	public void dispose() {
		// Removes this page's listener from its own store and the chained store, so later
		// preference changes stop reaching this page.
		super.dispose();
		colorManager.dispose();
		getPreferenceStore().removePropertyChangeListener(this);
		if (chainedStore != null) {
			chainedStore.removePropertyChangeListener(this);
		}
	}

	/**
	 * Styles
	 * 
	 * @return styles
	 */
	protected String[] getStyleIDs() {
		// Read only when getSyntaxColoringStyles returns null. Subclasses using that mode must
		// return the keys whose suffixed forms hold each element's values.
		return null;
	}

	/**
	 * Style names
	 * 
	 * @return style names
	 */
	protected String[] getStyleNames() {
		// Read only in the same mode as getStyleIDs. It must list display names in the same order
		// and with the same length as the style IDs.
		return null;
	}

	/**
	 * Language dependent
	 * 
	 * @return IPreferenceStore
	 */
	protected abstract IPreferenceStore returnPreferenceStore();

	/**
	 * Language dependent
	 * 
	 * @return font id
	 */
	protected abstract String getFontID();

	/**
	 * Language dependent
	 * @return Example code text
	 */
	protected abstract String getExampleCodeText();
}
