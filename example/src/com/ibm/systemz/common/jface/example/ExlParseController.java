package com.ibm.systemz.common.jface.example;

import com.ibm.systemz.common.editor.parse.SectionedParseController;
import com.ibm.systemz.common.editor.parse.SectionedPrsStream;

import java.util.ArrayList;
import java.util.List;

import lpg.runtime.IToken;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Lexes and parses EXL: columns 1-6 and 73-80 hold sequence numbers, a '*' in column 7 makes the line a
 * comment, columns 8-72 hold the code. <code>COPY name.</code> includes a copybook; the rest is a sequence
 * of statements, each ended by a period, grouped in divisions and paragraphs.
 */
public class ExlParseController extends SectionedParseController<ExlNode> implements ExlKinds {

	@Override
	protected void lex(SectionedPrsStream<ExlNode> stream, IProgressMonitor monitor) {
		char[] chars = stream.getInputChars();
		int lineStart = 0;
		while (lineStart < chars.length && !monitor.isCanceled()) {
			int lineEnd = lineStart;
			while (lineEnd < chars.length && chars[lineEnd] != '\n' && chars[lineEnd] != '\r') {
				lineEnd++;
			}
			lexLine(stream, chars, lineStart, lineEnd);
			lineStart = lineEnd + (lineEnd + 1 < chars.length && chars[lineEnd] == '\r' && chars[lineEnd + 1] == '\n' ? 2 : 1);
		}
		stream.makeToken(chars.length, chars.length - 1, EOF);
	}

	/**
	 * Makes the tokens and adjuncts of the line from start to end (exclusive), in text order.
	 */
	private void lexLine(SectionedPrsStream<ExlNode> stream, char[] chars, int start, int end) {
		int codeEnd = Math.min(end, start + getMarginR() - 1);
		makeSequenceNumber(stream, chars, start, Math.min(end, start + 6));
		if (codeEnd > start + 6 && chars[start + 6] == '*') {
			stream.makeAdjunct(start + 6, codeEnd - 1, COMMENT);
		} else {
			for (int i = start + 7; i < codeEnd;) {
				i = lexToken(stream, chars, i, codeEnd);
			}
		}
		makeSequenceNumber(stream, chars, codeEnd, end);
	}

	private void makeSequenceNumber(SectionedPrsStream<ExlNode> stream, char[] chars, int start, int end) {
		for (int i = start; i < end; i++) {
			if (!Character.isWhitespace(chars[i])) {
				stream.makeAdjunct(start, end - 1, SEQUENCE_NUMBER);
				return;
			}
		}
	}

	/**
	 * Makes the token starting at i, if any, and returns the offset after it.
	 */
	private int lexToken(SectionedPrsStream<ExlNode> stream, char[] chars, int i, int end) {
		int start = i;
		char c = chars[i];
		if (Character.isLetter(c)) {
			i = skipName(chars, i, end);
			String word = new String(chars, start, i - start).toUpperCase();
			if (word.equals("COPY")) { //$NON-NLS-1$
				int nameStart = skipBlanks(chars, i, end);
				int nameEnd = skipName(chars, nameStart, end);
				int period = skipBlanks(chars, nameEnd, end);
				if (nameEnd > nameStart && period < end && chars[period] == '.') {
					stream.makeCopyInclude(start, period, COPY, new String(chars, nameStart, nameEnd - nameStart));
					return period + 1;
				}
			}
			stream.makeToken(start, i - 1, VERBS.contains(word) || DIVISIONS.contains(word) || KEYWORDS.contains(word) ? KEYWORD : IDENTIFIER);
		} else if (Character.isDigit(c)) {
			while (i < end && (Character.isDigit(chars[i]) || chars[i] == '.' && i + 1 < end && Character.isDigit(chars[i + 1]))) {
				i++;
			}
			stream.makeToken(start, i - 1, NUMBER);
		} else if (c == '"' || c == '\'') {
			do {
				i++;
			} while (i < end && chars[i] != c);
			if (i == end) {
				stream.getILexStream().reportLexicalError(UNCLOSED_LITERAL_CODE, start, end - 1, start, end - 1,
						new String[] { "The literal is not closed on its line" }); //$NON-NLS-1$
			} else {
				i++;
			}
			stream.makeToken(start, i - 1, LITERAL);
		} else if (!Character.isWhitespace(c)) {
			stream.makeToken(start, start, c == '.' ? PERIOD : OTHER);
			i++;
		} else {
			i++;
		}
		return i;
	}

