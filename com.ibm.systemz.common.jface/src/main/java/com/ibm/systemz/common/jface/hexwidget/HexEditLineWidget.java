package com.ibm.systemz.common.jface.hexwidget;

import com.ibm.systemz.common.jface.Tracer;
import com.ibm.systemz.common.jface.editor.CommonSourceEditor;

import java.util.HexFormat;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;

/**
 * Hex view and edit of the caret line, ISPF HEX style, for single byte encodings:
 * the line, then the high and the low nibble of each of its bytes in the file's encoding.
 * Hex digits typed on the nibble rows are written back into the document.
 */
public class HexEditLineWidget extends Composite {

	public static final String copyright = "Licensed Materials - Property of Example Vendor " +  //$NON-NLS-1$
		"5724T07 (C) Copyright Example Vendor 2010, 2023 " + //$NON-NLS-1$
		"All Rights Reserved. US Government Users " + //$NON-NLS-1$
		"Restricted Rights - Use, duplication or " + //$NON-NLS-1$
		"disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$
		"Contract with Example Vendor."; //$NON-NLS-1$

	private CommonSourceEditor editor;
	private int maxLineLength;
	private StyledText hexText;
	private IDocument document = null;
	private int line = 0;
	private String hex = ""; //$NON-NLS-1$
	private boolean updating = false;
	private boolean visibleRequested = false;
	private String encoding = null;
	private List<CharacterSubstitution> substitutions = null;
	private TextToHexConversionUtility conversionUtility = new TextToHexConversionUtility(null, null);
	private String fontID = null;
	private IPropertyChangeListener fontListener = null;

	private IDocumentListener documentListener = new IDocumentListener() {
		@Override
		public void documentAboutToBeChanged(DocumentEvent event) {
		}

		@Override
		public void documentChanged(DocumentEvent event) {
			if (isVisible()) {
				// Edits can remove lines, so the shown line is clamped to the last one.
				showLine(Math.min(line, document.getNumberOfLines() - 1));
			}
		}
	};

	/**
	 * @param parent The composite below the editor, with a GridLayout
	 * @param editor The editor whose caret line is shown
	 * @param maxLineLength The record length: shorter lines are shown padded with blanks, as in ISPF; -1 for none
	 */
	public HexEditLineWidget(Composite parent, CommonSourceEditor editor, int maxLineLength) {
		super(parent, SWT.NONE);
		this.editor = editor;
		this.maxLineLength = maxLineLength;
		setLayout(new FillLayout());
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// Exclusion keeps the hidden widget from taking space in the parent's GridLayout.
		gd.exclude = true;
		setLayoutData(gd);
		// The Composite method is called so visibleRequested stays false and no line is shown yet.
		super.setVisible(false);
		hexText = new StyledText(this, SWT.MULTI | SWT.BORDER);
		hexText.addVerifyListener(e -> {
			// setText in showLine also raises verify events, and updating lets those through.
			// Every keystroke from the user is vetoed and turned into a document edit instead.
			if (!updating) {
				e.doit = false;
				int row = hexText.getLineAtOffset(e.start);
				int column = e.start - hexText.getOffsetAtLine(row);
				// Row 0 shows the text and cannot be edited. The column must lie within the line's
				// bytes (two hex digits each), and only a single typed hex digit is accepted.
				if (row > 0 && column < hex.length() / 2 && e.text.length() == 1
						&& HexFormat.isHexDigit(e.text.charAt(0)) && editor.isEditable() && editor.validateEditorInputState()) {
					// Row 1 holds the high nibble and row 2 the low one. The caret advances only
					// on success; the rows are redrawn by the document listener.
					if (setNibble(column, row == 1, Character.toUpperCase(e.text.charAt(0)))) {
						hexText.setCaretOffset(e.start + 1);
					}
				}
			}
		});
		addDisposeListener(e -> {
			if (document != null) {
				document.removeDocumentListener(documentListener);
			}
			if (fontListener != null) {
				JFaceResources.getFontRegistry().removeListener(fontListener);
			}
		});
		setEditorInput(editor.getEditorInput());
	}

	/**
	 * Shows the rows in the text font.
	 * @param font The text font
	 * @param fontID The font registry key of the text font, followed for font changes
	 */
	public void initialize(Font font, String fontID) {
		fontListener = event -> {
			if (event.getProperty().equals(this.fontID) && !isDisposed()) {
				updateFont(JFaceResources.getFont(this.fontID), this.fontID);
			}
		};
		JFaceResources.getFontRegistry().addListener(fontListener);
		updateFont(font, fontID);
	}

	/**
	 * @param font The text font
	 * @param fontID The font registry key of the text font, followed for font changes
	 */
	public void updateFont(Font font, String fontID) {
		this.fontID = fontID;
		hexText.setFont(font);
		getParent().layout();
	}

