/*
 * Stand-in for com.ibm.systemz.common.editor.parse.ICopyIncludeAvailAdapter (IBM's z/OS editor base, not
 * available here), written from its implementer Reconciler.copyIncludeDownloadAvailable.
 */
package com.ibm.systemz.common.editor.parse;

/**
 * Told when a copy/include file that could not be found can now be had.
 */
public interface ICopyIncludeAvailAdapter {

	/**
	 * @param resourceName the name in the copy/include statements
	 * @return the number of statements queued to be lexed again
	 */
	public int copyIncludeDownloadAvailable(String resourceName);
}
