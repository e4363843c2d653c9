/*
 * Wraps another IDocumentAdapter and forwards each call to it. The only change is to text read
 * through getLine and getTextRange, where every CR_SYMBOL character becomes one space, so the text
 * keeps the length and offsets the wrapped adapter reports. Writes, listener registration and line
 * or offset queries pass straight through. Calls for forwarding control and document events reach
 * the wrapped adapter only when it also implements the matching interface; otherwise they do
 * nothing.
 */
package com.ibm.systemz.common.jface.editor;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentAdapter;
import org.eclipse.jface.text.IDocumentAdapterExtension;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.custom.TextChangeListener;

/**
 * This class is needed to replace the CR symbol that is
 * displayed on the terminals with spaces to work properly with
 * eclipse text framework.
 *
 */
public class CommonDocumentAdapter implements IDocumentAdapter, IDocumentListener, IDocumentAdapterExtension {
	
	/**
	 * Delegate set once in the constructor; every method dereferences it, so a null here fails on
	 * first use.
	 */
	private IDocumentAdapter adapter;
	
	private static final char CR_SYMBOL		=	'\u2424';
		
	private static final char SPACE		=	' ';

	public CommonDocumentAdapter (IDocumentAdapter adapter){		
		this.adapter = adapter;
	}
	
	/**
	 * Copies the input one character at a time, swapping CR_SYMBOL for SPACE, so the output has
	 * the same length as the input; for example "a", CR_SYMBOL, "b" gives "a b". A null input
	 * throws NullPointerException at input.length().
	 */
	private final String replaceCrSymbols(String input){
		
		StringBuilder builder = new StringBuilder();
		
		for(int i = 0; i<input.length(); i++){
			
			switch(input.charAt(i)){
			case CR_SYMBOL:
				builder.append(SPACE);
				break;
			default:
				builder.append(input.charAt(i));
				break;
			}
			
		}
		
		return builder.toString();
	}
	
	@Override
	public void addTextChangeListener(TextChangeListener listener) {
		adapter.addTextChangeListener(listener);
		
	}

	@Override
	public int getCharCount() {
		return adapter.getCharCount();
	}

	@Override
	public String getLine(int lineNumber) {
	
		// The one-for-one replacement keeps the line length equal to what getOffsetAtLine and
		// getCharCount report.
		return replaceCrSymbols(adapter.getLine(lineNumber));
				
	}

	@Override
	public int getLineAtOffset(int offset) {
		return adapter.getLineAtOffset(offset);
	}

	@Override
	public int getLineCount() {
		return adapter.getLineCount();
	}

	@Override
	public String getLineDelimiter() {
		return adapter.getLineDelimiter();
	}

	@Override
	public int getOffsetAtLine(int lineNumber) {
		return adapter.getOffsetAtLine(lineNumber);
			}

	@Override
	public String getTextRange(int offset, int length) {
		
				
		return	replaceCrSymbols(adapter.getTextRange(offset, length));
	}

	@Override
	public void removeTextChangeListener(TextChangeListener listener) {
		adapter.removeTextChangeListener(listener);
		
	}

	@Override
	public void replaceTextRange(int offset, int length, String text) {
		// Text is written as given; no space is turned back into CR_SYMBOL on the way in.
		adapter.replaceTextRange(offset, length, text);
		
	}

	@Override
	public void setText(String text) {
	
		adapter.setText(text);
	}

	@Override
	public void stopForwardingDocumentChanges() {
		// If the wrapped adapter lacks the extension interface, the call is silently dropped.
		if(adapter instanceof IDocumentAdapterExtension)
			((IDocumentAdapterExtension)adapter).stopForwardingDocumentChanges();
		
	}

	@Override
	public void resumeForwardingDocumentChanges() {
		if(adapter instanceof IDocumentAdapterExtension)
		((IDocumentAdapterExtension)adapter).resumeForwardingDocumentChanges();
		
	}

	@Override
	public void documentAboutToBeChanged(DocumentEvent event) {
		
		// Events are passed on only when the wrapped adapter is itself a document listener;
		// otherwise they are ignored.
		if(adapter instanceof IDocumentListener)
		((IDocumentListener)adapter).documentAboutToBeChanged(event);
	
				
	}

	@Override
	public void documentChanged(DocumentEvent event) {
		
		if(adapter instanceof IDocumentListener)
		((IDocumentListener)adapter).documentChanged(event);
	}

	@Override
	public void setDocument(IDocument document) {
		
		adapter.setDocument(document);
		
				
	}
}