	/**
	 * Shows or hides the widget; it is shown only for a single byte encoding.
	 */
	@Override
	public void setVisible(boolean visible) {
		visibleRequested = visible;
		// The request is remembered so that a later change of encoding can show or hide the
		// widget.
		boolean show = visible && isSingleByteCharacterSetEncoding();
		((GridData)getLayoutData()).exclude = !show;
		super.setVisible(show);
		if (show) {
			showLine(((ITextSelection)editor.getSelectionProvider().getSelection()).getStartLine());
		}
	}

	/**
	 * @return true if every character of the file's encoding is a single byte
	 */
	public boolean isSingleByteCharacterSetEncoding() {
		return conversionUtility.isSingleByteCharacterSet();
	}

	/**
	 * Follows the caret line of the editor, unless the hex rows are being edited.
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		// While the hex rows have focus, the caret line is not followed, so the edited line stays
		// in place.
		if (event.getSelection() instanceof ITextSelection && !hexText.isFocusControl()) {
			showLine(((ITextSelection)event.getSelection()).getStartLine());
		}
	}

	/**
	 * Shows the lines of the input's document.
	 */
	public void setEditorInput(IEditorInput input) {
		if (document != null) {
			document.removeDocumentListener(documentListener);
		}
		document = editor.getDocumentProvider().getDocument(input);
		if (document != null) {
			document.addDocumentListener(documentListener);
		}
		line = 0;
	}

	/**
	 * @param encoding The file's encoding
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
		updateConversionUtility();
	}

	/**
	 * @param substitutions The editor's character substitutions, or null
	 */
	public void setCharacterSubstitutions(List<CharacterSubstitution> substitutions) {
		this.substitutions = substitutions;
		updateConversionUtility();
	}

	private void updateConversionUtility() {
		conversionUtility = new TextToHexConversionUtility(encoding, substitutions);
		// The request is reapplied because the new encoding may no longer be single byte.
		setVisible(visibleRequested);
		getParent().layout();
	}

	private void showLine(int line) {
		this.line = line;
		if (document == null || line < 0) {
			return;
		}
		try {
			// The line delimiter is excluded so that only the record's bytes are shown.
			StringBuilder text = new StringBuilder(document.get(document.getLineOffset(line), document.getLineLength(line)
					- ((document.getLineDelimiter(line) == null) ? 0 : document.getLineDelimiter(line).length())));
			// Padding to the record length lines up the nibble rows with columns past the line
			// end. With -1 there is no padding.
			while (text.length() < maxLineLength) {
				text.append(' ');
			}
			hex = conversionUtility.getHexFromText(text.toString());
			StringBuilder high = new StringBuilder();
			StringBuilder low = new StringBuilder();
			// The hex string has two digits per byte, for example C1F2 gives a high row of CF and
			// a low row of 12.
			for (int i = 0; i < hex.length(); i += 2) {
				high.append(hex.charAt(i));
				low.append(hex.charAt(i + 1));
			}
			for (int i = 0; i < text.length(); i++) {
				// Control characters are shown as '.' so that a tab or line break cannot disturb
				// the three rows.
				if (Character.isISOControl(text.charAt(i))) {
					text.setCharAt(i, '.');
				}
			}
			int caret = hexText.getCaretOffset();
			updating = true;
			hexText.setText(text + "\n" + high + "\n" + low); //$NON-NLS-1$ //$NON-NLS-2$
			hexText.setCaretOffset(Math.min(caret, hexText.getCharCount()));
		} catch (BadLocationException e) {
			Tracer.trace(HexEditLineWidget.class, 1, e.getLocalizedMessage(), e);
		} finally {
			updating = false;
		}
	}

	/**
	 * Writes the byte at the column, with one nibble replaced, into the document.
	 * @return false if the byte is not a character of the encoding
	 */
	private boolean setNibble(int column, boolean high, char digit) {
		// For example, the byte C1 with F typed on the high row becomes F1.
		String digits = high ? digit + hex.substring(2 * column + 1, 2 * column + 2)
				: hex.substring(2 * column, 2 * column + 1) + digit;
		String character = conversionUtility.getTextFromHex(digits, 2);
		if (character == null) {
			getDisplay().beep();
			return false;
		}
		try {
			int lineOffset = document.getLineOffset(line);
			int lineLength = document.getLineLength(line)
					- ((document.getLineDelimiter(line) == null) ? 0 : document.getLineDelimiter(line).length());
			if (column < lineLength) {
				document.replace(lineOffset + column, 1, character);
			} else { // past the end of the line: extend it with the padding blanks
				// For example, with a line length of 5 and column 8, three blanks are inserted and
				// then the character.
				document.replace(lineOffset + lineLength, 0, " ".repeat(column - lineLength) + character); //$NON-NLS-1$
			}
		} catch (BadLocationException e) {
			Tracer.trace(HexEditLineWidget.class, 1, e.getLocalizedMessage(), e);
		}
		return true;
	}
}
