package com.ibm.systemz.common.jface.editor;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TabsToSpacesConverter;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.services.IDisposable;

/**
 * This class converts tabs to spaces, using custom tab stops and a smart tab
 * derived from the sequence number strategy's indentation of a previous line.
 *
 */
public class CommonTabsToSpacesConverter implements IAutoEditStrategy, IDisposable {

	public static final String copyright =
		"Licensed Materials - Property of IBM 5724T07 " + //$NON-NLS-1$
		"(C) Copyright IBM Corp. 2010, 2023 " + //$NON-NLS-1$
		"All Rights Reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$
		"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$
		"Contract with IBM Corp."; //$NON-NLS-1$

	/**
	 * The JFace converter does the actual replacement; this class only picks the tab width before
	 * each command is passed on.
	 */
	private TabsToSpacesConverter converter;
	private CommonSourceViewerConfiguration configuration;
	private ISourceViewer viewer;
	/**
	 * An empty array means there are no custom stops, so the default indent width applies.
	 */
	private int[] customTabStops = new int[0];

	public CommonTabsToSpacesConverter(TabsToSpacesConverter converter, CommonSourceViewerConfiguration configuration, ISourceViewer viewer) {
		this.converter = converter;
		this.configuration = configuration;
		this.viewer = viewer;
	}

	/**
	 * Stops are column numbers checked in array order, and the first one past the caret wins, so
	 * they should be ascending. The array must not be null, because its length is read on every
	 * tab.
	 */
	public void setCustomTabStops(int[] tabStops) {
		customTabStops = tabStops;
	}

	/**
	 * Only commands whose text contains a tab change the width. Precedence is the first default
	 * indent prefix (4 if there is none), then the first custom stop past the caret, then a smart
	 * tab past the caret. The chosen value is a column: caret at column 3 with stop 8 sets the
	 * width to 8, not 5.
	 */
	public void customizeDocumentCommand(IDocument document, DocumentCommand command) {
		if ((command.text != null) && (command.text.length() > 0) && (command.text.indexOf('\t') >= 0)) {
			int indentLength = 4;
			String[] defaultIndents = configuration.getIndentPrefixes(viewer, IDocument.DEFAULT_CONTENT_TYPE);
			if (defaultIndents != null) {
				// Only the first indent prefix is used.
				indentLength = defaultIndents[0].length();
			}
			// If the line lookup fails this stays 0, so any positive smart tab still wins.
			int caretOffset = 0;
			try {
				int lineNumber = document.getLineOfOffset(command.offset);
				int lineOffset = document.getLineOffset(lineNumber);
				caretOffset = command.offset - lineOffset;
				
				// Use the first custom tab stop past the caret, if any
				for (int i = 0; i < customTabStops.length; i++) {
					if (caretOffset < customTabStops[i]) {
						indentLength = customTabStops[i];
						break;
					}
				}
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
			
			// A smart tab past the caret takes precedence
			int smartTab = calculateSmartTab(document, command);
			if (caretOffset < smartTab) {
				indentLength = smartTab;
			}
			
			converter.setNumberOfSpacesPerTab(indentLength);
		}
		// Every command is passed on. Commands without a tab keep whatever width was set last.
		converter.customizeDocumentCommand(document, command);
	}

	/**
	 * After this, any further command fails on the nulled configuration.
	 */
	public void dispose() {
		converter = null;
		configuration = null;
		viewer = null;		
	}

	/**
	 * Uses the sequence number auto edit strategy to get a partial indentation, if chars are located in a
	 * good location in the previous line. If it is possible to extend to the right past the cursor, by
	 * spaces only, then do so. This is used as opposed to the normal new tab the prefs would say.
	 *
	 * @param document the document from which to get position
	 * @param command the original document command
	 * @return the calculated size of the tab, or -1 if none applies
	 */
	protected int calculateSmartTab(IDocument document, DocumentCommand command) {
		SequenceNumberAutoEditStrategy seqnumStrategy = configuration.getSequenceNumberAutoEditStrategy();
		try {

			// find a line that will work to use for indentation
			int commandLine = document.getLineOfOffset(command.offset);
			int parentLine = commandLine - 1;
			while (parentLine >= 0) {
				IRegion info = document.getLineInformation(parentLine);
				// check that the parent has some chars past left margin
				// if it does not, then we will try to use the next parent up the line

				if (info.getLength() > seqnumStrategy.getLeftCodeMargin()) {

					// now we need to check if the parent has chars within our word margins
					// if it does, then we are good
					String text = document.get(info.getOffset(), info.getLength());
					// The right margin is cut first, then the left. Example: margins 7 and 72 on
					// an 80-char line leave columns 7 to 71.
					if (text.length() > seqnumStrategy.getRightCodeMargin())
						text = text.substring(0, seqnumStrategy.getRightCodeMargin());
					if (text.length() > seqnumStrategy.getLeftCodeMargin())
						text = text.substring(seqnumStrategy.getLeftCodeMargin());

					if (text.trim().length() > 0) {
						// we want to use this line, as the parent is good

						String delim = document.getLineDelimiter(parentLine);
						// This probe sits at the end of the parent line and holds only its
						// delimiter. insertIndentation appends spaces to it, so the added length
						// is the indent width: "\n" growing to "\n" plus 10 spaces gives 10.
						DocumentCommand mock = new DocumentCommand() {};
						mock.offset = info.getOffset() + info.getLength();
						mock.length = 0;
						mock.text = delim;

						// now, go ahead and mock up the line+indent and see how long it is
						seqnumStrategy.insertIndentation(document, mock);
						int smartTabChars = mock.text.length() - delim.length();
						int existingOffsetChars = command.offset - document.getLineOffset(commandLine);
						// The decision is made in characters, before the byte adjustment below.
						boolean doit = smartTabChars > existingOffsetChars;

						// take DBCS into account if appropriate
						if (seqnumStrategy.encodingCache != null && seqnumStrategy.encodingCache.containsMultipleByteCharacters()) {
							int existingOffsetBytes = seqnumStrategy.encodingCache.getByteLength(document.get(document.getLineOffset(commandLine), existingOffsetChars));
							
							// and calculate the number of bytes that is the difference between
							//  the characters' length and its bytes' length
							smartTabChars += existingOffsetChars - existingOffsetBytes;
						}

						if (doit) {
							// ok, we are good to go at the smart size.

							// move the caret forward over following spaces, so that they dont
							// have to press it twice.

							// find out where the next nonspace char is, and count until then
							// count spaces, but only up until the right margin
							int i = command.offset + command.length;
							int lengthIncrease = 0;

							IRegion commandEndLineInfo = document.getLineInformationOfOffset(i);
							// Stops at the line end or at the right code margin, whichever comes
							// first, so the sequence area is never swallowed.
							int limit = Math.min(commandEndLineInfo.getOffset() + commandEndLineInfo.getLength(), commandEndLineInfo.getOffset() + seqnumStrategy.getRightCodeMargin());
							while (i < limit) {
								if (document.getChar(i) == ' ') {
									lengthIncrease++;
									i++;
								} else {
									break;
								}
							}

							// set the length to go past the spaces we intend to send to the insertion
							command.length += lengthIncrease;


							return smartTabChars;
						} else {
							// we dont need to replace or be smart
							return -1;
						}

					}
				}

				// decrement counter
				parentLine--;
			}

		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		return -1;
	}

}
