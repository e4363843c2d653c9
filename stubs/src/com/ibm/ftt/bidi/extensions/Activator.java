/*
 * Stand-in for com.ibm.ftt.bidi.extensions.Activator (IBM's bidirectional text support, not available here),
 * written from its callers: SeqnumRenumberAction, SeqnumUnnumberAction, ReconcilingStrategy.parseAll.
 * Bidirectional support is not installed here, so it is off.
 */
package com.ibm.ftt.bidi.extensions;

import org.eclipse.core.resources.IResource;

/**
 * Gives the bidirectional text handler.
 */
public class Activator {

	private static final IBIDIHandler handler = new IBIDIHandler() {

		public boolean isBidiEnabled() {
			return false;
		}

		public boolean isSmartLogical(IResource resource) {
			return false;
		}
	};

	/**
	 * @return the bidirectional text handler
	 */
	public static IBIDIHandler getBIDIHandler() {
		return handler;
	}
}
