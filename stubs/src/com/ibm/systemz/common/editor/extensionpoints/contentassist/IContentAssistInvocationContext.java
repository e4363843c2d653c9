/*
 * Stand-in for com.ibm.systemz.common.editor.extensionpoints.contentassist.IContentAssistInvocationContext
 * (IBM's common editor, not available here), written from its caller: AbstractContentAssistProcessor creates one
 * per request and hands it to the content assist contributors.
 */
package com.ibm.systemz.common.editor.extensionpoints.contentassist;

import org.eclipse.jface.text.ITextViewer;

/**
 * Where content assist was invoked, as the contributors of proposals see it.
 */
public interface IContentAssistInvocationContext {

	/**
	 * @return the document offset content assist was invoked at
	 */
	public int getInvocationOffset();

	/**
	 * @return the viewer content assist was invoked in
	 */
	public ITextViewer getViewer();
}
