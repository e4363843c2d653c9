/*
 * Stand-in for com.ibm.systemz.common.editor.symboltable.IMessageHandlerExtension (IBM's z/OS editor base, not
 * available here), written from its implementers com.ibm.systemz.common.jface.editor.parse.MessageHandler and
 * DelegateMessageHandler.
 */
package com.ibm.systemz.common.editor.symboltable;

/**
 * Message handler calls beyond lpg.runtime.IMessageHandler: messages with an annotation type, and clearing of
 * message groups or ranges.
 */
public interface IMessageHandlerExtension {

	/**
	 * Clears the messages of a group within a range.
	 * 
	 * @param startOffset the start of the range
	 * @param length the length of the range
	 * @param canStartBefore whether messages starting before the range are cleared
	 * @param canEndAfter whether messages ending after the range are cleared
	 * @param group the message group
	 */
	public void clearMessages(int startOffset, int length, boolean canStartBefore, boolean canEndAfter, String group);

	/**
	 * Drops the messages handled since the message group started.
	 */
	public void resetMessageGroup();

	/**
	 * Clears every message of a group.
	 * 
	 * @param group the message group
	 */
	public void clearMessageGroup(String group);

	/**
	 * Handles a message like lpg.runtime.IMessageHandler, with an annotation type.
	 * 
	 * @param errorCode the error code
	 * @param msgLocation offset, length, start line, start column, end line, end column of the message
	 * @param errorLocation the same for the error
	 * @param filename the file name
	 * @param errorInfo the message arguments
	 * @param annotationType the annotation type, or null for the default
	 */
	public void handleMessage(int errorCode, int[] msgLocation, int[] errorLocation, String filename, String[] errorInfo,
			String annotationType);
}
