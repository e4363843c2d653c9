/*
 * Stand-in for org.eclipse.rse.core.subsystems.ISubSystem (Remote System Explorer, not available here), written
 * from its caller: CommonSourceEditor.doSave.
 */
package org.eclipse.rse.core.subsystems;

/**
 * A connection's service to a remote system, e.g. its z/OS data sets.
 */
public interface ISubSystem {

	/**
	 * @return the subsystem's configuration
	 */
	public ISubSystemConfiguration getSubSystemConfiguration();

	/**
	 * @return true if the subsystem is connected
	 */
	public boolean isConnected();

	/**
	 * @return true if the connection failed
	 */
	public boolean isConnectionError();
}
