package com.ibm.systemz.common.jface.editor;

import com.ibm.systemz.common.editor.cache.CharsetEncoding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.PaintObjectEvent;
import org.eclipse.swt.custom.PaintObjectListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.GlyphMetrics;

/**
 * Styles the lines of a viewer whose text is in a multi-byte code page, line by
 * line as they are drawn, and for an SOSI code page paints the shift-out (SO)
 * and shift-in (SI) marks where a run of double-byte characters starts and
 * ends: each mark takes one byte of the line, so it is given one column.
 */
public class SosiPresentationManager implements LineStyleListener, PaintObjectListener {

	public static final String copyright =
		"Licensed Materials - Property of IBM 5724T07 " + //$NON-NLS-1$
		"(C) Copyright IBM Corp. 2010, 2023 " + //$NON-NLS-1$
		"All Rights Reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$
		"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$
		"Contract with IBM Corp."; //$NON-NLS-1$

	/** Style data flag: a SO mark is painted in front of the character. */
	private static final int SHIFT_OUT = 1;
	/** Style data flag: a SI mark is painted behind the character. */
	private static final int SHIFT_IN = 2;

	private CharsetEncoding encoding;
	private PresentationReconciler presentationReconciler;
	private SourceViewer viewer;

	public SosiPresentationManager(CharsetEncoding encoding, PresentationReconciler presentationReconciler,
			SourceViewer viewer) {
		this.encoding = encoding;
		this.presentationReconciler = presentationReconciler;
		this.viewer = viewer;
	}

	/**
	 * Returns the presentation of the given model region, handed to the viewer's
	 * text presentation listeners when the viewer can apply them.
	 */
	protected TextPresentation getPresentation(IRegion modelRegion, IDocument document) {
		TextPresentation presentation = presentationReconciler.getPresentation(modelRegion, document);
		if (presentation != null && viewer instanceof ITextPresentationListenerApplier) {
			((ITextPresentationListenerApplier) viewer).applyTextPresentationListeners(presentation);
		}
		return presentation;
	}

	/**
	 * Gives the line the styles of its presentation, and room for the SO/SI marks.
	 */
	public void lineGetStyle(LineStyleEvent event) {
		int length = event.lineText.length();
		int modelOffset = viewer.widgetOffset2ModelOffset(event.lineOffset);
		if (length == 0 || modelOffset < 0) {
			return;
		}
		TextPresentation presentation = getPresentation(new Region(modelOffset, length), viewer.getDocument());

		// the style of each character of the line, null where there is none
		StyleRange[] styleAt = new StyleRange[length];
		if (presentation != null) {
			Iterator<StyleRange> ranges = presentation.getAllStyleRangeIterator();
			while (ranges.hasNext()) {
				StyleRange range = ranges.next();
				int end = Math.min(range.start + range.length - modelOffset, length);
				for (int i = Math.max(range.start - modelOffset, 0); i < end; i++) {
					styleAt[i] = range;
				}
			}
		}
		if (encoding.isSosiEncoding()) {
			markShifts(event.lineText, styleAt);
		}

		// join neighbouring characters of the same style into the line's style ranges
		List<StyleRange> styles = new ArrayList<StyleRange>();
		for (int i = 0; i < length;) {
			int next = i + 1;
			while (next < length && styleAt[next] == styleAt[i]) {
				next++;
			}
			if (styleAt[i] != null) {
				StyleRange style = (StyleRange) styleAt[i].clone();
				style.start = event.lineOffset + i;
				style.length = next - i;
				styles.add(style);
			}
			i = next;
		}
		event.styles = styles.toArray(new StyleRange[styles.size()]);
	}

	/**
	 * Gives the first and the last character of each run of double-byte
	 * characters a style of its own that is wider by a column for the SO or SI
	 * mark, and records the marks in the style's data.
	 */
	private void markShifts(String lineText, StyleRange[] styleAt) {
		int length = lineText.length();
		boolean[] doubleByte = new boolean[length];
		for (int i = 0; i < length; i++) {
			doubleByte[i] = encoding.getByteLength(String.valueOf(lineText.charAt(i))) > 1;
		}
		StyledText text = viewer.getTextWidget();
		GC gc = new GC(text);
		try {
			for (int i = 0; i < length; i++) {
				if (doubleByte[i]) {
					int marks = 0;
					if (i == 0 || !doubleByte[i - 1]) {
						marks |= SHIFT_OUT;
					}
					if (i == length - 1 || !doubleByte[i + 1]) {
						marks |= SHIFT_IN;
					}
					if (marks != 0) {
						StyleRange style = styleAt[i] == null ? new StyleRange() : (StyleRange) styleAt[i].clone();
						gc.setFont(style.font != null ? style.font : text.getFont());
						int markWidth = (int) Math.round(gc.getFontMetrics().getAverageCharacterWidth());
						int width = gc.stringExtent(String.valueOf(lineText.charAt(i))).x
								+ (marks == (SHIFT_OUT | SHIFT_IN) ? 2 : 1) * markWidth;
						style.metrics = new GlyphMetrics(text.getBaseline(), text.getLineHeight() - text.getBaseline(), width);
						style.data = Integer.valueOf(marks);
						styleAt[i] = style;
					}
				}
			}
		} finally {
			gc.dispose();
		}
	}

	/**
	 * Paints a marked character (its style's metrics keep the widget from
	 * drawing it) with its SO and SI marks.
	 */
	public void paintObject(PaintObjectEvent event) {
		StyleRange style = event.style;
		if (!(style.data instanceof Integer)) {
			return;
		}
		int marks = ((Integer) style.data).intValue();
		StyledText text = viewer.getTextWidget();
		GC gc = event.gc;
		Font oldFont = gc.getFont();
		Color oldForeground = gc.getForeground();
		gc.setFont(style.font != null ? style.font : text.getFont());
		gc.setForeground(style.foreground != null ? style.foreground : text.getForeground());

		int markWidth = (int) Math.round(gc.getFontMetrics().getAverageCharacterWidth());
		int top = event.y + 1;
		int bottom = event.y + event.ascent + event.descent - 2;
		int x = event.x;
		if ((marks & SHIFT_OUT) != 0) {
			drawMark(gc, x + markWidth / 3, x + markWidth - 1, top, bottom);
			x += markWidth;
		}
		String character = text.getTextRange(style.start, 1);
		gc.drawString(character, x, event.y + event.ascent - gc.getFontMetrics().getAscent(), true);
		if ((marks & SHIFT_IN) != 0) {
			x += gc.stringExtent(character).x;
			drawMark(gc, x + markWidth - 1 - markWidth / 3, x, top, bottom);
		}

		gc.setFont(oldFont);
		gc.setForeground(oldForeground);
	}

	/**
	 * Draws a bracket: a vertical stroke at <code>edge</code> from
	 * <code>top</code> to <code>bottom</code>, with ticks towards <code>tip</code>.
	 */
	private void drawMark(GC gc, int edge, int tip, int top, int bottom) {
		gc.drawLine(edge, top, edge, bottom);
		gc.drawLine(edge, top, tip, top);
		gc.drawLine(edge, bottom, tip, bottom);
	}
}
