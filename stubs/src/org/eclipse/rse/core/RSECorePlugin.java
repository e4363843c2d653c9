/*
 * Stand-in for org.eclipse.rse.core.RSECorePlugin (Remote System Explorer, not available here), written from its
 * caller: CommonSourceEditor.doSave. Remote systems are not rebuilt here: the registry has no subsystems.
 */
package org.eclipse.rse.core;

import org.eclipse.rse.core.model.ISystemRegistry;
import org.eclipse.rse.core.subsystems.ISubSystem;

/**
 * Gives the system registry.
 */
public class RSECorePlugin {

	private static final ISystemRegistry registry = new ISystemRegistry() {

		public ISubSystem getSubSystem(String id) {
			return null;
		}
	};

	/**
	 * @return the registry of remote connections
	 */
	public static ISystemRegistry getTheSystemRegistry() {
		return registry;
	}
}
