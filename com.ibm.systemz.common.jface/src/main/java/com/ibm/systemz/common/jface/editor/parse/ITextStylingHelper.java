package com.ibm.systemz.common.jface.editor.parse;

import com.ibm.systemz.common.editor.parse.IParseController;

import org.eclipse.ui.services.IDisposable;

/**
 * ITextStylingHelper defines an interface for a disposable component that
 * provides processing of the Lex stream.
 */
public interface ITextStylingHelper extends IDisposable {

	/**
	 * Signals that the parse stream has been changed and is about to be
	 * processed again.
	 * 
	 * @param controller
	 *            the parse controller that holds the parser's settings
	 */
	void reload(IParseController controller);
}
