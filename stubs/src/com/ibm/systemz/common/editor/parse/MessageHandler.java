/*
 * Stand-in for com.ibm.systemz.common.editor.parse.MessageHandler (IBM's z/OS editor base, not available here),
 * written from its implementers com.ibm.systemz.common.jface.editor.parse.MessageHandler and
 * DelegateMessageHandler (which implement lpg.runtime.IMessageHandler beside it).
 */
package com.ibm.systemz.common.editor.parse;

/**
 * Takes the problems a parse controller reports, in message groups.
 */
public interface MessageHandler {

	/**
	 * Removes every message.
	 */
	public void clearMessages();

	/**
	 * Starts collecting the messages of a group.
	 * 
	 * @param group the message group
	 */
	public void startMessageGroup(String group);

	/**
	 * Posts the messages collected since {@link #startMessageGroup}.
	 */
	public void endMessageGroup();

	/**
	 * Handles a message with its text.
	 * 
	 * @param msg the text
	 * @param startOffset the start offset
	 * @param endOffset the end offset (inclusive)
	 * @param startCol the start column
	 * @param endCol the end column
	 * @param startLine the start line
	 * @param endLine the end line
	 */
	public void handleSimpleMessage(String msg, int startOffset, int endOffset, int startCol, int endCol, int startLine, int endLine);
}
