/*
 * Forwards message calls to one replaceable DelegateMessageHandler chosen through setHandler;
 * until one is set, every call does nothing and getCurrentNumberOfMessages returns 0. Calls that
 * add messages (the handleMessage and handleSimpleMessage overloads) are dropped while
 * blockMessages is true, whereas starting, ending, resetting and clearing groups always pass
 * through. LPG's five-argument handleMessage goes through a second reference captured by
 * setHandler instead of the delegate field.
 */
package com.ibm.systemz.common.jface.editor.parse;

import com.ibm.systemz.common.editor.symboltable.IMessageHandlerExtension;

import lpg.runtime.IMessageHandler;

public class MessageHandler implements com.ibm.systemz.common.editor.parse.MessageHandler,  IMessageHandler, IMessageHandlerExtension {
    public static final String copyright = "Licensed Materials - Property of IBM " //$NON-NLS-1$
                                         + "5724T07 "                              //$NON-NLS-1$
                                         + "(C) Copyright IBM Corp. "              //$NON-NLS-1$
                                         + "2010, 2023 All Rights Reserved. "      //$NON-NLS-1$
                                         + "US Government Users Restricted Rights -" //$NON-NLS-1$
                                         + " Use, duplication or disclosure restricted by "  //$NON-NLS-1$
                                         + "GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

    /*
     * The latest message handler on record.
     */
    private DelegateMessageHandler messageHandler = null;

    /*
     * If the latest message handler implements LPG's message handler interface,
     * a reference is kept to point to it.  LPG messages are forwarded only if this
     * variable is not null.
     */
    private IMessageHandler lpgMessageHandler = null;

    /*
     * When set, incoming messages are dropped instead of being forwarded to the handler.
     */
    private boolean blockMessages = false;

    public MessageHandler() {
    }

    /**
     * Not subject to blockMessages, so annotations already posted can still be removed while new
     * messages are being suppressed.
     */
    public void clearMessages() {
    	if (messageHandler != null) { messageHandler.clearMessages(); }
    }

    public void endMessageGroup() {
    	if (messageHandler != null) { messageHandler.endMessageGroup(); }
    }

    /**
     * The delegate's seven-argument form posts the message with its default warning annotation
     * type.
     */
    public void handleSimpleMessage(String msg, int startOffset, int endOffset, int startCol, int endCol, int startLine, int endLine) {
    	if (messageHandler != null && !blockMessages) { messageHandler.handleSimpleMessage(msg, startOffset, endOffset, startCol, endCol, startLine, endLine); }
    }

    public void startMessageGroup(String group) {
    	if (messageHandler != null) { messageHandler.startMessageGroup(group); }
    }

	/**
	 * DelegateMessageHandler implements IMessageHandler, so any non-null handler passed here also
	 * becomes the target of LPG's five-argument handleMessage.
	 */
	public void setHandler(DelegateMessageHandler handler) {
		messageHandler = handler;
		if (handler instanceof IMessageHandler) { lpgMessageHandler = handler; }
	}

	@Override
	public void handleMessage(int errorCode, int[] msgLocation, int[] errorLocation, String filename, String[] errorInfo) {
        // In the delegate this overload calls the six-argument form with a null annotation type,
        // which then falls back to the delegate's defaults.
        if (lpgMessageHandler != null && !blockMessages) { lpgMessageHandler.handleMessage(errorCode, msgLocation, errorLocation, filename, errorInfo); }
	}

	public void setBlockMessages(boolean block) {
		this.blockMessages = block;
	}
	
	public boolean getBlockMessages() {
		return blockMessages;
	}


	@Override
	public void clearMessages(int startOffset, int length, boolean canStartBefore, boolean canEndAfter, String group) {
		// The delegate only queues this range request; the matching annotations of the group are
		// removed when endMessageGroup next runs.
		if ( messageHandler != null && messageHandler instanceof IMessageHandlerExtension) {
			messageHandler.clearMessages(startOffset, length, canStartBefore, canEndAfter, group);
		}
	}

	@Override
	public void resetMessageGroup() {
		if ( messageHandler != null && messageHandler instanceof IMessageHandlerExtension) {
			// Discards the additions the delegate has collected since startMessageGroup, while
			// queued deletion requests stay pending.
			messageHandler.resetMessageGroup();
		}
	}

	@Override
	public void clearMessageGroup(String group) {
		if ( messageHandler != null && messageHandler instanceof IMessageHandlerExtension) {
			// Queues removal of every annotation cached for the group, applied at the delegate's
			// next endMessageGroup.
			messageHandler.clearMessageGroup(group);
		}
	}

	/**
	 * The delegate counts annotations already posted across all groups, so additions still waiting
	 * for endMessageGroup are not included.
	 */
	public int getCurrentNumberOfMessages() {
		if (messageHandler != null) {
			return messageHandler.getCurrentNumberOfMessages();
		}
		return 0;
	}

	@Override
	public void handleMessage(int errorCode, int[] msgLocation, int[] errorLocation,
			String filename, String[] errorInfo, String annotationType) {
    	if (messageHandler != null && !blockMessages) { messageHandler.handleMessage(errorCode, msgLocation, errorLocation, filename, errorInfo, annotationType); }
	}

	public void handleSimpleMessage(String msg, int startOffset,
			int endOffset, int startCol, int endCol, int startLine,
			int endLine, String annotationType) {
		if (messageHandler != null && !blockMessages) { messageHandler.handleSimpleMessage(msg, startOffset, endOffset, startCol, endCol, startLine, endLine, annotationType); }
		
	}

}
