package com.ibm.systemz.common.jface.editor;

import org.eclipse.jface.text.TextPresentation;

/**
 * A text viewer that can hand a presentation it does not apply itself (e.g. one
 * computed for a single line whose SOSI marks are painted) to its registered
 * text presentation listeners.
 */
public interface ITextPresentationListenerApplier {

	/**
	 * Applies the given presentation to all registered text presentation listeners.
	 */
	public void applyTextPresentationListeners(TextPresentation presentation);
}
