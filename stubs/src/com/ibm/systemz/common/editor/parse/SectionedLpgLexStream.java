/*
 * Stand-in for com.ibm.systemz.common.editor.parse.SectionedLpgLexStream (IBM's z/OS editor base, not available
 * here), written from its caller AbstractSourceViewerHover (cloneCharsetEncodingCache of a stream's lex stream).
 */
package com.ibm.systemz.common.editor.parse;

import com.ibm.systemz.common.editor.cache.CharsetEncoding;

import lpg.runtime.LpgLexStream;

/**
 * The characters of one section (a source file or an included file), with the code page they are kept in.
 * A character is its own kind.
 */
public class SectionedLpgLexStream extends LpgLexStream {

	private final String codepage;

	private final char[] charactersToIgnore;

	/**
	 * @param input the characters
	 * @param fileName the workspace path of the file, or null
	 * @param codepage the source code page, or null
	 * @param charactersToIgnore characters that take no bytes in the code page, or null
	 */
	public SectionedLpgLexStream(char[] input, String fileName, String codepage, char[] charactersToIgnore) {
		super(input, fileName);
		this.codepage = codepage;
		this.charactersToIgnore = charactersToIgnore;
	}

	/**
	 * @return a new encoding cache of the source code page, or null without a code page
	 */
	public CharsetEncoding cloneCharsetEncodingCache() {
		return codepage == null ? null : new CharsetEncoding(codepage, charactersToIgnore);
	}

	@Override
	public int getKind(int i) {
		return getIntValue(i);
	}

	@Override
	public String[] orderedExportedSymbols() {
		return new String[0];
	}
}
