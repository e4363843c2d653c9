/*
 * Describes a set of syntax coloring styles: listing them, finding one by its qualified preference
 * key, setting their defaults in a preference store, and building the store keys for each style's
 * color and font settings.
 */
package com.ibm.systemz.common.jface.preferences;

import org.eclipse.jface.preference.IPreferenceStore;

public interface ISyntaxColoringStyles {

	ZSyntaxColoringStyle[] getSyntaxColoringStyles();

	ZSyntaxColoringStyle getSyntaxColoringStyle(String qualifiedPreferenceKey);

	void initDefaults(IPreferenceStore store);

	String getColorPreferenceKey(ZSyntaxColoringStyle semanticStyle);

	String getBoldPreferenceKey(ZSyntaxColoringStyle semanticStyle);

	String getItalicPreferenceKey(ZSyntaxColoringStyle semanticStyle);

	String getStrikethroughPreferenceKey(ZSyntaxColoringStyle semanticStyle);

	String getUnderlinePreferenceKey(ZSyntaxColoringStyle semanticStyle);

}
