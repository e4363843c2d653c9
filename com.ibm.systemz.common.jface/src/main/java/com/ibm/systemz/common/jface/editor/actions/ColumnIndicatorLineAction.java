/*
 * Draws a thin vertical line at the caret's x position, down the visible part of a StyledText,
 * while a boolean preference is on. The constructor and propertyChange call install or uninstall
 * when that preference changes, and these attach or detach the widget listeners. Each caret, key,
 * focus, resize and text event goes to shown, which caches the caret offset and the line height
 * and asks for a redraw when they change. paintControl then draws the line from those cached
 * values. The line colour is created lazily in shown and released on uninstall or when the widget
 * is disposed.
 */
package com.ibm.systemz.common.jface.editor.actions;

import org.eclipse.jface.text.JFaceTextUtil;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Caret;

/**
 * Mouse and move events are received but their handlers are empty, so only the other events
 * refresh the line.
 */
public class ColumnIndicatorLineAction implements CaretListener, ControlListener, DisposeListener, FocusListener, IPropertyChangeListener, KeyListener, ModifyListener,
        MouseListener, PaintListener {

    public static final String COPY_RIGHT = "  Licensed Materials - Property of Examplesoft, 5724-T07, Copyright Examplesoft Corp. 2007, 2017"
            + " All rights reserved.  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Examplesoft Corp.";
    
    // Note that the order of the following variables is not alphabetical
    // but instead is grouped logically for readability
    private org.eclipse.swt.custom.StyledText _cobolView;
    /**
     * Store read for _prefStoreKeyName; this object stays registered as its listener until the
     * widget is disposed.
     */
    private org.eclipse.jface.preference.IPreferenceStore _prefStore; 
    private String                                        _prefStoreKeyName = "";
    
    /**
     * Holds the last preference value seen, so propertyChange acts only on a real switch and the
     * listeners are not added twice.
     */
    private boolean _bColumnLineIndicatorInstalled = false;

    /**
     * Caret width recorded by shown; when it is above zero, uninstall writes it back into the
     * caret.
     */
    private int _originalCursorWidth;
    /**
     * Holds the caret's character offset from getCaretOffset, not a pixel value; shown compares
     * it, _height and _y with fresh values to decide on a redraw.
     */
    private int _pixelPosition;
    /**
     * Painted line length in pixels, which is visible lines times line height; for example, 30
     * lines of 16 pixels gives 480.
     */
    private int _height;
    /**
     * Top of the drawn line; shown always sets it to 0, so the line starts at the widget's top
     * edge.
     */
    private int _y;

    /**
     * Static, so every instance shares it.
     */
    private static int _columnIndicatorLineWidth = 1; // Pixel
    private int _columnIndicatorLineStyle = SWT.LINE_SOLID;

    /**
     * Created on the first shown call from _R, _G and _B, then disposed and cleared by uninstall
     * so that a later install gets a new one.
     */
    private Color _columnIndicatorLineColor = null;

    private int _R = 150; // Red
    private int _G = 200; // Green
    private int _B = 250; // Blue

    /**
     * Listens to the store and for disposal whether or not the line is on, so turning the
     * preference on later can still install it.
     */
    public ColumnIndicatorLineAction(org.eclipse.swt.custom.StyledText cobolView, org.eclipse.jface.preference.IPreferenceStore prefStore, String prefStoreKeyName) {
        _cobolView = cobolView;
        _prefStore = prefStore;
        _prefStore.addPropertyChangeListener(this);
        _cobolView.addDisposeListener(this);
        _prefStoreKeyName = prefStoreKeyName;

        _bColumnLineIndicatorInstalled = _prefStore.getBoolean(prefStoreKeyName);
        if (_bColumnLineIndicatorInstalled) {
            install();
        }
    }

    private void install() {
        if (_cobolView != null) {
            _cobolView.addCaretListener(this);
            _cobolView.addControlListener(this);
            _cobolView.addKeyListener(this);
            _cobolView.addModifyListener(this);
            _cobolView.addMouseListener(this);
            _cobolView.addPaintListener(this);
            _cobolView.addFocusListener(this);

            // Resets the cached geometry to 0, so paintControl draws nothing until an event runs
            // shown.
            _pixelPosition = 0;
            _height = 0;
            _y = 0;

            Caret viewCaret = _cobolView.getCaret();
            _cobolView.setCaret(viewCaret); // Needed to update SWT cursor
        }
    }

    /**
     * The listener removal and caret restore are skipped once the widget is disposed, but the
     * colour is still released.
     */
    private void uninstall() {
        if (_cobolView != null) {
            if (!_cobolView.isDisposed()) {
                _cobolView.removeCaretListener(this);
                _cobolView.removeControlListener(this);
                _cobolView.removeKeyListener(this);
                _cobolView.removeModifyListener(this);
                _cobolView.removeMouseListener(this);
                _cobolView.removePaintListener(this);
                _cobolView.removeFocusListener(this);

                if (_originalCursorWidth > 0) {
                    Caret viewCaret = _cobolView.getCaret();
                    org.eclipse.swt.graphics.Point caretSize = viewCaret.getSize();
                    caretSize.x = _originalCursorWidth;
                    viewCaret.setSize(caretSize);
                    _cobolView.setCaret(viewCaret); // Needed to update SWT cursor
                    _originalCursorWidth = 0;
                }

                // Repaints without this paint listener, which erases the line already drawn.
                _cobolView.redraw();
            }
            if (_columnIndicatorLineColor != null) {
                _columnIndicatorLineColor.dispose();
            }
            _columnIndicatorLineColor = null;
        }
    }

    /**
     * Runs for a change to any key in the store; only this key is reread and compared, so changes
     * to other keys do nothing.
     */
    public void propertyChange(org.eclipse.jface.util.PropertyChangeEvent pce) {
        boolean bColumnLineIndicatorInstalled = _prefStore.getBoolean(_prefStoreKeyName);

        if (bColumnLineIndicatorInstalled != _bColumnLineIndicatorInstalled) {
            if (bColumnLineIndicatorInstalled) {
                install();
            } else {
                uninstall();
            }

            _bColumnLineIndicatorInstalled = bColumnLineIndicatorInstalled;
        }
    }

    public void caretMoved(org.eclipse.swt.custom.CaretEvent ce) {
        shown(_cobolView);
    }

    public void focusGained(org.eclipse.swt.events.FocusEvent fe) {
        shown(_cobolView);
    }

    public void focusLost(org.eclipse.swt.events.FocusEvent fe) {
        shown(_cobolView);
    }

    public void controlMoved(org.eclipse.swt.events.ControlEvent ce) {
    }

    public void controlResized(org.eclipse.swt.events.ControlEvent ce) {
        shown(_cobolView);
    }

    public void keyPressed(org.eclipse.swt.events.KeyEvent ke) {
        shown(_cobolView);
    }

    public void keyReleased(org.eclipse.swt.events.KeyEvent ke) { 
        shown(_cobolView);
    }

    public void modifyText(org.eclipse.swt.events.ModifyEvent me) { 
        shown(_cobolView);
    }

    public void mouseDoubleClick(org.eclipse.swt.events.MouseEvent me) { /* ignore double clicks*/ }

    public void mouseDown(org.eclipse.swt.events.MouseEvent me) { /* ignore mouse press */ }

    public void mouseUp(org.eclipse.swt.events.MouseEvent me) { /* ignore mouse release */ }

    public void paintControl(org.eclipse.swt.events.PaintEvent pe) {
        // Nothing is drawn while the cached caret offset or height is 0, which includes a caret at
        // offset 0.
        if (_cobolView != null && (_height > 0 && _pixelPosition > 0)) {
            pe.gc.setForeground(_columnIndicatorLineColor);

            pe.gc.setLineStyle(_columnIndicatorLineStyle);
            pe.gc.setLineWidth(_columnIndicatorLineWidth);

            Caret viewCaret = _cobolView.getCaret();

            int caretPos = _cobolView.getCaretOffset();

            // The x position comes from the live caret location at paint time, while the length
            // comes from the cached _height.
            org.eclipse.swt.graphics.Point point = _cobolView.getLocationAtOffset(caretPos);

            int topIndex = JFaceTextUtil.getPartialTopIndex(_cobolView);
            int bottomIndex = JFaceTextUtil.getPartialBottomIndex(_cobolView);

            int visibleLines = bottomIndex - topIndex;

            int rowHeight = _cobolView.getLineHeight();
            int paintHeight = visibleLines * rowHeight;

            // Vertical line at the caret's x from _y downward; for example, partial top index 5
            // and bottom index 35 at line height 16 give 30 × 16 = 480 pixels.
            pe.gc.drawLine(point.x, _y, point.x, _y + paintHeight);

            // Ensure that same caret as before is selected
            _cobolView.setCaret(viewCaret);
        }
    }

    /**
     * The argument is used only when no widget is held yet; otherwise it is ignored.
     */
    public void shown(org.eclipse.swt.custom.StyledText aCobolView) {
        if (_cobolView == null) {
            _cobolView = aCobolView;
        }

        if (_cobolView != null) {
            if (_columnIndicatorLineColor == null) {
                _columnIndicatorLineColor = new Color(_cobolView.getDisplay(), _R, _G, _B);
            }

            Caret viewCaret = _cobolView.getCaret();

            org.eclipse.swt.graphics.Point caretSize = viewCaret.getSize();

            // Records the caret's current width before any widening.
            _originalCursorWidth = caretSize.x;

            // If the caret is 1 pixel wide, increase the size so that we can see
            // the cursor against the background lines.
            if (caretSize.x == 1) {
                // Widens a 1 pixel caret to 2 so it stays visible on top of the drawn line.
                viewCaret.setSize(2, 0);
                _cobolView.setCaret(viewCaret);
            }

            int pixelPosition = _cobolView.getCaretOffset();
            int rowHeight = _cobolView.getLineHeight();
            int y = 0;

            int topIndex = JFaceTextUtil.getPartialTopIndex(_cobolView);
            int bottomIndex = JFaceTextUtil.getPartialBottomIndex(_cobolView);

            int visibleLines = bottomIndex - topIndex;

            int height = visibleLines * rowHeight;

            // Force a redraw if one of the position parms has changed
            if ((pixelPosition != _pixelPosition || height != _height || y != _y) && _height > 0) {
                // No redraw while the cached height is still 0, as right after install; that call
                // only fills the cache, and a later change in offset or height triggers the
                // repaint.
                _cobolView.redraw();
            }

            _pixelPosition = pixelPosition;
            _height = height;
            _y = y;
        }
    }

    /**
     * Does the same cleanup as widgetDisposed, for callers that pass the view directly.
     */
    public void disposed(StyledText view) {
        if (_columnIndicatorLineColor != null) {
            _columnIndicatorLineColor.dispose();
        }

        _prefStore.removePropertyChangeListener(this);
    }

    /**
     * Runs when the widget is disposed: frees the colour and detaches from the store so the store
     * no longer calls this object.
     */
    public void widgetDisposed(org.eclipse.swt.events.DisposeEvent de) {
        if (_columnIndicatorLineColor != null) {
            _columnIndicatorLineColor.dispose();
        }

        _prefStore.removePropertyChangeListener(this);
    }

    
    
}//end of class
