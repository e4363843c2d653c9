/*
 * Paints a vertical margin line in a text viewer whose visibility, column and colour follow
 * preferences, and whose position is laid out again when a chosen JFace font changes. A caller
 * builds it with a viewer and a colour manager, then calls one attachToPreference overload. That
 * call registers this object on the given store, on the shared editors store and on the font
 * registry, and every later property change in either store reruns loadPreference. dispose undoes
 * each registration and releases the viewer, so it must run before the painter is dropped.
 */
package com.ibm.systemz.common.jface.editor;

import com.ibm.systemz.common.jface.Tracer;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.MarginPainter;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.services.IDisposable;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditorPreferenceConstants;

/*
 * Paints a margin at a given text offset using the current marginRulerColor. By default the margin painter paints a line thats height is defined by the document height at which the line is painted.
 * 
 */

@SuppressWarnings("restriction")
public class ToggleableMarginPainter extends MarginPainter implements IDisposable, IPropertyChangeListener {

	public static final String copyright = "Licensed Materials - Property of IBM"
			+ " 5724T07 (C) Copyright IBM Corp. 2010, 2023" + " All Rights Reserved."
			+ " US Government Users Restricted Rights"
			+ " - Use, duplication or disclosure restricted"
			+ " by GSA ADP Schedule Contract with IBM Corp.";

	private ITextViewer textViewer;
	/**
	 * Records whether this painter is registered with the viewer; setVisible relies on it to
	 * decide between adding and removing, so it must match the viewer's real painter list.
	 */
	private boolean visible = true;

	IPreferenceStore store = null;
	IPreferenceStore editorStore = null;
	String visiblePreferenceID = null;
	String indexPreferenceID = null;
	ColorManager colorManager = null;
	String fontID = null;
	IPropertyChangeListener fontPropertyChangeListener = null;

	public ToggleableMarginPainter(ITextViewer textViewer, ColorManager colorManager) {
		super(textViewer);
		this.textViewer = textViewer;
		this.colorManager = colorManager;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		// Only a change of state touches the viewer, so repeated calls with the same value never
		// add the painter twice or remove it when absent; the viewer must be a TextViewer for the
		// cast to hold.
		if (!this.visible && visible) {
			((TextViewer) textViewer).addPainter(this);
		} else if (this.visible && !visible) {
			((TextViewer) textViewer).removePainter(this);
		}
		this.visible = visible;
	}

	@Override
	public void dispose() {
		if (store != null) {
			store.removePropertyChangeListener(this);
		}
		if (editorStore != null) {
			editorStore.removePropertyChangeListener(this);
		}
		if (fontPropertyChangeListener != null) {
			JFaceResources.getFontRegistry().removeListener(fontPropertyChangeListener);
		}
		// Listeners are removed first so no preference or font event can reach a half-disposed
		// painter; deactivate(false) stops painting without a redraw before the superclass
		// releases its resources.
		deactivate(false);
		super.dispose();
		textViewer = null;
		colorManager = null;
		store = null;
		editorStore = null;
		fontPropertyChangeListener = null;
	}

	public void attachToPreference(IPreferenceStore store, String visiblePreferenceId, String indexPreferenceId,
			String fontID) {
		this.store = store;
		visiblePreferenceID = visiblePreferenceId;
		indexPreferenceID = indexPreferenceId;
		this.fontID = fontID;
		store.addPropertyChangeListener(this);
		editorStore = EditorsUI.getPreferenceStore();
		editorStore.addPropertyChangeListener(this);
		addFontListener();
	}

	/**
	 * Fixes the margin at the given column instead of reading it from a preference;
	 * indexPreferenceID is left as it was, so loadPreference only updates visibility and colour.
	 */
	public void attachToPreference(IPreferenceStore store, String visiblePreferenceId, int index, String fontID) {
		this.store = store;
		visiblePreferenceID = visiblePreferenceId;
		setMarginRulerColumn(index);
		this.fontID = fontID;
		store.addPropertyChangeListener(this);
		editorStore = EditorsUI.getPreferenceStore();
		editorStore.addPropertyChangeListener(this);
		addFontListener();
	}

	public void loadPreference() {
		// Preference events can arrive after the viewer's widget is gone, so the painter disposes
		// itself instead of painting on a dead control.
		if (textViewer.getTextWidget() == null || textViewer.getTextWidget().isDisposed()) {
			// the text widget is gone, so release this painter
			dispose();
		} else {
			if (store != null) {
				if (visiblePreferenceID != null) {
					boolean visiblePreference = store.getBoolean(visiblePreferenceID);
					if (visiblePreference != isVisible()) {
						setVisible(visiblePreference);
					}
				}

				if (indexPreferenceID != null) {
					// The stored value is one greater than the column given to the painter: a
					// stored 80 sets column 79.
					setMarginRulerColumn(store.getInt(indexPreferenceID) - 1);
				}
			}

			if (editorStore != null) {
				String color = editorStore.getString(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_PRINT_MARGIN_COLOR);
				if (color != null) {
					try {
						// Color Preference is stored as "R,G,B"
						// "123,45,67"
						String[] colors = color.split(","); //$NON-NLS-1$
						// Any parse problem, such as fewer than three parts or a part that is not
						// a number, lands in the catch and leaves the previous colour in place.
						RGB rgb = new RGB(Integer.valueOf(colors[0]), Integer.valueOf(colors[1]),
								Integer.valueOf(colors[2]));
						setMarginRulerColor(colorManager.getColor(rgb));
					} catch (Exception e) {
						Tracer.trace(ToggleableMarginPainter.class, 1, e.getLocalizedMessage(), e);
						e.printStackTrace();
					}
				} else {
					// Without a stored print margin colour, a mid-gray of 150,150,150 is used.
					setMarginRulerColor(colorManager.getColor(new RGB(150, 150, 150)));
				}
			}
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		loadPreference();
	}

	private void addFontListener() {
		fontPropertyChangeListener = new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				// fontID is read when the event fires, so updateFontID redirects this listener
				// without registering it again; the inherited initialize is rerun so the margin is
				// laid out again for the new font.
				if (event.getProperty().equals(fontID)) {
					initialize();
				}
			}
		};
		JFaceResources.getFontRegistry().addListener(fontPropertyChangeListener);
	}

	/**
	 * @param fontID the fontID to set
	 */
	public void updateFontID(String fontID) {
		this.fontID = fontID;
	}
}
