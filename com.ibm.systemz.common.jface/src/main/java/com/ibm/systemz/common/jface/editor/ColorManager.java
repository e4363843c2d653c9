package com.ibm.systemz.common.jface.editor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * Hands out one SWT color per RGB value, shared by all its users, and
 * disposes them all together.
 */
public class ColorManager implements ISharedTextColors {

	public static final String copyright =
		"Licensed Materials - Property of IBM 5724T07 " + //$NON-NLS-1$
		"(C) Copyright IBM Corp. 2010, 2023 " + //$NON-NLS-1$
		"All Rights Reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$
		"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$
		"Contract with IBM Corp."; //$NON-NLS-1$

	private Map<RGB, Color> colors = new HashMap<RGB, Color>();

	/**
	 * Returns the color for the given RGB, creating it on first use.
	 * 
	 * @return the shared color, or <code>null</code> for a <code>null</code> RGB
	 */
	public Color getColor(RGB rgb) {
		if (rgb == null) {
			return null;
		}
		Color color = colors.get(rgb);
		if (color == null) {
			color = new Color(rgb);
			colors.put(rgb, color);
		}
		return color;
	}

	/**
	 * Disposes all colors handed out by this manager.
	 */
	public void dispose() {
		for (Color color : colors.values()) {
			color.dispose();
		}
		colors.clear();
	}
}
