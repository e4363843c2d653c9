package com.ibm.systemz.common.jface.example;

import java.util.Set;

/**
 * The token kinds, adjunct kinds, error codes and reserved words of the EXL language.
 */
public interface ExlKinds {

	/** Kind of token 0, which stands before the first token. */
	int NONE = 0;
	/** Kind of the token that ends a stream. */
	int EOF = 1;
	/** Kind of a name. */
	int IDENTIFIER = 2;
	/** Kind of a reserved word. */
	int KEYWORD = 3;
	/** Kind of a string literal. */
	int LITERAL = 4;
	/** Kind of a number. */
	int NUMBER = 5;
	/** Kind of the period that ends a statement. */
	int PERIOD = 6;
	/** Kind of any other character of the code area. */
	int OTHER = 7;
	/** Kind of a comment line (adjunct). */
	int COMMENT = 8;
	/** Kind of a sequence number in columns 1-6 or 73-80 (adjunct). */
	int SEQUENCE_NUMBER = 9;
	/** Kind of a <code>COPY name.</code> statement (adjunct). */
	int COPY = 10;

	/** Error code of a statement not ended by a period. */
	int MISSING_PERIOD_CODE = 1;
	/** Error code of a statement that starts with no verb. */
	int UNKNOWN_VERB_CODE = 2;
	/** Error code of a literal not closed on its line. */
	int UNCLOSED_LITERAL_CODE = 3;

	/** The words that start a division header. */
	Set<String> DIVISIONS = Set.of("IDENTIFICATION", "ENVIRONMENT", "DATA", "PROCEDURE"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/** The words that start a statement. */
	Set<String> VERBS = Set.of("PROGRAM-ID", "MOVE", "DISPLAY", "PERFORM", "STOP", "COPY", "END"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

	/** The other reserved words. */
	Set<String> KEYWORDS = Set.of("DIVISION", "TO", "UNTIL", "TIMES", "RUN", "PIC", "VALUE"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
}
