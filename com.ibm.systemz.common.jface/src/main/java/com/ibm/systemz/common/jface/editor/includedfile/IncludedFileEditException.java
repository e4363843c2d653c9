/*
 * Checked exception that carries only a message string.
 */
package com.ibm.systemz.common.jface.editor.includedfile;

public class IncludedFileEditException extends Exception {

	private static final long serialVersionUID = 1L;

	public IncludedFileEditException(String message) {
		super (message);
	}
}
