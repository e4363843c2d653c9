package com.ibm.systemz.common.jface.hexwidget;

/**
 * A character of the file's encoding and the substitute the editor shows in its place.
 */
public class CharacterSubstitution {

	public static final String copyright = "Licensed Materials - Property of Example Vendor " +  //$NON-NLS-1$
		"5724T07 (C) Copyright Example Vendor 2010, 2023 " + //$NON-NLS-1$
		"All Rights Reserved. US Government Users " + //$NON-NLS-1$
		"Restricted Rights - Use, duplication or " + //$NON-NLS-1$
		"disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$
		"Contract with Example Vendor."; //$NON-NLS-1$

	private final char character;
	private final char substitute;

	/**
	 * @param character The character as the encoding decodes it
	 * @param substitute The character shown in the editor instead
	 */
	public CharacterSubstitution(char character, char substitute) {
		this.character = character;
		this.substitute = substitute;
	}

	/**
	 * @return The character as the encoding decodes it
	 */
	public char getCharacter() {
		return character;
	}

	/**
	 * @return The character shown in the editor instead
	 */
	public char getSubstitute() {
		return substitute;
	}
}
