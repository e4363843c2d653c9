package com.ibm.systemz.common.jface.editor;

import com.ibm.systemz.common.editor.cache.CharsetEncoding;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.custom.CaretEvent;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.custom.StyledText;

/*
 * Paints a margin line at the caret's column, following the caret. With a multi-byte code page the column is
 * counted in bytes of the code page, like the other margins.
 */
public class ToggleableCaretMarginPainter extends ToggleableMarginPainter implements CaretListener {

	public static final String copyright = "Licensed Materials - Property of IBM"
			+ " 5724T07 (C) Copyright IBM Corp. 2010, 2023" + " All Rights Reserved."
			+ " US Government Users Restricted Rights"
			+ " - Use, duplication or disclosure restricted"
			+ " by GSA ADP Schedule Contract with IBM Corp.";

	private StyledText textWidget;
	private CharsetEncoding encodingCache = null;
	private int caretColumn = -1;

	public ToggleableCaretMarginPainter(ITextViewer textViewer, ColorManager colorManager) {
		super(textViewer, colorManager);
		textWidget = textViewer.getTextWidget();
		textWidget.addCaretListener(this);
	}

	/**
	 * Sets the encoding cache used to count the caret's column in bytes.
	 */
	public void setEncodingCache(CharsetEncoding encodingCache) {
		this.encodingCache = encodingCache;
		updateColumn(textWidget.getCaretOffset());
	}

	@Override
	public void caretMoved(CaretEvent event) {
		updateColumn(event.caretOffset);
	}

	private void updateColumn(int caretOffset) {
		int line = textWidget.getLineAtOffset(caretOffset);
		int column = caretOffset - textWidget.getOffsetAtLine(line);
		if (encodingCache != null && encodingCache.containsMultipleByteCharacters()) {
			column = encodingCache.getByteLength(textWidget.getLine(line).substring(0, column));
		}
		if (column != caretColumn) {
			caretColumn = column;
			setMarginRulerColumn(column);
		}
	}

	@Override
	public void dispose() {
		if (textWidget != null && !textWidget.isDisposed()) {
			textWidget.removeCaretListener(this);
		}
		textWidget = null;
		super.dispose();
	}
}