	private static int skipName(char[] chars, int i, int end) {
		while (i < end && (Character.isLetterOrDigit(chars[i]) || chars[i] == '-')) {
			i++;
		}
		return i;
	}

	private static int skipBlanks(char[] chars, int i, int end) {
		while (i < end && Character.isWhitespace(chars[i])) {
			i++;
		}
		return i;
	}

	/**
	 * Parses the statements of the source file into its AST; those of its copybooks are parsed for their
	 * problems only.
	 */
	@Override
	protected ExlNode parseTokens(SectionedPrsStream<ExlNode> stream, IProgressMonitor monitor) {
		ExlNode program = new ExlNode(ExlNode.PROGRAM, stream.getFileName(), null, null);
		List<IToken> statement = new ArrayList<IToken>();
		for (int i = 1; i < stream.getSize() && !monitor.isCanceled(); i++) {
			IToken token = stream.getIToken(i);
			String word = token.toString().toUpperCase();
			boolean startsStatement = token.getKind() == KEYWORD && (VERBS.contains(word) || DIVISIONS.contains(word));
			if (!statement.isEmpty() && (startsStatement || token.getKind() == EOF)) {
				report(stream, MISSING_PERIOD_CODE, statement.subList(statement.size() - 1, statement.size()), "The statement is not ended by a period"); //$NON-NLS-1$
				addStatement(stream, program, statement);
			}
			if (token.getKind() != EOF) {
				statement.add(token);
			}
			if (token.getKind() == PERIOD) {
				addStatement(stream, program, statement);
			}
		}
		for (SectionedPrsStream<ExlNode> section : stream.getSections().values()) {
			parseTokens(section, monitor);
		}
		return program;
	}

	/**
	 * Adds a division header, a paragraph header (a name and a period) or a statement to the program, and
	 * clears the tokens.
	 */
	private void addStatement(SectionedPrsStream<ExlNode> stream, ExlNode program, List<IToken> tokens) {
		IToken first = tokens.get(0);
		IToken last = tokens.get(tokens.size() - 1);
		String word = first.toString().toUpperCase();
		if (DIVISIONS.contains(word) && tokens.size() > 1 && tokens.get(1).toString().equalsIgnoreCase("DIVISION")) { //$NON-NLS-1$
			program.add(new ExlNode(ExlNode.DIVISION, word + " DIVISION", first, last)); //$NON-NLS-1$
		} else if (first.getKind() == IDENTIFIER && tokens.size() == 2 && last.getKind() == PERIOD) {
			program.add(new ExlNode(ExlNode.PARAGRAPH, first.toString(), first, last));
		} else {
			if (first.getKind() != NUMBER && !(first.getKind() == KEYWORD && VERBS.contains(word))) {
				report(stream, UNKNOWN_VERB_CODE, tokens, "Unknown verb: " + first); //$NON-NLS-1$
			}
			program.add(new ExlNode(ExlNode.STATEMENT, word, first, last));
		}
		tokens.clear();
	}

	private static void report(SectionedPrsStream<ExlNode> stream, int code, List<IToken> tokens, String message) {
		int left = tokens.get(0).getTokenIndex();
		stream.reportError(code, left, left, tokens.get(tokens.size() - 1).getTokenIndex(), new String[] { message });
	}
}
