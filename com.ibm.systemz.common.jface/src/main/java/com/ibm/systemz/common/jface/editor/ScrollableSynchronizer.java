package com.ibm.systemz.common.jface.editor;

import com.ibm.systemz.common.editor.cache.CharsetEncoding;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.services.IDisposable;

/**
 * Keeps the horizontal ruler in step with the horizontal scrolling of the text.
 * Every scroll repaints the text, so the ruler follows the text's paint events.
 */
public class ScrollableSynchronizer implements IDisposable {

	public static final String copyright = "Licensed Materials - Property of Example Vendor " +  //$NON-NLS-1$
		"5724T07 (C) Copyright Example Vendor 2010, 2023 " + //$NON-NLS-1$
		"All Rights Reserved. US Government Users " + //$NON-NLS-1$
		"Restricted Rights - Use, duplication or " + //$NON-NLS-1$
		"disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$
		"Contract with Example Vendor."; //$NON-NLS-1$

	private StyledText text;
	private HorizontalRuler ruler;
	private CharsetEncoding encodingCache = null;
	private Listener paintListener = new Listener() {
		@Override
		public void handleEvent(Event event) {
			synchronize();
		}
	};

	/**
	 * @param text The editor's text widget
	 * @param ruler The ruler to scroll with it
	 */
	public ScrollableSynchronizer(StyledText text, HorizontalRuler ruler) {
		this.text = text;
		this.ruler = ruler;
		text.addListener(SWT.Paint, paintListener);
		synchronize();
	}

	/**
	 * The ruler counts bytes of the encoding: with multiple byte characters the columns
	 * scrolled out of view are counted on the caret line.
	 * @param encodingCache The encoding of the text
	 */
	public void setEncodingCache(CharsetEncoding encodingCache) {
		this.encodingCache = encodingCache;
		synchronize();
	}

	private void synchronize() {
		if (ruler.isDisposed()) {
			return;
		}
		int offset = text.getHorizontalPixel();
		if (offset > 0 && encodingCache != null && encodingCache.containsMultipleByteCharacters()) {
			int line = text.getLineAtOffset(text.getCaretOffset());
			int lineStart = text.getOffsetAtLine(line);
			int firstVisible = text.getOffsetAtPoint(new Point(text.getLeftMargin(), text.getLinePixel(line)));
			if (firstVisible > lineStart) {
				// place the byte column of the first visible character where that character is shown
				GC gc = new GC(text);
				double columnWidth = gc.getFontMetrics().getAverageCharacterWidth();
				gc.dispose();
				int bytes = encodingCache.getByteLength(text.getText(lineStart, firstVisible - 1));
				offset = (int)Math.round(bytes * columnWidth) - (text.getLocationAtOffset(firstVisible).x - text.getLeftMargin());
			}
		}
		ruler.setScrollOffset(offset);
	}

	@Override
	public void dispose() {
		if (!text.isDisposed()) {
			text.removeListener(SWT.Paint, paintListener);
		}
		text = null;
		ruler = null;
	}
}
