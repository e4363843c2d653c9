/*
 * Stand-in for org.eclipse.rse.core.subsystems.ISubSystemConfiguration (Remote System Explorer, not available
 * here), written from its caller: CommonSourceEditor.doSave.
 */
package org.eclipse.rse.core.subsystems;

/**
 * The configuration (kind) of a subsystem.
 */
public interface ISubSystemConfiguration {

	/**
	 * @return the configuration id, e.g. "ibm.mvs.files"
	 */
	public String getId();
}
