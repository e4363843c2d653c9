/*
 * Stand-in for com.ibm.ftt.common.language.manager.outline.IOutlineParser (IBM's language manager, not available
 * here), written from its caller: AbstractQuickOutlineAction.
 */
package com.ibm.ftt.common.language.manager.outline;

import org.eclipse.core.resources.IFile;

/**
 * Builds a language's outline of a source.
 */
public interface IOutlineParser {

	/**
	 * @param file the file the source belongs to, or null
	 * @param contents the source text
	 * @return the top elements of the outline, or null
	 */
	public MarkElement[] parse(IFile file, String contents);
}
