package com.ibm.systemz.common.jface.hexwidget;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

/**
 * Converts editor text to the hex digits of its bytes in the file's encoding and back,
 * applying the character substitutions of the editor.
 */
public class TextToHexConversionUtility {

	public static final String copyright = "Licensed Materials - Property of Example Vendor " +  //$NON-NLS-1$
		"5724T07 (C) Copyright Example Vendor 2010, 2023 " + //$NON-NLS-1$
		"All Rights Reserved. US Government Users " + //$NON-NLS-1$
		"Restricted Rights - Use, duplication or " + //$NON-NLS-1$
		"disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$
		"Contract with Example Vendor."; //$NON-NLS-1$

	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	private final Charset charset;
	private final List<CharacterSubstitution> substitutions;

	/**
	 * @param encoding The file's encoding; the default charset if null or not supported
	 * @param substitutions The editor's character substitutions, or null
	 */
	public TextToHexConversionUtility(String encoding, List<CharacterSubstitution> substitutions) {
		Charset cs;
		try {
			cs = Charset.forName(encoding);
		} catch (IllegalArgumentException e) { // null, illegal or unsupported name
			cs = Charset.defaultCharset();
		}
		charset = cs;
		this.substitutions = (substitutions == null) ? Collections.emptyList() : substitutions;
	}

	/**
	 * @return true if every character of the encoding is a single byte
	 */
	public boolean isSingleByteCharacterSet() {
		return charset.newEncoder().maxBytesPerChar() == 1.0f;
	}

	/**
	 * Returns the hex digits (two per byte, upper case) of the text's bytes in the encoding.
	 * Substitutes are converted back to their characters first.
	 */
	public String getHexFromText(String text) {
		for (CharacterSubstitution substitution : substitutions) {
			text = text.replace(substitution.getSubstitute(), substitution.getCharacter());
		}
		return HEX.formatHex(text.getBytes(charset));
	}

	/**
	 * Returns the text of the hex digits, each group of <code>digitsPerCharacter</code> digits decoded
	 * in the encoding as one character and replaced by its substitute if it has one.
	 * @param hexDigits The hex digits
	 * @param digitsPerCharacter The number of hex digits (twice the bytes) of one character
	 * @return The text, or null if a group is not exactly one character of the encoding
	 */
	public String getTextFromHex(String hexDigits, int digitsPerCharacter) {
		CharsetDecoder decoder = charset.newDecoder();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i + digitsPerCharacter <= hexDigits.length(); i += digitsPerCharacter) {
			String decoded;
			try {
				decoded = decoder.decode(ByteBuffer.wrap(HEX.parseHex(hexDigits, i, i + digitsPerCharacter))).toString();
			} catch (CharacterCodingException e) {
				return null;
			}
			if (decoded.length() != 1) {
				return null;
			}
			char c = decoded.charAt(0);
			for (CharacterSubstitution substitution : substitutions) {
				if (substitution.getCharacter() == c) {
					c = substitution.getSubstitute();
					break;
				}
			}
			text.append(c);
		}
		return text.toString();
	}
}
