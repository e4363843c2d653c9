package com.ibm.systemz.common.jface.editor;

import com.ibm.systemz.common.editor.cache.CharsetEncoding;
import com.ibm.systemz.common.jface.Tracer;
import com.ibm.systemz.common.jface.editor.extension.IEditorSupport;
import com.ibm.systemz.common.jface.editor.util.SeqnumUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;
import java.util.Vector;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.services.IDisposable;

/**
 * This class provides sequence number management functionality for editors.
 * <p>
 * In essence, it renumbers sequence digits in the background as changes are made
 * in the document by implementing customizeDocumentCommand.
 */
public class SequenceNumberAutoEditStrategy implements IAutoEditStrategy, VerifyListener, KeyListener, IDisposable, IPropertyChangeListener
{
	public static final String copyright = "Licensed Materials - Property of IBM 5724T07 (C) Copyright IBM Corp. 2010, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	/**
	 * Note: Using an index instead of an actual margin because they are roughly equivalent in columnar mode.
	 * if lrecMargin==-1 then there is no l rec defined
	 * if lrecMargin > 0 then the 'l rec' indicator appears at this index and all lines longer than this value absorb edits intelligently
	 */
	int lrecMargin = -1;
	/**
	 * Note: Using an index instead of an actual margin because they are roughly equivalent in columnar mode.
	 * rightCodeMargin > 0 always
	 * 72 is the default; it follows the sequence field offset so that inserted sequence digits do not intrude on the code area
	 */
	int rightCodeMargin = 72;
	/**
	 * Note: Using an index instead of an actual margin because they are roughly equivalent in columnar mode.
	 * rightCopyMargin > 0 always
	 * the column where smart copy stops, effectively ignoring text after/right of this column
	 */
	int rightCopyMargin = 72;
	/**
	 * Note: Using an index instead of an actual margin because they are roughly equivalent in columnar mode.
	 * leftCodeMargin always >= 0
	 * 0 is the default
	 * the code margin - where text extraction begins and new lines auto-indent when wrapping is enabled
	 */
	int leftCodeMargin = 0;
	/**
	 * Note: Using an index instead of an actual margin because they are roughly equivalent in columnar mode.
	 * leftCopyMargin always >= 0
	 * the column where the first set of any characters is positioned in a smart copy
	 */
	int leftCopyMargin = 0;
	/**
	 * 72 is default, 0 when sequence numbers are kept at the start of the line
	 */
	int seqnumStart = 72;
	/**
	 * 8 is default, 6 when sequence numbers are kept at the start of the line
	 */
	int seqnumWidth = 8;
	/**
	 * Used if textEditor can't be called back to get the value.
	 */
	boolean overwriteMode = false;
	/**
	 * -1 means no wrapping active, anything else is the line number where it is active
	 */
	int lineWrappingLine = -1;
	/**
	 * This clone customizes the commands made on the next line while wrapping, so its recursive
	 * edits leave this instance's wrapping state alone. It is disposed when editing moves to
	 * another line.
	 */
	SequenceNumberAutoEditStrategy lineWrappingClone = null;
	/**
	 * A cache of the encoding set on the document (should also be set in document object)
	 */
	protected CharsetEncoding encodingCache = null;

	private CommonSourceEditor textEditor = null;

	private IEditorSupport editorSupport;

	private boolean masterEnablement = true;
	private boolean insertSequenceNumbers = true;
	private boolean renumberWhenNecessary = true;
	private boolean enableSmartCopy = true;
	private boolean enableSmartJoin = true;
	private boolean enableLineWrapping = false;
	private boolean seqNumsInBothAreas = false;

	private String masterEnablementPreferenceName;
	private String insertSequenceNumbersPreferenceName;
	private String renumberWhenNecessaryPreferenceName;
	private String startAt1PreferenceName;
	private String seqNumsInBothAreasPreferenceName;
	private String enableSmartCopyPreferenceName;
	private String enableSmartJoinPreferenceName;
	private String enableLineWrappingPreferenceName;

	private IPreferenceStore store;

	public SequenceNumberAutoEditStrategy()
	{
		super();
	}

	public void setEnabled(boolean enable)
	{
		masterEnablement = enable;
	}

	public void configurePreferences(IPreferenceStore preferenceStore, String masterEnablementPreferenceName, String insertSequenceNumbersPreferenceName,
			String renumberWhenNecessaryPreferenceName, String startAt1PreferenceName, String enableSmartCopyPreferenceName, String enableSmartJoinPreferenceName,
			String enableLineWrappingPreferenceName)
	{
		// Passes null for the both-areas preference, so that mode stays off.
		configurePreferences(preferenceStore, masterEnablementPreferenceName, insertSequenceNumbersPreferenceName, renumberWhenNecessaryPreferenceName, startAt1PreferenceName, null, enableSmartCopyPreferenceName, enableSmartJoinPreferenceName, enableLineWrappingPreferenceName);
	}

	public void configurePreferences(IPreferenceStore preferenceStore, String masterEnablementPreferenceName, String insertSequenceNumbersPreferenceName,
			String renumberWhenNecessaryPreferenceName, String startAt1PreferenceName, String seqNumsInBothAreasPreferenceName, String enableSmartCopyPreferenceName, String enableSmartJoinPreferenceName,
			String enableLineWrappingPreferenceName)
	{
		this.store = preferenceStore;

		this.masterEnablementPreferenceName = masterEnablementPreferenceName;
		this.masterEnablement = store.getBoolean(masterEnablementPreferenceName);

		this.insertSequenceNumbersPreferenceName = insertSequenceNumbersPreferenceName;
		this.insertSequenceNumbers = store.getBoolean(insertSequenceNumbersPreferenceName);

		this.renumberWhenNecessaryPreferenceName = renumberWhenNecessaryPreferenceName;
		this.renumberWhenNecessary = store.getBoolean(renumberWhenNecessaryPreferenceName);

		this.startAt1PreferenceName = startAt1PreferenceName;

		// Without a start-at-1 preference name, the sequence area keeps its defaults, 72 and 8.
		if (startAt1PreferenceName != null)
		{
			if (store.getBoolean(startAt1PreferenceName))
			{
				seqnumStart = 0;
				seqnumWidth = 6;
			}
			else
			{
				// The right code margin follows the sequence start only while it still has the
				// default 72, so an explicit margin is kept. Example: marginR 80 moves both to 80.
				seqnumStart = editorSupport == null ? 72 : editorSupport.getMarginR();
				if (rightCodeMargin == 72) rightCodeMargin = seqnumStart;
				seqnumWidth = 8;
			}
		}

		this.seqNumsInBothAreasPreferenceName = seqNumsInBothAreasPreferenceName;

		if (seqNumsInBothAreasPreferenceName != null)
		{
			seqNumsInBothAreas = store.getBoolean(seqNumsInBothAreasPreferenceName);
		}

		this.enableSmartCopyPreferenceName = enableSmartCopyPreferenceName;
		this.enableSmartCopy = store.getBoolean(enableSmartCopyPreferenceName);

		this.enableSmartJoinPreferenceName = enableSmartJoinPreferenceName;
		this.enableSmartJoin = store.getBoolean(enableSmartJoinPreferenceName);

		this.enableLineWrappingPreferenceName = enableLineWrappingPreferenceName;
		this.enableLineWrapping = store.getBoolean(enableLineWrappingPreferenceName);

		// dispose removes this listener again.
		preferenceStore.addPropertyChangeListener(this);
	}

