/*
 * Stand-in for com.ibm.systemz.common.editor.cache.CharsetEncoding (IBM's z/OS editor base, not available here),
 * written from its callers: CommonSourceEditor, SequenceNumberAutoEditStrategy, Seqnum*Action, BlockPasteAction,
 * CommonTabsToSpacesConverter, IgnoreColumnsFilter, AbstractCapitalizationFormatter, CommonProjectionViewer,
 * CommonMergeViewer, AbstractSourceViewerHover. Counts the bytes a line takes in the source code page with
 * java.nio.charset.
 */
package com.ibm.systemz.common.editor.cache;

import java.nio.charset.Charset;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

/**
 * Byte and character arithmetic of a source code page (e.g. IBM-037, or IBM-930 with SO/SI shift bytes).
 * Lines are records: byte columns count from the start of a line. Without a known code page every
 * character takes one byte.
 */
public class CharsetEncoding {

	private static final byte SO = 0x0E;

	private static final byte SI = 0x0F;

	private final Charset charset;

	private final String ignoredCharacters;

	private final boolean multipleByte;

	private final boolean sosi;

	/**
	 * @param encoding the code page name (e.g. "IBM-037"), or null
	 */
	public CharsetEncoding(String encoding) {
		this(encoding, null);
	}

	/**
	 * @param encoding the code page name (e.g. "IBM-930"), or null
	 * @param charactersToIgnore characters that take no bytes (e.g. bidi marks), or null
	 */
	public CharsetEncoding(String encoding, char[] charactersToIgnore) {
		Charset cs = null;
		try {
			cs = encoding == null || encoding.length() == 0 ? null : Charset.forName(encoding);
		} catch (IllegalArgumentException e) {
			// unknown code page: one byte per character
		}
		charset = cs;
		ignoredCharacters = charactersToIgnore == null ? "" : new String(charactersToIgnore); //$NON-NLS-1$
		multipleByte = cs != null && cs.newEncoder().maxBytesPerChar() > 1;
		byte[] dbcs = multipleByte && cs.newEncoder().canEncode('\u3000') ? "\u3000".getBytes(cs) : new byte[0]; //$NON-NLS-1$
		sosi = dbcs.length > 2 && dbcs[0] == SO && dbcs[dbcs.length - 1] == SI;
	}

	/**
	 * @return whether some characters of the code page take more than one byte
	 */
	public boolean containsMultipleByteCharacters() {
		return multipleByte;
	}

	/**
	 * @return whether a run of double-byte characters is wrapped in shift-out/shift-in bytes (0x0E/0x0F)
	 */
	public boolean isSosiEncoding() {
		return sosi;
	}

	/**
	 * @param text the text
	 * @return the number of bytes the text takes in the code page
	 */
	public int getByteLength(String text) {
		StringBuilder kept = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			if (ignoredCharacters.indexOf(text.charAt(i)) < 0) {
				kept.append(text.charAt(i));
			}
		}
		return charset == null ? kept.length() : kept.toString().getBytes(charset).length;
	}

	/**
	 * @param document the document
	 * @param line the line number
	 * @return the number of bytes the line (without its delimiter) takes, 0 for a line that does not exist
	 */
	public int getByteLength(IDocument document, int line) {
		try {
			IRegion region = document.getLineInformation(line);
			return getByteLength(document.get(region.getOffset(), region.getLength()));
		} catch (BadLocationException e) {
			return 0;
		}
	}

	/**
	 * @param line the characters of a line
	 * @param byteOffset a byte offset from the start of the line
	 * @return the offset of the first character whose own bytes (after a shift byte) start at or after the byte
	 *         offset, the line length at its end, or -1 when the line is shorter than the byte offset
	 */
	public int convertByteOffsetToCharOffset(char[] line, int byteOffset) {
		String text = new String(line);
		for (int i = 0; i <= line.length; i++) {
			int start = getByteLength(text.substring(0, i));
			if (i < line.length && isShifted(line[i])) {
				// the prefix's bytes end with SI: a run goes on without it, a new run starts after SO
				start += i > 0 && isShifted(line[i - 1]) ? -1 : 1;
			}
			if (start >= byteOffset) {
				return i;
			}
		}
		return -1;
	}

	private boolean isShifted(char c) {
		return sosi && getByteLength(String.valueOf(c)) > 2;
	}

	/**
	 * @param document the document
	 * @param line the line number
	 * @param byteOffset a byte offset from the start of the line
	 * @return the character offset from the start of the line, or -1 (see
	 *         {@link #convertByteOffsetToCharOffset(char[], int)})
	 */
	public int convertByteOffsetToCharOffset(IDocument document, int line, int byteOffset) {
		try {
			IRegion region = document.getLineInformation(line);
			return convertByteOffsetToCharOffset(document.get(region.getOffset(), region.getLength()).toCharArray(), byteOffset);
		} catch (BadLocationException e) {
			return -1;
		}
	}

	/**
	 * @param text the text
	 * @return whether the code page has every character of the text
	 */
	public boolean canEncode(String text) {
		return charset == null || charset.newEncoder().canEncode(text);
	}

	/**
	 * @param c the character
	 * @return whether the code page has the character
	 */
	public boolean canEncode(char c) {
		return charset == null || charset.newEncoder().canEncode(c);
	}
}
