/*
 * Stand-in for com.ibm.systemz.common.editor.parse.SubSectionMessageHandler (IBM's z/OS editor base, not
 * available here), written from its caller AbstractAnnotationAndMarkerManager (getStart, getEnd of the handler of
 * a nested stream) and SectionedParseController.clearSubSectionMessages.
 */
package com.ibm.systemz.common.editor.parse;

import java.util.Arrays;
import java.util.TreeMap;

import lpg.runtime.IMessageHandler;
import lpg.runtime.IToken;

/**
 * Message handler of a copy/include section: keeps the section's messages and passes each one on to the
 * including stream's handler, placed on the copy/include statement.
 */
public class SubSectionMessageHandler implements IMessageHandler {

	private final IMessageHandler parent;

	private final IToken adjunct;

	private final TreeMap<int[], String[]> messages = new TreeMap<int[], String[]>(Arrays::compare);

	/**
	 * @param parent the message handler of the including stream
	 * @param adjunct the copy/include statement in the including stream
	 */
	public SubSectionMessageHandler(IMessageHandler parent, IToken adjunct) {
		this.parent = parent;
		this.adjunct = adjunct;
	}

	/**
	 * @return the start offset of the copy/include statement in the including text
	 */
	public int getStart() {
		return adjunct.getStartOffset();
	}

	/**
	 * @return the end offset (inclusive) of the copy/include statement in the including text
	 */
	public int getEnd() {
		return adjunct.getEndOffset();
	}

	/**
	 * @return the section's messages: {offset, length, number} in the section's text to {text, annotation type
	 *         (null)}
	 */
	public synchronized TreeMap<int[], String[]> getMessages() {
		return new TreeMap<int[], String[]>(messages);
	}

	/**
	 * Forgets the section's messages.
	 */
	public synchronized void clearMessages() {
		messages.clear();
	}

	public void handleMessage(int errorCode, int[] msgLocation, int[] errorLocation, String filename, String[] errorInfo) {
		synchronized (this) {
			messages.put(new int[] { msgLocation[OFFSET_INDEX], msgLocation[LENGTH_INDEX], messages.size() },
					new String[] { String.join(" ", errorInfo), null }); //$NON-NLS-1$
		}
		int[] location = adjunct.getILexStream().getLocation(getStart(), getEnd());
		parent.handleMessage(errorCode, location, location, adjunct.getIPrsStream().getFileName(), errorInfo);
	}
}
