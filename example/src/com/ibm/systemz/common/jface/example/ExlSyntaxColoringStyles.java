package com.ibm.systemz.common.jface.example;

import com.ibm.systemz.common.jface.preferences.AbstractZSyntaxColoringStyles;
import com.ibm.systemz.common.jface.preferences.ZSyntaxColoringStyle;

import org.eclipse.swt.graphics.RGB;

/**
 * The EXL syntax colouring styles, in the order of {@link ExlTokenScanner#STYLES}, with their defaults.
 */
public class ExlSyntaxColoringStyles extends AbstractZSyntaxColoringStyles {

	/** The styles of the EXL editor. */
	public static final ExlSyntaxColoringStyles INSTANCE = new ExlSyntaxColoringStyles();

	private final ZSyntaxColoringStyle[] styles = { style("keyword", new RGB(127, 0, 85), true, false), //$NON-NLS-1$
			style("literal", new RGB(42, 0, 255), false, false), //$NON-NLS-1$
			style("number", new RGB(128, 64, 0), false, false), //$NON-NLS-1$
			style("comment", new RGB(63, 127, 95), false, true) }; //$NON-NLS-1$

	private static ZSyntaxColoringStyle style(String key, RGB color, boolean bold, boolean italic) {
		ZSyntaxColoringStyle style = new ZSyntaxColoringStyle(key, ExlEditorSupport.BUNDLE.getString("STYLE." + key), //$NON-NLS-1$
				ExlPreferenceInitializer.PLUGIN_ID);
		style.setDefaultDefaultTextColor(color);
		style.setDefaultBold(bold);
		style.setDefaultItalic(italic);
		return style;
	}

	@Override
	public ZSyntaxColoringStyle[] getSyntaxColoringStyles() {
		return styles;
	}
}
