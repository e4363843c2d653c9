/*
 * Stand-in for org.eclipse.rse.core.model.ISystemRegistry (Remote System Explorer, not available here), written
 * from its caller: CommonSourceEditor.doSave.
 */
package org.eclipse.rse.core.model;

import org.eclipse.rse.core.subsystems.ISubSystem;

/**
 * The registry of remote connections and their subsystems.
 */
public interface ISystemRegistry {

	/**
	 * @param id the subsystem's absolute name
	 * @return the subsystem, or null if there is none of that name
	 */
	public ISubSystem getSubSystem(String id);
}
