package com.ibm.systemz.common.jface.preferences;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.RGB;

public abstract class AbstractZSyntaxColoringStyles implements ISyntaxColoringStyles {

	@Override
	public ZSyntaxColoringStyle getSyntaxColoringStyle(String qualifiedPreferenceKey) {
		// Linear scan; the first style whose qualified key matches wins, and null is returned when
		// none does.
		for(ZSyntaxColoringStyle semanticStyle : getSyntaxColoringStyles()) {
			if (semanticStyle.getQualifiedPreferenceKey().equals(qualifiedPreferenceKey))
				return semanticStyle;
		}
		return null;
	}

	@Override
	public void initDefaults(IPreferenceStore store) {
		for(ZSyntaxColoringStyle semanticStyle : getSyntaxColoringStyles()) {
			// Colors go through the helper so listeners hear of a changed default; the boolean
			// defaults are set without an event.
			setDefaultAndFireEvent(store, getColorPreferenceKey(semanticStyle), semanticStyle.getDefaultTextColor());
			store.setDefault(getBoldPreferenceKey(semanticStyle), semanticStyle.isBoldByDefault());
			store.setDefault(getItalicPreferenceKey(semanticStyle), semanticStyle.isItalicByDefault());
			store.setDefault(getStrikethroughPreferenceKey(semanticStyle), semanticStyle.isStrikethroughByDefault());
			store.setDefault(getUnderlinePreferenceKey(semanticStyle), semanticStyle.isUnderlineByDefault());
		}
	}	
	
	/**
	 * Sets the default value for a <code>RGB</code> type preference. If the
	 * preference currently holds its default value and that default changes,
	 * a property change event is fired.
	 * 
	 * @param store The preference store to update
	 * @param key The name of the preference to set
	 * @param newValue The value to be stored into the preference store as the
	 *            default value
	 */
	private void setDefaultAndFireEvent(IPreferenceStore store, String key, RGB newValue) {
		RGB oldValue= null;		
		// Only when the store is still on its default does a changed default alter the effective
		// value, so only then is the old default kept for an event.
		if(store.isDefault(key)) {
			oldValue= PreferenceConverter.getDefaultColor(store, key);
		}
		PreferenceConverter.setDefault(store, key, newValue);
		// PreferenceConverter does not fire events when the default color is set,
		// so fire a PropertyChangeEvent manually in that case
		if(oldValue != null && !oldValue.equals(newValue)) {
			store.firePropertyChangeEvent(key, oldValue, newValue);
		}
	}

	@Override
	public String getColorPreferenceKey(ZSyntaxColoringStyle semanticStyle) {
		// Keys use the unqualified preference key, e.g. "comment" gives
		// "syntaxColoring.comment.rgb"; the other style keys differ only in suffix.
		return "syntaxColoring." + semanticStyle.getPreferenceKey() + ".rgb";
	}

	@Override
	public String getBoldPreferenceKey(ZSyntaxColoringStyle semanticStyle) {
		return "syntaxColoring." + semanticStyle.getPreferenceKey() + ".bold";
	}

	@Override
	public String getItalicPreferenceKey(ZSyntaxColoringStyle semanticStyle) {
		return "syntaxColoring." + semanticStyle.getPreferenceKey() + ".italic";
	}

	@Override
	public String getStrikethroughPreferenceKey(ZSyntaxColoringStyle semanticStyle) {
		return "syntaxColoring." + semanticStyle.getPreferenceKey() + ".strikethrough";
	}

	@Override
	public String getUnderlinePreferenceKey(ZSyntaxColoringStyle semanticStyle) {
		return "syntaxColoring." + semanticStyle.getPreferenceKey() + ".underline";
	}
}
