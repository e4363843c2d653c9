package com.ibm.systemz.common.jface.editor.extension;

import org.eclipse.jface.action.IAction;

/**
 * Extension to interface 'IEditorSupport' Avoids issues in class
 * specification for anonymous classes
 */
public interface IEditorSupportExtension {
	
	/**
	 * These values are accepted as the int language argument of getOpenCopybookActions and
	 * getOpenFileActions. Callers should pass these constants, not literals, so both sides stay in
	 * step.
	 */
	public final int LANGUAGE_COBOL = 0;
	public final int LANGUAGE_PLI = 1;
	public final int LANGUAGE_JCL = 2;
	
	/**
	 * Retrieve the copybook open actions
	 * 
	 * @param name
	 *            copybook name
	 * @param fileExtension
	 *            file extension
	 * @param language
	 *            one of the values specified under Fields
	 * 
	 * @return an array of IAction objects one for each system name
	 */
	public IAction[] getOpenCopybookActions(String name, String fileExtension, int language);

	/**
	 * Retrieve the open file actions
	 * 
	 * @param name
	 *            file name
	 * @param language
	 *            one of the values specified under Fields
	 * 
	 * @return an array of IAction objects one for each system name
	 */
	public IAction[] getOpenFileActions(String name, int language);

    /**
     * For Unix files only
     */
    default public IAction[] getOpenUNIXFileActions(String pathName) {
        // The default returns an empty array rather than null, so callers can iterate over the
        // result without a null check.
        return new IAction[0]; 
    }

    /**
     * Return the unique system name for this stub extension
     * @return String
     */
    default public String getSystemName() {
        // The default is null, so callers must handle an extension that reports no system name.
        return null; 
    }

    /**
     * Provide a char array containing the characters to ignore when converting to an encoding that has multibyte characters
     * Due to invalid double byte characters
     */
    public char[] charactersToIgnoreWhenCountingBytes();

}