	/**
	 * The order matters. Wrapping and the delimiter slide change the text and offset that
	 * indentation sees. Sequence digits are placed by counting columns in the text, including the
	 * indent spaces. The columnar correction last measures the final text.
	 */
	@Override
	public void customizeDocumentCommand(IDocument document, DocumentCommand command) {
		// multi-byte encodings only get indentation
		if (encodingCache != null
				&& encodingCache.containsMultipleByteCharacters()) {
			insertIndentation(document, command);
			return;
		}

		if (!masterEnablement) {
			insertIndentation(document, command);
			return;
		}

		if (this.enableLineWrapping)
			insertLineWrappingIntoCommandText(document, command);

		slideDelimiterIfInsertedIntoSeqnumArea(document, command);

		if (this.enableSmartJoin)
			insertSmartJoin(document, command);
		insertIndentation(document, command);

		// A line count above 0 means the text contains at least one delimiter.
		if (insertSequenceNumbers && document.computeNumberOfLines(command.text) > 0) {
			insertSequenceNumbers(document, command);
			if (seqNumsInBothAreas) {
				int start = seqnumStart;
				int width = seqnumWidth;
				// The second pass temporarily switches to the other area and then restores the
				// fields. It assumes the other area is 72/8 whenever this one is 0/6.
				if (seqnumStart == 0 && seqnumWidth == 6) // then other side must be the right-hand area
				{
					seqnumStart = 72;
					seqnumWidth = 8;
				} else
				// other side must be the start of the line
				{
					seqnumStart = 0;
					seqnumWidth = 6;
				}

				insertSequenceNumbers(document, command);
				seqnumStart = start;
				seqnumWidth = width;
			}
		}

		// On lines longer than the right code margin, text past the margin is kept at the same
		// column by absorbing or adding spaces just left of the margin. Block selection is left
		// alone.
		if ((command.text != null && command.text.length() >= 1)
				|| command.length > 0) {
			try {
				int lineNumber = document.getLineOfOffset(command.offset
						+ command.length);
				int lineLength = getLineLength(document, lineNumber);
				int lineOffset = document.getLineOffset(lineNumber);
				// Wrapping state belongs to one line and is dropped when editing moves elsewhere.
				if (lineWrappingLine > -1 && lineWrappingLine != lineNumber) {
					lineWrappingLine = -1;
					if (lineWrappingClone != null) {
						lineWrappingClone.dispose();
						lineWrappingClone = null;
					}
				}
				if (lineLength > rightCodeMargin
						&& (textEditor == null || !textEditor
								.isBlockSelectionModeEnabled())) {
					// delta is the net column shift of text after the command.
					int delta = this.getColumnarDelta(document, command);
					if (delta > 0
							&& command.offset + command.length < lineOffset
									+ rightCodeMargin) {
						// delta is positive, so extend the deletion to the right if possible
						int commandOffset = lineOffset + rightCodeMargin;
						int commandLength = 0;
						// Only blanks just left of the margin are removed, at most delta of them.
						// Example: margin 72, typing 2 chars, blanks at 70 and 71 removes both.
						for (int i = 0; i < delta
								&& document.getChar(commandOffset - 1) == ' '; i++) {
							commandOffset--;
							commandLength++;
						}

						// With wrapping on, partial absorption is not accepted; the line wraps
						// instead.
						if (commandLength > 0
								&& (!enableLineWrapping || commandLength == delta)) {
							command.addCommand(commandOffset, commandLength,
									"", command.owner);
							command.doit = false;
						} else if (enableLineWrapping) {
							insertLineWrapping(document, command, lineOffset,
									lineNumber, delta);
						}
					} else if (delta < 0
							&& command.offset + command.length <= lineOffset
									+ rightCodeMargin) {
						// delta is negative, so insert spaces to the right to cover the loss
						StringBuffer spaces = new StringBuffer(0 - delta);
						for (int i = 0; i < 0 - delta; i++) {
							spaces.append(" ");
						}
						// When the replacement ends exactly at the margin and adds lines, the
						// padding goes at the end of the text and the caret stays before it.
						if (command.offset + command.length == lineOffset
								+ rightCodeMargin
								&& document.computeNumberOfLines(command.text) > 0) {
							// use the end of a replace command to add spaces if to be added in the middle
							command.caretOffset = command.offset
									+ command.text.length();
							command.text += spaces;
							command.shiftsCaret = false;
						} else {
							command.addCommand(lineOffset + rightCodeMargin, 0,
									spaces.toString(), command.owner);
							if (textEditor != null
									&& textEditor.isBlockSelectionModeEnabled()) {
								command.shiftsCaret = false;
							} else {
								command.doit = false;
							}
						}
					}
				}
			} catch (BadLocationException ble) {
				Tracer.trace(SequenceNumberAutoEditStrategy.class, 1, ble.getLocalizedMessage(), ble);
				ble.printStackTrace();
			}
		}
	}

	@Override
	public void verifyText(VerifyEvent ve) {
		// Limits apply only when an lrec margin is set.
		if (!masterEnablement || this.lrecMargin == -1)
			return;

		StyledText st = null;

		// figure out who the source is
		if (ve.getSource() != null && ve.getSource() instanceof StyledText)
			st = (StyledText) ve.getSource();
		else if (ve.widget != null && ve.widget instanceof StyledText)
			st = (StyledText) ve.widget;

		// did they give us a StyledText?
		if (st != null) {
			boolean isOverwrite = false;
			if (textEditor != null)
				isOverwrite = textEditor.isInOverwriteMode();
			else
				isOverwrite = this.overwriteMode;

			// do verification
			if (isOverwrite) {
				int caretOffset = st.getCaretOffset();
				int lineNumber = st.getLineAtOffset(caretOffset);
				int lineOffset = st.getOffsetAtLine(lineNumber);
				// In overwrite mode, non-empty input at column lrecMargin or beyond is rejected.
				// Example: with lrec 80, typing at column 80 beeps.
				if ((caretOffset - lineOffset) > (lrecMargin - 1)
						&& !ve.text.isEmpty()) {
					ve.doit = false;
					Display.getDefault().beep();
				}
			} else {
				// not overwrite
				String line = st.getLine(st.getLineAtOffset(st.getCaretOffset()));
				// In insert mode, input is refused when both the last column before the lrec
				// margin and the last column before the right code margin hold text. This reads
				// column rightCodeMargin-1, so it assumes that margin does not exceed lrecMargin.
				if (line.length() > this.lrecMargin - 1) {
					char c1 = line.charAt(this.lrecMargin - 1);
					char c2 = line.charAt(this.rightCodeMargin - 1);

					if (!ve.text.isEmpty()
							&& !Character.isWhitespace(c1)
							&& !Character.isWhitespace(c2)) {
						// get rid of the char
						ve.doit = false;
						Display.getDefault().beep();
					}
				}
			}
		}
	}

