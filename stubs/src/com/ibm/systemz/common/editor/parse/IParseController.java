/*
 * Stand-in for com.ibm.systemz.common.editor.parse.IParseController (IBM's z/OS editor base, not available here),
 * written from its callers: ReconcilingStrategy (initialize, parse), TokenScanner (getTokenIterator),
 * AbstractAnnotationAndMarkerManager (getCurrentAst), SurroundWithAction and IEditorSupport (as a type).
 */
package com.ibm.systemz.common.editor.parse;

import java.util.Iterator;

import lpg.runtime.IToken;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IRegion;

/**
 * Lexes and parses the text of a source file for an editor.
 */
public interface IParseController {

	/**
	 * Prepares the controller for a source file.
	 * 
	 * @param filePath the workspace path of the file, or null
	 * @param project the project of the file, or null
	 * @param handler the handler the problems are reported to
	 */
	public void initialize(IPath filePath, IProject project, MessageHandler handler);

	/**
	 * Lexes and parses the text.
	 * 
	 * @param input the text
	 * @param monitor the monitor that can cancel the parse
	 * @return the AST of the last completed parse
	 */
	public Object parse(String input, IProgressMonitor monitor);

	/**
	 * @param region a region of the text
	 * @return the tokens (lpg.runtime.AbstractToken) of the last lex that overlap the region, in text order
	 */
	public Iterator<IToken> getTokenIterator(IRegion region);

	/**
	 * @return the AST of the last completed parse, or null
	 */
	public Object getCurrentAst();
}
