/*
 * Stand-in for com.ibm.systemz.common.editor.parse.BaseParseController (IBM's z/OS editor base, not available
 * here), written from its callers: AbstractAnnotationAndMarkerManager (getLexer), SourceViewerUtil,
 * SurroundWithAction and IEditorSupport (as a type).
 */
package com.ibm.systemz.common.editor.parse;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Base of a parse controller: holds what {@link #initialize} was given and the AST of the last parse.
 * 
 * @param <A> the type of the AST a parse gives
 */
public abstract class BaseParseController<A> implements IParseController {

	/** The workspace path of the source file, or null. */
	protected IPath filePath;

	/** The project of the source file, or null. */
	protected IProject project;

	/** The handler the problems are reported to. */
	protected MessageHandler messageHandler;

	/** The AST of the last completed parse. */
	protected A currentAst;

	public void initialize(IPath filePath, IProject project, MessageHandler handler) {
		this.filePath = filePath;
		this.project = project;
		this.messageHandler = handler;
	}

	public A getCurrentAst() {
		return currentAst;
	}

	/**
	 * @return the lexer, or null before {@link #initialize}
	 */
	public abstract Object getLexer();
}