	@Override
	public void keyPressed(KeyEvent ke) {
		StyledText st = null;

		// figure out who the source is
		if (ke.getSource() != null && ke.getSource() instanceof StyledText)
			st = (StyledText) ke.getSource();
		else if (ke.widget != null && ke.widget instanceof StyledText)
			st = (StyledText) ke.widget;

		// Tracks overwrite mode for use when no editor is set. The event source is assumed to be a
		// StyledText.
		if (st.getKeyBinding(ke.keyCode | ke.stateMask) == SWT.INSERT)
			this.overwriteMode = !overwriteMode;
	}

	@Override
	public void keyReleased(KeyEvent ke) {
	}

	@Override
	public void dispose() {
		if (store != null)
			store.removePropertyChangeListener(this);

		store = null;
		textEditor = null;

		if (lineWrappingClone != null)
			lineWrappingClone.dispose();
		lineWrappingClone = null;
	}

	public void setTextEditor(CommonSourceEditor tEditor) {
		this.textEditor = tEditor;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getProperty().equals(masterEnablementPreferenceName)) {
			// Boolean preferences are read from the event value, which is cast directly.
			masterEnablement = (Boolean) event.getNewValue();
		}
		else if (event.getProperty().equals(
				insertSequenceNumbersPreferenceName)) {
			insertSequenceNumbers = (Boolean) event.getNewValue();
		}
		else if (event.getProperty().equals(
				renumberWhenNecessaryPreferenceName)) {
			renumberWhenNecessary = (Boolean) event.getNewValue();
		}
		else if (startAt1PreferenceName != null
				&& event.getProperty().equals(startAt1PreferenceName)) {
			if (store.getBoolean(startAt1PreferenceName)) {
				seqnumStart = 0;
				seqnumWidth = 6;
			} else {
				seqnumStart = editorSupport == null ? 72 : editorSupport.getMarginR();
				if (rightCodeMargin == 72) rightCodeMargin = seqnumStart;
				seqnumWidth = 8;
			}
		}
		else if (seqNumsInBothAreasPreferenceName != null
				&& event.getProperty().equals(seqNumsInBothAreasPreferenceName)) {
			if (store.getBoolean(seqNumsInBothAreasPreferenceName)) {
				seqNumsInBothAreas = true;
			} else {
				seqNumsInBothAreas = false;
				// When both areas are turned off, the position returns to the start-at-1 choice.
				if (store.getBoolean(startAt1PreferenceName)) {
					seqnumStart = 0;
					seqnumWidth = 6;
				} else {
					seqnumStart = editorSupport == null ? 72 : editorSupport.getMarginR();
					if (rightCodeMargin == 72) rightCodeMargin = seqnumStart;
					seqnumWidth = 8;
				}
			}
		}
		else if (event.getProperty().equals(
				enableSmartCopyPreferenceName)) {
			enableSmartCopy = (Boolean) event.getNewValue();
		}
		else if (event.getProperty().equals(
				enableSmartJoinPreferenceName)) {
			enableSmartJoin = (Boolean) event.getNewValue();
		}
		else if (event.getProperty().equals(
				enableLineWrappingPreferenceName)) {
			enableLineWrapping = (Boolean) event.getNewValue();
		}
	}

	public void setLrecMargin(int margin) {
		lrecMargin = margin;
	}

	public void setRightCodeMargin(int margin) {
		rightCodeMargin = margin;
	}

	public int getRightCodeMargin() {
		return rightCodeMargin;
	}

	public void setLeftCodeMargin(int margin) {
		leftCodeMargin = margin;
	}

	public int getLeftCodeMargin() {
		return leftCodeMargin;
	}

	public void setLeftCopyMargin(int margin) {
		leftCopyMargin = margin;
	}

	public int getLeftCopyMargin() {
		return leftCopyMargin;
	}

	public void setRightCopyMargin(int margin) {
		rightCopyMargin = margin;
	}

	public int getRightCopyMargin() {
		return rightCopyMargin;
	}

	public boolean getSeqnumManagementEnabled() {
		// Reports off for multi-byte encodings, because customizeDocumentCommand then only
		// indents.
		if (this.masterEnablement && (this.encodingCache == null || !this.encodingCache.containsMultipleByteCharacters()))
			return true;
		else
			return false;
	}

	public boolean getIgnoreSeqnumOnCopy() {
		return enableSmartCopy;
	}

	/**
	 * Applies only to a pure insert whose text ends in a legal delimiter; spaces are appended to
	 * the text. If the line has text before the caret, right of the left margin, the new line
	 * aligns with that line's first non-blank, minus blanks already leading the carried-over text.
	 * Otherwise it keeps the caret column. Example: "    MOVE A" with margin 0 gives 4.
	 */
	public void insertIndentation(IDocument document, DocumentCommand command) {
		// if inserting a newline
		if (command.text != null && command.length == 0
				&& TextUtilities.endsWith(document.getLegalLineDelimiters(), command.text) > -1) {
			try {
				// initialize values before we go
				int startLineNumber = document.getLineOfOffset(command.offset);
				int startLineOffset = document.getLineOffset(startLineNumber);
				int startLineLength = getLineLength(document, startLineNumber);

				int endOffset = command.offset + command.length;

				int endLineNumber = document.getLineOfOffset(command.offset
						+ command.length);
				int endLineOffset = document
						.getLineOffset(endLineNumber);
				// Clipped to the right code margin so the sequence area is never counted as
				// indentation.
				int endLineLength = Math.min(
						getLineLength(document, endLineNumber),
						rightCodeMargin);

				int startLineByteCodeMargin = leftCodeMargin; // corrected below for multi-byte encodings

				if (encodingCache != null && encodingCache.containsMultipleByteCharacters()) {
					// A negative result means the byte offset could not be mapped.
					startLineByteCodeMargin = encodingCache.convertByteOffsetToCharOffset(document, startLineNumber, leftCodeMargin);
					// if the byte offset cannot be mapped to a character offset,
					// default to the start of the line plus the left code margin
					if (startLineByteCodeMargin < 0)
						startLineByteCodeMargin = startLineOffset + leftCodeMargin;
				}

				boolean precedingTextExists = false; // does the first line have text before command.offset?

				for (int i = command.offset - 1; i > startLineOffset
						+ startLineByteCodeMargin; i--) {
					char c = document.getChar(i);
					if (c != ' ' && c != '\t') {
						precedingTextExists = true;
						break;
					}
				}

				int preExistingIndentation = 0; // how many leading spaces exist on second line?

				for (int i = endOffset; i < endLineOffset
						+ endLineLength; i++) {
					char c = document.getChar(i);
					if (c != ' ' && c != '\t') {
						// The count of blanks that will already start the new line. If the rest is
						// all blank, it stays 0.
						preExistingIndentation = i - endOffset;
						break;
					}
				}

				int indentLength = 0;

				if (precedingTextExists) {
					// try positioning at indentation of the current line
					if (startLineLength > startLineByteCodeMargin) {
						int lineLength = Math.min(
								getLineLength(document,
										startLineNumber), rightCodeMargin);

						// Starting at byte offset, go forward looking for the first
						// character on the line. We want to match that when starting the
						// next line.
						for (int i = startLineOffset + startLineByteCodeMargin; i < startLineOffset
								+ lineLength; i++) {
							char c = document.getChar(i);
							if (c != ' ' && c != '\t') {
								// Adjust by the byte code margin, but sign reversed since we are looking to
								// adjust from where the user cursor's pressed now to where the next line
								// will start
								indentLength = (i - startLineOffset
										+ (leftCodeMargin
												- startLineByteCodeMargin));
								// subtract pre-existing indentation
								indentLength = Math.max(0, indentLength
										- preExistingIndentation);
								break;
							}
						}
					}
				} else {
					// Nothing before the caret: the new line keeps the caret column.
					indentLength = command.offset
							- startLineOffset;
				}

				if (indentLength > 0) {
					StringBuffer indent = new StringBuffer(indentLength);
					for (int j = 0; j < indentLength; j++) {
						indent.append(" ");
					}
					command.text += indent.toString();
				}
			} catch (BadLocationException ble) {
				Tracer.trace(SequenceNumberAutoEditStrategy.class, 1, ble.getLocalizedMessage(), ble);
				ble.printStackTrace();
			}
		}
	}

	/**
	 * Only pure deletions are changed. A deletion that starts left of a positive left margin and
	 * reaches code on the same line is stretched back over the previous line's delimiter, joining
	 * the two lines. Example: margin 7, line at 100, deleting 102 to 107 with text at 107 gives
	 * delta 3 for "\n", so offset 99 and length 8.
	 */
	private void insertSmartJoin(IDocument document, DocumentCommand command) {
		// if deleting text without inserting any
		if (command.length > 0
				&& (command.text == null || command.text.length() == 0)) {
			try {
				int lineNumber = document.getLineOfOffset(command.offset);
				int lineOffset = document.getLineOffset(lineNumber);

				// is start of selection left of the left code margin AND LEFT CODE MARGIN > 0
				if (lineNumber > 0
						&& leftCodeMargin > 0
						&& (command.offset < (lineOffset + leftCodeMargin))
						&& (command.offset + command.length >= (lineOffset + leftCodeMargin))
						&& document.getLineOfOffset(command.offset + command.length) == lineNumber
						&& (command.offset + command.length < document.getLength())
						&& !Character.isWhitespace(document.getChar(command.offset
								+ command.length))
						) {
					// extend the deletion back over the delimiter of the previous line
					int delta = command.offset - lineOffset
							+ document.getLineDelimiter(lineNumber - 1).length();
					command.offset -= delta;
					command.length += delta;
				}

				// if we are not already on the same line (and if we are, don't bother)
				if (document.getLineOfOffset(command.offset) != document
						.getLineOfOffset(command.offset + command.length)) {

					int startLineNumber = document.getLineOfOffset(command.offset);
					int startLineOffset = document.getLineOffset(startLineNumber);

					// RIGHT OF CODE MARGIN?
					if (command.offset > startLineOffset + rightCodeMargin) {
						// adjust lengths (before shaving back to the other side of the margin) so that we can swallow whitespace up to the margin while still guaranteeing that we don't
						// encroach on whitespace actually in the middle of catted lines
						int delta = command.offset - startLineOffset
								- rightCodeMargin;
						int newOffset = command.offset - delta;
						int newLength = command.length + delta;
						command.offset = newOffset;
						command.length = newLength;
						while (newOffset > startLineOffset + leftCodeMargin
								&& Character.isWhitespace(document
										.getChar(newOffset - 1))) {
							newOffset--;
							newLength++;
						}
						if (newOffset != command.offset) {
							// go just to left of left code margin if we can
							if (newOffset == startLineOffset
									+ leftCodeMargin) {
								command.offset = newOffset;
								command.length = newLength;
							} else {
								command.offset = newOffset + 1;
								command.length = newLength - 1;
							}
						}
					}

					// pad with spaces up to the left code margin (when the deletion reaches the code of its last line)
					int endOffset = command.offset + command.length;
					// Pads so the joined text lands at the left code margin. Example: margin 7,
					// deletion starting at column 3 adds 4 spaces.
					if (command.offset < startLineOffset + leftCodeMargin
							&& endOffset >= document.getLineOffset(document.getLineOfOffset(endOffset)) + leftCodeMargin) {
						int spaceLength = startLineOffset + leftCodeMargin
								- command.offset;
						StringBuffer spaces = new StringBuffer(spaceLength);
						for (int i = 0; i < spaceLength; i++)
							spaces.append(" ");

						if (command.text == null)
							command.text = spaces.toString();
						else
							command.text += spaces.toString();
					}
				}
			} catch (BadLocationException ble) {
				Tracer.trace(SequenceNumberAutoEditStrategy.class, 1, ble.getLocalizedMessage(), ble);
				ble.printStackTrace();
			}
		}
	}

	/**
	 * Inserts sequence numbers after each line delimiter in the command text, using numbers that fit
	 * between the sequence numbers of the surrounding lines. If there is not enough room between them,
	 * the following lines are renumbered (when renumbering is enabled).
	 */
	public void insertSequenceNumbers(IDocument document, DocumentCommand command) {
		// numberLines is the number of delimiters in the text, which is also the count of new
		// lines to number.
		int numberLines = document.computeNumberOfLines(command.text);
		String topSeqnum = null;
		String bottomSeqnum = null;

		try {
			int lineNumber = document.getLineOfOffset(command.offset);
			int lineOffset = document.getLineOffset(lineNumber);
			int topLine = lineNumber - 1;
			int bottomLine = lineNumber;

			// numbers are positioned differently depending on where the numbers were selected from
			// command.offset is before the start offset of the sequence digits
			boolean commandOffsetToLeftOfStartIndex = true;

			// A break after the sequence start leaves the current line with its number, so the
			// numbers fit between this line and the next.
			if (command.offset > lineOffset + seqnumStart) {
				// adjust bottom line and top line down by one
				topLine++;
				bottomLine++;
				commandOffsetToLeftOfStartIndex = false;
			}

			// attempt to extract top and bottom sequence number
			if (topLine >= 0) {

				int lineLength1 = this.getLineLength(document, topLine);
				int lineOffset1 = document.getLineOffset(topLine);

				// top lines may have code, even if they don't have sequence digits
				if (lineLength1 >= seqnumStart + seqnumWidth)
					topSeqnum = document.get(lineOffset1 + seqnumStart, seqnumWidth);
			}

			if (document.getNumberOfLines() > bottomLine) {
				// if bottom line is not past the end of document

				int lineLength2 = this.getLineLength(document, bottomLine);
				int lineOffset2 = document.getLineOffset(bottomLine);

				if (lineLength2 >= seqnumStart + seqnumWidth)
					bottomSeqnum = document.get(lineOffset2 + seqnumStart, seqnumWidth);
			}

			// The document start and end act as bounds 00000000 and 99999999. A neighbour in the
			// middle with no sequence area leaves a bound null, and nothing is numbered.
			if (topSeqnum == null && topLine == -1) {
				// set the min value
				topSeqnum = "00000000"; //$NON-NLS-1$
			}

			if (bottomSeqnum == null && bottomLine == document.getNumberOfLines()) {
				// set the max value (all 9's)
				bottomSeqnum = "99999999"; //$NON-NLS-1$
			}

			// are both surrounding sequence numbers known?
			if (topSeqnum != null && bottomSeqnum != null) {

				int increment = 1;
				
				// attempt to extract list of sequence numbers where renumber is necessary if top and bot overlap
				int renumberStart = topLine;
				String startSequence = (renumberStart == -1) ? "00000000" : this.extractSequenceNumber(document, renumberStart); //$NON-NLS-1$
				int renumberEnd = bottomLine;
				int difference = -1;

				// renumbering is necessary
				if (calculateDifference(topSeqnum, bottomSeqnum) <= numberLines) {
					if (!renumberWhenNecessary)
						return;

					// As long as there is not enough room between
					// the starting sequence number and the currently selected
					// ending sequence number, keep adding more
					do {

						// The range grows downward until the gap from startSequence covers the
						// lines in the range plus the inserted ones, or the document ends.
						renumberEnd = Math.min(document.getNumberOfLines() - 1, renumberEnd + 1);
						difference = calculateDifference(startSequence,
								extractSequenceNumber(document, renumberEnd));

					} while (difference < (renumberEnd - renumberStart) + numberLines
							&& renumberEnd < document.getNumberOfLines() - 1); // continue until enough space available

					Tracer.trace(SequenceNumberAutoEditStrategy.class, 2,
							"insertSequenceNumbers():RENUMBERING NECESSARY: " //$NON-NLS-1$
									+ difference + " < (" + renumberEnd //$NON-NLS-1$
									+ " - " + renumberStart + ")" + " + " + numberLines); //$NON-NLS-1$ //$NON-NLS-2$
					
					// Past 1000 lines, the rest of the document is renumbered with a spread
					// increment.
					if (renumberEnd - renumberStart > 1000) {
						// Renumber the rest of the document
						renumberEnd = document.getNumberOfLines() - 1;
						// increment will be large; spread the sequence numbers across the
						// sequence range
						increment = SeqnumUtils.computeResequenceIncrement(document.getNumberOfLines());
						Tracer.trace(SequenceNumberAutoEditStrategy.class, 1,
								"insertSequenceNumbers():Difference > 1000 lines, renumbering remainder"); //$NON-NLS-1$
					}

					// Index i stands for existing line renumberStart + i. Index 0 is the start,
					// index 1 the first number after the inserted lines, then placeholders and the
					// end anchor. Example: start 100 with 2 new lines makes index 1 equal 103.
					ArrayList<String> seqnums = new ArrayList<String>(renumberEnd - renumberStart);

					// start sequence number, then the first number after the inserted lines
					seqnums.add(startSequence);
					// Non-digit sequence text throws NumberFormatException here, which leaves the
					// command unchanged.
					seqnums.add(SeqnumUtils.toSeqnumString(Integer.valueOf(startSequence)
							+ numberLines + 1, seqnumWidth));
					for (int i = 0; i < (renumberEnd - renumberStart) - 2; i++) {
						seqnums.add(SeqnumUtils.NO_SEQNUM);
					}

					// File-End seq num provision
					if (renumberEnd == document.getNumberOfLines() - 1) {
						seqnums.add(SeqnumUtils.NO_SEQNUM);
					} else {

						// trying to pull seq num from next line
						seqnums.add(extractSequenceNumber(document, renumberEnd));
					}

					SeqnumUtils.renumberSegment(seqnums, 2, increment, seqnumWidth);

					// ADD SEQUENCE NUMBERS for each line
					for (int i = 1; i < seqnums.size(); i++) {
						if (renumberStart + i < document.getNumberOfLines()) {

							int rlineLength = getLineLength(document,
									renumberStart + i);
							int rlineOffset = document.getLineOffset(renumberStart
									+ i);

							// Lines too short to hold a sequence area are not given numbers.
							if (rlineLength >= seqnumStart + seqnumWidth) {
								command.addCommand(rlineOffset + seqnumStart,
										seqnumWidth, seqnums.get(i),
										command.owner);
							}
						}
					}

					command.doit = false;

					// re-correct the offsets
					topSeqnum = seqnums.get(topLine - renumberStart);
					bottomSeqnum = seqnums.get(bottomLine - renumberStart);
				}

				// insert numbers

				// calc starting point
				ArrayList<String> seqnums = new ArrayList<String>(2 + numberLines);
				seqnums.add(topSeqnum);

				for (int i = 0; i < numberLines; i++) {
					seqnums.add(SeqnumUtils.NO_SEQNUM);
				}

				seqnums.add(bottomSeqnum);

				// number the inserted lines between the top and bottom sequence numbers
				SeqnumUtils.renumberSegment(seqnums, 1, 1, seqnumWidth);

				StringBuffer replacement = null;
				int currentSeqnum = 1;
				replacement = new StringBuffer(command.text.length() * 2);
				Vector<String> delimiters = loadDelimiters(document);
				String original = command.text;
				boolean skippedFirstLineBreak = false;

				// LOOP TO INSERT SEQUENCE NUMBERS AFTER DELIMITERS
				int insertedAfterLineBreak = command.offset - lineOffset;
				for (int i = 0; i < original.length(); i++) {
					// Blanks that fall in the sequence area are replaced by the digit for that
					// column.
					if (insertedAfterLineBreak >= seqnumStart
							&& insertedAfterLineBreak < seqnumStart
									+ seqnumWidth && original.charAt(i) == ' ') {
						replacement
								.append(seqnums
										.get(currentSeqnum)
										.charAt(
												insertedAfterLineBreak
														- seqnumStart));
					} else {
						replacement.append(original.charAt(i));
					}
					insertedAfterLineBreak++;

					for (int j = 0; j < delimiters.size(); j++) {
						if (original.substring(i).startsWith(
								delimiters.get(j))) {
							// When breaking after the sequence area, the first delimiter ends a
							// line that already has its number.
							if (!commandOffsetToLeftOfStartIndex
									&& !skippedFirstLineBreak) {
								skippedFirstLineBreak = true;
								for (int k = 0; k < delimiters.get(j).length() - 1; k++) {
									i++;
									replacement.append(original.charAt(i));
								}
							} else {
								// The line ends before the sequence area, so it is padded and
								// numbered before the delimiter. Example: start 72 and 10 chars
								// then "\n" inserts 62 blanks, putting the digits at column 72.
								if (seqnumStart - insertedAfterLineBreak + 1 >= 0) {
									// at least one space after last char
									int delta = seqnumStart
											- insertedAfterLineBreak + 1;
									for (int k = 0; k < delta; k++) {
										replacement.insert(
												replacement.length() - 1, " "); //$NON-NLS-1$
									}
									replacement.insert(replacement.length() - 1,
											seqnums.get(currentSeqnum));
									for (int k = 0; k < delimiters.get(j)
											.length() - 1; k++) {
										i++;
										replacement.append(original.charAt(i));
									}
								} else {
									// less than one space after last char (or even on the last char)
									if (insertedAfterLineBreak - 1 >= seqnumStart
											&& insertedAfterLineBreak - 1 < seqnumStart
													+ seqnumWidth) {
										for (int q = insertedAfterLineBreak
												- seqnumStart - 1; q < seqnumWidth; q++) {
											replacement
													.insert(
															replacement.length() - 1,
															seqnums
																	.get(currentSeqnum)
																	.charAt(q));
										}
									}
									for (int k = 0; k < delimiters.get(j)
											.length() - 1; k++) {
										i++;
										replacement.append(original.charAt(i));
									}
								}
								currentSeqnum++;
							}
							insertedAfterLineBreak = 0;
							break;
						}
					}
				}

				// The last new line is padded and numbered at the end of the text, and the caret
				// stays right after the typed text.
				if (!commandOffsetToLeftOfStartIndex) {
					int delta = seqnumStart - insertedAfterLineBreak;
					if (delta >= 0)
					{
						for (int k = 0; k < delta; k++) {
							replacement.insert(replacement.length(), " "); //$NON-NLS-1$
						}
						replacement.insert(replacement.length(), seqnums
								.get(currentSeqnum));
						if (command.shiftsCaret) {
							command.caretOffset = command.offset
									+ command.text.length();
							command.shiftsCaret = false;
						}
					}

				}
				if (replacement.length() > 0) {
					command.text = replacement.toString();
				}

			}

		} catch (NumberFormatException nfe) {
			// sequence area is not numeric; leave the command unchanged
		} catch (Exception e) {
			Tracer.trace(SequenceNumberAutoEditStrategy.class, 1, e.getLocalizedMessage(), e);
			e.printStackTrace();
		}

		return;
	}

	public void insertLineWrapping(IDocument document,
			DocumentCommand command, int lineOffset, int lineNumber, int delta) {
		try {
			// On the first wrap of a line, the line is broken after the last blank before the
			// overflow, and the break is customized recursively. Later wraps on the same line move
			// the overflowing word to the next line.
			if (lineWrappingLine == -1) {
				// find last space before word wrap.
				int newLineBreakOffset = -1;
				for (int i = lineOffset + rightCodeMargin
						- delta; i > lineOffset + leftCodeMargin
						- 1; i--) {
					if (document.getChar(i) == ' ') {
						newLineBreakOffset = i + 1;
						break;
					}
				}

				Stack<DocumentCommand> commands = createSequenceOfDocumentCommands(
						document, newLineBreakOffset, 0, getRecommendedDelimiter(document, lineNumber)
						);

				// Popping replays the recorded commands in reverse. The recording container, with
				// its customized text, comes out last.
				while (!commands.isEmpty()) {
					DocumentCommand dc = commands.pop();
					// recursive calls will create the appropriate indentation and sequence number. However, there is no recursive call to slide over extra spaces.
					// So, strip the same number of spaces from all new lines as are inserted into the first line uncovered and passed to command.text as part of this operation.
					if (document.computeNumberOfLines(dc.text) > 0) {
						int rDelim = dc.text.indexOf("\r"); //$NON-NLS-1$
						int nDelim = dc.text.indexOf("\n"); //$NON-NLS-1$
						int spacesBeforeFirstDelim = 0;

						if (rDelim == -1 && nDelim == -1)
							spacesBeforeFirstDelim = 0;
						else if (rDelim == -1 && nDelim > -1)
							spacesBeforeFirstDelim = nDelim;
						else if (rDelim > -1 && nDelim == -1)
							spacesBeforeFirstDelim = rDelim;
						else
							spacesBeforeFirstDelim = Math
									.min(rDelim, nDelim);

						// Example: delta 2 and 5 leading blanks strips 2, since the first line
						// already absorbed that shift.
						int amountToTrim = Math.min(delta,
								spacesBeforeFirstDelim);
						dc.text = dc.text.substring(amountToTrim);
					}

					command.addCommand(dc.offset, dc.length, dc.text,
							command.owner);
				}

				command.doit = false;
				lineWrappingLine = lineNumber;
			} else {
				// find last space before where new insertions must occur in order to stay within the margin
				int rightCutOffset = -1;
				int leftCutOffset = -1;

				// rightCutOffset ends the last non-blank run in the delta columns before the
				// margin; leftCutOffset starts that word.
				for (int i = lineOffset + rightCodeMargin - 1; i >= lineOffset
						+ rightCodeMargin
						- delta; i--) {
					if (document.getChar(i) != ' ') {
						rightCutOffset = i + 1;
						break;
					}
				}

				for (int i = lineOffset + rightCodeMargin
						- delta; i > lineOffset + leftCodeMargin; i--) {
					if (document.getChar(i) == ' ') {
						leftCutOffset = i + 1;
						break;
					}
				}

				// note! numbers are now calculated from leftCutOffset to rightCutOffset, not from lineOffset
				String cutText = document.get(leftCutOffset,
						rightCutOffset - leftCutOffset);

				// calculate the offset where the input would be inserted
				int cutDelta = (rightCutOffset - leftCutOffset)
						- delta;
				if (cutDelta >= 0) {
					StringBuffer sb = new StringBuffer(Math.max(0,
							cutDelta));
					for (int i = 0; i < cutDelta; i++) {
						sb.append(" "); //$NON-NLS-1$
					}

					command.addCommand(leftCutOffset, rightCutOffset
							- leftCutOffset, sb.toString(), command.owner);
				} else if (cutDelta < 0) {
					// also adjust delta to remove chars from the left side of selection to the right if possible
					int leftTrimOffset = leftCutOffset;
					int leftTrimLength = 0;

					for (int i = 0; i > cutDelta
							&& document.getChar(leftTrimOffset - 1) == ' '; i--) {
						leftTrimOffset--;
						leftTrimLength++;
					}

					if (leftTrimLength > 0) {
						command.addCommand(leftTrimOffset, leftTrimLength,
								"", command.owner);
					}

					command.addCommand(leftCutOffset,
							rightCutOffset - leftCutOffset, "",
							command.owner);

					cutDelta += leftTrimLength;

					if (cutDelta < 0) {
						// also trim if spaces exist after the right cut offset (up to just short of the code margin)
						if (rightCutOffset < lineOffset + rightCodeMargin) {
							int rightTrimLength = Math.min(-cutDelta,
									lineOffset + rightCodeMargin
											- rightCutOffset);
							command.addCommand(rightCutOffset,
									rightTrimLength, "", command.owner);
						}
					}
				}

				// Assumes a next line exists; otherwise the lookup throws and is caught below.
				int nextLineOffset = document.getLineOffset(lineNumber + 1);
				int nextLineInsertOffset = nextLineOffset + leftCodeMargin;

				// step over existing indentation on next code line
				while (document.getChar(nextLineInsertOffset) == ' '
						&& nextLineInsertOffset < nextLineOffset
								+ rightCodeMargin
								- cutText.length()) {
					nextLineInsertOffset++;
				}

				if (lineWrappingClone == null)
					lineWrappingClone = this.createLineWrappingClone();

				Stack<DocumentCommand> commands = lineWrappingClone
						.createSequenceOfDocumentCommands(document,
								nextLineInsertOffset, 0, cutText + " "); //$NON-NLS-1$

				while (!commands.isEmpty()) {
					DocumentCommand dc = commands.pop();
					command.addCommand(dc.offset, dc.length, dc.text,
							dc.owner);
				}

				command.doit = false;
				lineWrappingLine = lineNumber;
			}
		} catch (BadLocationException ble) {
			Tracer.trace(SequenceNumberAutoEditStrategy.class, 1, ble.getLocalizedMessage(), ble);
			ble.printStackTrace();
		}
	}

	/**
	 * Wraps the inserted text into a series of shorter lines that fit within the right code margin.
	 */
	public void insertLineWrappingIntoCommandText(IDocument document,
			DocumentCommand command) {
		try {
			int startLineNumber = document.getLineOfOffset(command.offset);
			int startLineOffset = document.getLineOffset(startLineNumber);
			String lineDelimiter = getRecommendedDelimiter(document,
					startLineNumber);

			if (command.text != null && command.text.equals(lineDelimiter))
				return;

			DocumentCommand indentCommand = new DocumentCommand() {
			};

			indentCommand.offset = command.offset;
			indentCommand.length = 0;
			indentCommand.text = lineDelimiter;

			// indentCommand.text becomes the line delimiter plus indentation
			insertIndentation(document, indentCommand);

			// A probe command is indented the same way as a real line break to learn the
			// continuation indent.
			int indentLength = indentCommand.text.length()
					- lineDelimiter.length();
			String lineDelimiterAndIndent = indentCommand.text;
			// Room left on the caret line. Example: margin 72 and caret column 10 gives 61.
			int lineLimit = rightCodeMargin
					- (command.offset - startLineOffset) - 1;
			String original = command.text;
			StringBuffer replacement = new StringBuffer(
					command.text.length()
							+ (lineDelimiter.length() * document
									.computeNumberOfLines(command.text)));
			int lastReplaceIndex = 0;

			// LOOP TO INSERT LINE DELIMITERS (WRAPPING LINES)
			for (int i = 0; i < original.length(); i++) {
				char c = original.charAt(i);

				if (i - lastReplaceIndex == lineLimit) {
					boolean delimAdded = false;
					for (int j = i - 1; j > lastReplaceIndex; j--) {
						c = original.charAt(j);
						if (c == ' ') {
							replacement.append(original.substring(
									lastReplaceIndex, j + 1));
							replacement.append(lineDelimiterAndIndent);
							// the new line starts after the space: count on from there
							i = j + 1;
							delimAdded = true;
							break;
						}
					}
					if (!delimAdded) {
						if (i == 0) {
							// paste into middle of word
							int amtToDelete = 0;
							for (int k = command.offset - 1; k > startLineOffset
									&& document.getChar(k) != ' '; k--) {
								replacement
										.insert(
												0,
												document
														.getChar(k));
								amtToDelete++;
							}
							command.offset -= amtToDelete;
							command.length += amtToDelete;
							replacement
									.append(original.substring(
											lastReplaceIndex, i));
							replacement.insert(0, lineDelimiterAndIndent);
						} else
							replacement.append(original.substring(
									lastReplaceIndex, i));
					}

					// Continuation lines have the margin less the indent and one column.
					lineLimit = rightCodeMargin
							- indentLength - 1;
					lastReplaceIndex = i;
				}

				if (c == '\r' || c == '\n') {
					// An existing line break in the text resets the limit to a full line.
					lineLimit = rightCodeMargin - 1;
					replacement.append(original
							.substring(lastReplaceIndex, i));
					lastReplaceIndex = i;
				}
			}

			replacement.append(original.substring(lastReplaceIndex));
			System.out.println("---COMMAND WRAP---"); //$NON-NLS-1$
			System.out.println(command.text);
			System.out.println(replacement.toString());
			command.text = replacement.toString();
		} catch (BadLocationException ble) {
			Tracer.trace(SequenceNumberAutoEditStrategy.class, 1, ble.getLocalizedMessage(), ble);
			ble.printStackTrace();
		}
	}

	/**
	 * Moves a line break inserted inside the sequence number area to the end of that area.
	 */
	private void slideDelimiterIfInsertedIntoSeqnumArea(
			IDocument document, DocumentCommand command) {
		// is this a pure insert?
		if (command.text != null && command.length == 0
				&& (command.text.startsWith("\r") || command.text.startsWith("\n"))) {
			try {
				int lineNumber = document.getLineOfOffset(command.offset);
				IRegion line = document.getLineInformation(lineNumber);

				// see if we are on a code line
				int leftSide = Math.min(seqnumStart, rightCodeMargin);

				// see if we are going to position with the seqnum area
				if (command.offset > line.getOffset() + leftSide
						&& command.offset < line.getOffset() + seqnumStart
								+ seqnumWidth) {
					// Example: start 72 and width 8 moves a break typed at column 75 to column 80,
					// or to the line end if that comes sooner.
					command.offset = Math.min(line.getOffset()
							+ seqnumStart + seqnumWidth, line.getOffset()
							+ line.getLength()); // end of the seqnum area, or end of line if shorter
				}
			} catch (Exception e) {
				Tracer.trace(SequenceNumberAutoEditStrategy.class, 1, e.getLocalizedMessage(), e);
				e.printStackTrace();
			}
		}
	}

	private Vector<String> loadDelimiters(IDocument document) {
		String[] dl = document.getLegalLineDelimiters();
		Vector<String> delimiters = new Vector<String>(dl.length);

		for (String d : dl) {
			delimiters.add(d);
		}

		// longest delimiters first, so \r\n is matched before \r or \n
		Collections.sort(delimiters, new Comparator<String>() {
			@Override
			public int compare(String delimiter1, String delimiter2) {
				// Longer delimiters sort first.
				return delimiter2.length() - delimiter1.length();
			}
		});
		return delimiters;
	}

	private int getLineLength(IDocument document, int lineNumber)
			throws BadLocationException {
		// The length excludes the delimiter.
		int length = document.getLineLength(lineNumber);
		String delim = document.getLineDelimiter(lineNumber);

		if (delim != null)
			length -= delim.length();

		return length;
	}

	private String getRecommendedDelimiter(IDocument document, int lineNumber) {
		String retval = null;

		try {
			retval = document.getLineDelimiter(lineNumber);
		} catch (BadLocationException ble) {
			Tracer.trace(SequenceNumberAutoEditStrategy.class, 1, ble.getLocalizedMessage(), ble);
			ble.printStackTrace();
		}

		// document has no delimiter or line number exceeds the number of lines available
		if (retval == null)
			retval = TextUtilities.getDefaultLineDelimiter(document);

		return retval;
	}

	/**
	 * Subtracts the top Number from the bottom Number.
	 */
	private int calculateDifference(String topNumber, String bottomNumber)
			throws NumberFormatException {
		return Integer.parseInt(bottomNumber) - Integer.parseInt(topNumber);
	}

	private String extractSequenceNumber(IDocument document, int line) {
		// Returns NO_SEQNUM when the line is too short to hold the area or the lookup fails.
		String retval = SeqnumUtils.NO_SEQNUM;

		try {
			int lineLength = this.getLineLength(document, line);
			int lineOffset = document.getLineOffset(line);

			// lines may have code, even if they don't have sequence digits
			if (lineLength >= seqnumStart + seqnumWidth)
				retval = document.get(lineOffset + seqnumStart, seqnumWidth);
		} catch (BadLocationException ble) {
			Tracer.trace(SequenceNumberAutoEditStrategy.class, 1, ble.getLocalizedMessage(), ble);
			ble.printStackTrace();
		}

		return retval;
	}

	/**
	 * This is a helper method for customizeDocumentCommand()
	 */
	private int getColumnarDelta(IDocument document, DocumentCommand command)
			throws BadLocationException {
		// Net column shift of the text after the command. Example: replacing 3 chars with 5 on one
		// line gives -3 + 5 = 2. Text with a delimiter ends at the length after its last
		// delimiter.
		int lineNumber = document.getLineOfOffset(command.offset);
		int lineOffset = document.getLineOffset(lineNumber);
		int startColumn = command.offset - lineOffset;
		lineNumber = document.getLineOfOffset(command.offset + command.length);
		lineOffset = document.getLineOffset(lineNumber);
		int deletionEndColumn = command.offset + command.length - lineOffset;
		int deletionDelta = startColumn - deletionEndColumn;

		// remove the distance between the start offset of the command and the last delimiter found in command.text
		int textEndColumn;
		int lastDelimOffset = -1; // offset relative to the start of the string

		Vector<String> delimiters = loadDelimiters(document);

		String original = command.text;

		for (int j = 0; j < delimiters.size(); j++) {
			int offset = original.lastIndexOf(delimiters.get(j));
			if (offset >= 0) {
				offset += delimiters.get(j).length();
				if (offset > lastDelimOffset)
					lastDelimOffset = offset;
			}
		}

		if (lastDelimOffset == -1) {
			textEndColumn = startColumn + command.text.length();
		} else
			textEndColumn = original.length() - lastDelimOffset;

		// add the distance between the start and the end offsets where text is replacing the deleted characters
		int textDelta = textEndColumn - startColumn;

		return deletionDelta + textDelta;
	}

	/**
	 * Runs customizeDocumentCommand on a recording command and returns the resulting commands.
	 */
	public Stack<DocumentCommand> createSequenceOfDocumentCommands(IDocument document, int offset, int length, String text) {
		// addCommand calls are recorded here rather than applied. The container goes in first, so
		// it is popped last.
		final Stack<DocumentCommand> commandStack = new Stack<DocumentCommand>();

		DocumentCommand dc = new DocumentCommand() {
			@Override
			public void addCommand(int commandOffset, int commandLength,
					String commandText,
					IDocumentListener commandOwner)
					throws BadLocationException {
				DocumentCommand cmd = new DocumentCommand() {
				};

				cmd.offset = commandOffset;
				cmd.length = commandLength;
				cmd.text = commandText;

				commandStack.add(cmd);
			}
		};

		dc.offset = offset;
		dc.length = length;
		dc.text = text;

		commandStack.push(dc); // initiate container
		customizeDocumentCommand(document, dc);

		return commandStack;
	}

	/**
	 * Each line is trimmed on its own. The first line uses its real column. Later lines use column
	 * 0, or the first line's column in block mode. Returns null if the offset lookup fails.
	 */
	public String extractSmartCopy(IDocument document, int offset, String original, boolean blockSelectionMode) {
		String retval = null;

		try {
			int numberOfLines = document.computeNumberOfLines(original);
			int lineNumber = document.getLineOfOffset(offset);
			int lineOffset = document.getLineOffset(lineNumber);

			if (numberOfLines == 0) {
				int column = offset - lineOffset;
				retval = extractSmartCopyLine(column, original);
			} else {
				StringBuffer returnBuffer = new StringBuffer(
						original.length());
				Vector<String> delimiters = loadDelimiters(document);
				int lineStart = 0;
				int i = 0;
				int column = 0;

				for (i = 0; i < original.length(); i++) {
					for (int j = 0; j < delimiters.size(); j++) {
						if (original.regionMatches(i, delimiters.get(j), 0,
								delimiters.get(j).length())) {
							if (lineStart == 0) {
								column = offset - lineOffset;
								returnBuffer
										.append(extractSmartCopyLine(
												column,
												original.substring(lineStart, i)));
								returnBuffer.append(delimiters.get(j));
								i += delimiters.get(j).length() - 1;
								lineStart = i + 1;
							} else {
								returnBuffer
										.append(extractSmartCopyLine(
												blockSelectionMode ? column : 0,
												original.substring(lineStart, i)));
								returnBuffer.append(delimiters.get(j));
								i += delimiters.get(j).length() - 1;
								lineStart = i + 1;
							}
							break;
						}
					}
				}

				returnBuffer.append(extractSmartCopyLine(
						blockSelectionMode ? column : 0,
						original.substring(lineStart, i)));

				retval = returnBuffer.toString();
			}
		} catch (BadLocationException ble) {
			Tracer.trace(SequenceNumberAutoEditStrategy.class, 1, ble.getLocalizedMessage(), ble);
			ble.printStackTrace();
		}

		return retval;
	}

	/**
	 * Text starting right of the copy margin becomes "". Example: right margin 72, column 0 and 80
	 * chars keeps 72 less trailing blanks, and a left margin of 6 blanks the first 6.
	 */
	private String extractSmartCopyLine(int column, String original) {
		StringBuffer retval = new StringBuffer(original);
		int length = original.length();

		// only text starting at or left of the rightCopyMargin is kept
		if (column <= rightCopyMargin && !original.equals("")) {
			// remove chars that exceed the rightCopyMargin, taking care to delete only trailing spaces instead
			if (column + length > rightCopyMargin) {
				length -= column + length - rightCopyMargin;
				for (; length > 0 && original.charAt(length - 1) == ' '; length--) {
				}

				if (length > 0) {
					retval.replace(length, retval.length(), ""); //$NON-NLS-1$
				} else {
					retval.replace(rightCopyMargin - column, retval.length(), ""); //$NON-NLS-1$
				}
			}

			if (column <= leftCopyMargin) {
				// if text was extracted to the left of the left copy margin, blank out
				// the characters before that margin
				for (int i = 0; i < (leftCopyMargin - column); i++) {
					retval.replace(i, i + 1, " "); //$NON-NLS-1$
				}
			}
		} else
			retval = new StringBuffer(""); //$NON-NLS-1$

		return retval.toString();
	}

	/**
	 * lrecMargin -1 turns off input limits in the clone. The store, editor and encoding are not
	 * copied, so the clone listens to no preferences.
	 */
	private SequenceNumberAutoEditStrategy createLineWrappingClone() {
		SequenceNumberAutoEditStrategy retval = new SequenceNumberAutoEditStrategy();

		// copy fields from the current instance
		retval.lrecMargin = -1;
		retval.rightCodeMargin = rightCodeMargin;
		retval.rightCopyMargin = rightCopyMargin;
		retval.leftCodeMargin = leftCodeMargin;
		retval.leftCopyMargin = leftCopyMargin;
		retval.seqnumStart = seqnumStart;
		retval.seqnumWidth = seqnumWidth;
		retval.overwriteMode = overwriteMode;
		retval.lineWrappingLine = -1;

		retval.masterEnablement = masterEnablement;
		retval.insertSequenceNumbers = insertSequenceNumbers;
		retval.renumberWhenNecessary = renumberWhenNecessary;
		retval.enableSmartCopy = enableSmartCopy;
		retval.enableSmartJoin = enableSmartJoin;
		retval.enableLineWrapping = enableLineWrapping;

		return retval;
	}

	public void setEditorSupport(IEditorSupport editorSupport) {
		this.editorSupport = editorSupport;

		// readjust seqnumStart
		if (seqnumStart > 0 && editorSupport != null) {
			seqnumStart = editorSupport.getMarginR();
			if (rightCodeMargin == 72) rightCodeMargin = seqnumStart;
		}
	}

	/**
	 * Sets the cache of the document encoding.
	 * @param encodingCache
	 */
	public void setEncodingCache (CharsetEncoding encodingCache) {
		this.encodingCache = encodingCache;
	}

}
