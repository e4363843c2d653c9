package com.ibm.systemz.common.jface.preferences;

public interface IZSyntaxColoringPreferencePage
{
	/**
	 * Return the ZSyntaxColoringStyle array associated with this preference
	 * page.
	 */
	public default ZSyntaxColoringStyle[] getSyntaxColoringStyles()
	{
		// Default means no styles; callers must allow a null array.
		return null;
	}
}
