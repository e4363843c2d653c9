/*
 * Applies a capitalization preference (upper, lower or camel) to source text, either by queuing
 * one-character ReplaceEdits against a document or by returning a converted string.
 * capitalizeToken clips a token's span to the formatting region and then hands it to a per-mode
 * helper. Each helper scans the document and adds a child edit only for a character whose case
 * actually changes and, when an encoding cache is given, whose new form it can encode.
 * capitalizeString performs the same conversions on a whole string instead. In both paths camel
 * mode uppercases the first letter after any non-letter and lowercases the rest.
 */
package com.ibm.systemz.common.jface.editor.formatter;

import com.ibm.systemz.common.editor.cache.CharsetEncoding;
import com.ibm.systemz.common.jface.preferences.IPreferenceConstants;

import lpg.runtime.IToken;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;

public abstract class AbstractCapitalizationFormatter {

	public static void capitalizeToken(IToken token, IDocument document,
			IRegion region, MultiTextEdit rootEdit,
			int capitalizationPreference, CharsetEncoding encodingCache)
			throws BadLocationException {
		int startOffset = token.getStartOffset();
		// The end offset is inclusive, so a token from 10 to 14 has length 5.
		int length = (token.getEndOffset() - token.getStartOffset()) + 1;

		// Clip the token to the region being formatted
		if (((startOffset < region.getOffset()) && (region.getOffset() <= token
				.getEndOffset()))) {
			// Drops the part before the region: a token from 10 to 14 with the region starting at
			// 12 becomes start 12, length 5 + (10 - 12) = 3.
			length = length + (startOffset - region.getOffset());
			startOffset = region.getOffset();
		}
		// Drops the part past the region end: with the region at 12 and length 2, the end is 14,
		// so start 12 with length 3 shrinks to length 2.
		if ((startOffset + length) > (region.getOffset() + region.getLength())) {
			length = (region.getOffset() + region.getLength()) - startOffset;
		}

		// A preference value that matches no case adds no edits.
		switch (capitalizationPreference) {
		case IPreferenceConstants.C_CAPITALIZATION_UPPER:
			formatUpperCase(startOffset, length, document, rootEdit,
					encodingCache);
			break;
		case IPreferenceConstants.C_CAPITALIZATION_LOWER:
			formatLowerCase(startOffset, length, document, rootEdit,
					encodingCache);
			break;
		case IPreferenceConstants.C_CAPITALIZATION_CAMEL:
			formatCamelCase(startOffset, length, document, rootEdit,
					encodingCache);
			break;
		}

	}

	/**
	 * This method will do the actual capitalization of the keywords
	 * 
	 * @param capitalizationType
	 *            - Specifies the type of capitalization
	 * @param string
	 *            - The string to be capitalized
	 * @param encodingCache
	 *            - If not null, the result is kept only if it can be encoded
	 * @return corrected string
	 */
	public static String capitalizeString(int capitalizationType,
			String string, CharsetEncoding encodingCache) {
		String retval = string;
		switch (capitalizationType) {
		case IPreferenceConstants.C_CAPITALIZATION_UPPER:
			retval = retval.toUpperCase();
			break;

		case IPreferenceConstants.C_CAPITALIZATION_LOWER:
			retval = retval.toLowerCase();
			break;

		case IPreferenceConstants.C_CAPITALIZATION_CAMEL:
			boolean upperCaseNextCharacter = true;
			// For example "abc1def_GHI" becomes "Abc1Def_Ghi", because digits and other
			// non-letters restart a word.
			StringBuffer retvalBuffer = new StringBuffer(retval.length());
			for (int i = 0; i < string.length(); i++) {
				char c = string.charAt(i);
				if (Character.isLetter(c)) {
					if (upperCaseNextCharacter) {
						retvalBuffer.append(Character.toUpperCase(c));
						upperCaseNextCharacter = false;
					} else
						retvalBuffer.append(Character.toLowerCase(c));
				} else {
					retvalBuffer.append(c);
					upperCaseNextCharacter = true;
				}
			}
			retval = retvalBuffer.toString();
			break;
		}

		// This is an identity test, so for an unknown type retval is still the input object and
		// the encoding check is skipped. A converted result the cache cannot encode is replaced
		// wholesale by the original string.
		if ((retval != string) && (encodingCache != null))
			if (!encodingCache.canEncode(retval))
				retval = string;

		return retval;
	}

	private static void formatUpperCase(int offset, int length,
			IDocument document, MultiTextEdit rootEdit,
			CharsetEncoding encodingCache) throws BadLocationException {
		// Each character is judged on its own, so one unencodable character is left as it is while
		// the others in the span still change.
		for (int i = 0; i < length; i++) {
			char c = document.getChar(offset + i);
			if (Character.isLetter(c) && Character.isLowerCase(c)) {
				c = Character.toUpperCase(c);
				if (encodingCache == null || encodingCache.canEncode(c))
					rootEdit.addChild(new ReplaceEdit(offset + i, 1, c + ""));
			}
		}
	}

	private static void formatLowerCase(int offset, int length,
			IDocument document, MultiTextEdit rootEdit,
			CharsetEncoding encodingCache) throws BadLocationException {
		for (int i = 0; i < length; i++) {
			char c = document.getChar(offset + i);
			if (Character.isLetter(c) && Character.isUpperCase(c)) {
				c = Character.toLowerCase(c);
				if (encodingCache == null || encodingCache.canEncode(c))
					rootEdit.addChild(new ReplaceEdit(offset + i, 1, c + ""));
			}
		}
	}

	private static void formatCamelCase(int offset, int length,
			IDocument document, MultiTextEdit rootEdit,
			CharsetEncoding encodingCache) throws BadLocationException {
		// The flag starts true on every call, so the first letter of a clipped span is uppercased
		// even if clipping cut into a word.
		boolean upperCaseNextCharacter = true;
		for (int i = 0; i < length; i++) {
			char c = document.getChar(offset + i);
			if (Character.isLetter(c)) {
				if (upperCaseNextCharacter) {
					if (Character.isLowerCase(c)) {
						c = Character.toUpperCase(c);
						if (encodingCache == null || encodingCache.canEncode(c))
							rootEdit.addChild(new ReplaceEdit(offset + i, 1, c
									+ ""));
					}
					// The flag is cleared even when the letter was already uppercase or its edit
					// was skipped, so the letters after it are lowercased.
					upperCaseNextCharacter = false;
				} else {
					if (Character.isUpperCase(c)) {
						c = Character.toLowerCase(c);
						if (encodingCache == null || encodingCache.canEncode(c))
							rootEdit.addChild(new ReplaceEdit(offset + i, 1, c
									+ ""));
					}
				}
			} else {
				// Any non-letter, such as '-' or a digit, makes the next letter uppercase.
				upperCaseNextCharacter = true;
			}
		}
	}

}
