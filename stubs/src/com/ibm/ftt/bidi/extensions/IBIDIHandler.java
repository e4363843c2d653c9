/*
 * Stand-in for com.ibm.ftt.bidi.extensions.IBIDIHandler (IBM's bidirectional text support, not available here),
 * written from its callers: SeqnumRenumberAction, SeqnumUnnumberAction, ReconcilingStrategy.parseAll.
 */
package com.ibm.ftt.bidi.extensions;

import org.eclipse.core.resources.IResource;

/**
 * The bidirectional (Arabic, Hebrew) text settings.
 */
public interface IBIDIHandler {

	/**
	 * @return true if bidirectional text support is on
	 */
	public boolean isBidiEnabled();

	/**
	 * @param resource the resource, or null for the workspace setting
	 * @return true if the text is kept in smart logical order
	 */
	public boolean isSmartLogical(IResource resource);
}
