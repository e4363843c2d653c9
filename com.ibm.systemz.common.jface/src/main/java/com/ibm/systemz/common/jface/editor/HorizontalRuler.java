package com.ibm.systemz.common.jface.editor;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A column ruler above the text of the editor: column numbers and ticks aligned with the text columns,
 * the R margin and, when asked, the columns of area A (8) and area B (12).
 */
public class HorizontalRuler extends Canvas {

	public static final String copyright = "Licensed Materials - Property of Example Vendor " +  //$NON-NLS-1$
		"5724T07 (C) Copyright Example Vendor 2010, 2023 " + //$NON-NLS-1$
		"All Rights Reserved. US Government Users " + //$NON-NLS-1$
		"Restricted Rights - Use, duplication or " + //$NON-NLS-1$
		"disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$
		"Contract with Example Vendor."; //$NON-NLS-1$

	private static final int COLUMN_A = 8;
	private static final int COLUMN_B = 12;
	private static final int TICK_HEIGHT = 4;
	private static final RGB MARGIN_R_RGB = new RGB(255, 200, 200);
	private static final RGB AREA_RGB = new RGB(200, 220, 255);

	private ColorManager colorManager;
	private IVerticalRuler verticalRuler = null;
	private int textOffset = 0;
	private int scrollOffset = 0;
	private int marginR = 0;
	private boolean showColumnsAB = false;
	private String fontID = null;
	private IPropertyChangeListener fontListener = null;
	private ControlListener verticalRulerListener = null;

	/**
	 * @param parent The composite above the editor, with a GridLayout
	 * @param style The SWT style
	 * @param colorManager Supplies the colors of the marked columns
	 */
	public HorizontalRuler(Composite parent, int style, ColorManager colorManager) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		this.colorManager = colorManager;
		setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addPaintListener(e -> paint(e.gc));
		addDisposeListener(e -> {
			if (fontListener != null) {
				JFaceResources.getFontRegistry().removeListener(fontListener);
			}
			if (verticalRuler != null && verticalRuler.getControl() != null && !verticalRuler.getControl().isDisposed()) {
				verticalRuler.getControl().removeControlListener(verticalRulerListener);
			}
		});
	}

	/**
	 * Aligns the ruler with the text and starts painting.
	 * @param verticalRuler The editor's vertical ruler, left of the text
	 * @param textOffset The pixels from the vertical ruler's right edge to the first text column
	 * @param font The text font
	 * @param fontID The font registry key of the text font, followed for font changes
	 */
	public void initialize(IVerticalRuler verticalRuler, int textOffset, Font font, String fontID) {
		this.verticalRuler = verticalRuler;
		this.textOffset = textOffset;
		verticalRulerListener = new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				redraw();
			}
		};
		verticalRuler.getControl().addControlListener(verticalRulerListener);
		fontListener = event -> {
			if (event.getProperty().equals(this.fontID) && !isDisposed()) {
				updateFont(JFaceResources.getFont(this.fontID), this.fontID);
			}
		};
		JFaceResources.getFontRegistry().addListener(fontListener);
		updateFont(font, fontID);
	}

	/**
	 * Paints the columns in the given font.
	 * @param font The text font
	 * @param fontID The font registry key of the text font, followed for font changes
	 */
	public void updateFont(Font font, String fontID) {
		this.fontID = fontID;
		setFont(font);
		getParent().layout();
		redraw();
	}

	/**
	 * @param marginR The column of the R margin, marked on the ruler; 0 for none
	 */
	public void setMarginR(int marginR) {
		this.marginR = marginR;
		redraw();
	}

	/**
	 * @param showColumnsAB Whether to mark the columns of area A and area B
	 */
	public void setShowColumnsAB(boolean showColumnsAB) {
		this.showColumnsAB = showColumnsAB;
		redraw();
	}

	/**
	 * @param scrollOffset The pixels the text is scrolled to the left
	 */
	public void setScrollOffset(int scrollOffset) {
		if (this.scrollOffset != scrollOffset) {
			this.scrollOffset = scrollOffset;
			redraw();
		}
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		GC gc = new GC(this);
		int height = gc.getFontMetrics().getHeight() + TICK_HEIGHT + 1;
		gc.dispose();
		return new Point((wHint == SWT.DEFAULT) ? 0 : wHint, height);
	}

	private void paint(GC gc) {
		if (verticalRuler == null) {
			return;
		}
		Rectangle area = getClientArea();
		double columnWidth = gc.getFontMetrics().getAverageCharacterWidth();
		int textLeft = verticalRuler.getWidth() + textOffset;
		gc.setClipping(textLeft, 0, area.width - textLeft, area.height);
		int first = (int)(scrollOffset / columnWidth) + 1;
		int last = first + (int)((area.width - textLeft) / columnWidth) + 1;
		for (int column = first; column <= last; column++) {
			int x = (int)Math.round(textLeft + (column - 1) * columnWidth - scrollOffset);
			int width = (int)Math.round(textLeft + column * columnWidth - scrollOffset) - x;
			int center = x + width / 2;
			String label = null;
			Color mark = null;
			if (column == marginR) {
				label = "R"; //$NON-NLS-1$
				mark = colorManager.getColor(MARGIN_R_RGB);
			} else if (showColumnsAB && (column == COLUMN_A || column == COLUMN_B)) {
				label = (column == COLUMN_A) ? "A" : "B"; //$NON-NLS-1$ //$NON-NLS-2$
				mark = colorManager.getColor(AREA_RGB);
			}
			if (mark != null) {
				gc.setBackground(mark);
				gc.fillRectangle(x, 0, width, area.height);
			}
			if (column % 10 == 0) {
				label = String.valueOf(column);
			}
			if (label != null) {
				gc.drawString(label, center - gc.stringExtent(label).x / 2, 0, true);
			}
			int tick = (column % 5 == 0) ? TICK_HEIGHT : TICK_HEIGHT / 2;
			gc.drawLine(center, area.height - tick, center, area.height - 1);
		}
	}
}
