/*
 * Stand-in for com.ibm.systemz.common.editor.parse.LexerEventListener (IBM's z/OS editor base, not available
 * here), written from its implementer ReconcilingStrategy.event.
 */
package com.ibm.systemz.common.editor.parse;

/**
 * Told of the stages of a lex.
 */
public interface LexerEventListener {

	/**
	 * @param eventType "LEXING_STAGE1_COMPLETE" (the file's own text is lexed) or "LEXING_COMPLETE" (its
	 *            copy/include sections too)
	 * @param eventInfo the lexed {@link SectionedPrsStream}
	 */
	public void event(String eventType, Object eventInfo);
}
