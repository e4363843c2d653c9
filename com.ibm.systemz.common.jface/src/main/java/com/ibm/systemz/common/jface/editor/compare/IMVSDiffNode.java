package com.ibm.systemz.common.jface.editor.compare;

import org.eclipse.compare.CompareConfiguration;

/**
 * Diff nodes that can hand back their input's compare configuration.
 */
public interface IMVSDiffNode {

	/**
	 * 
	 * @return The CompareConfiguration from the input
	 */
	public CompareConfiguration getCompareConfiguration();

}
