package com.ibm.systemz.common.jface.editor.extension;

import org.eclipse.jface.action.IAction;

/**
 * Stub extensions for activating actions for the JCL editor
 *
 */
public interface IJclEditorSupport  {
		
	/**
	 * Retrieve the JCL 'Submit' actions
	 * 
	 * @return an array of IAction objects one for each system name
	 */
	public IAction[] getJclSubmitActions();
	/**
	 * Return the unique system name for this stub extension
	 * @return String
	 */
	public String getSystemName();
	
	

}
