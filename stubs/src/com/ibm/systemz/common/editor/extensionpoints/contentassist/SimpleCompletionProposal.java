/*
 * Stand-in for com.ibm.systemz.common.editor.extensionpoints.contentassist.SimpleCompletionProposal
 * (IBM's common editor, not available here), written from its caller: AbstractContentAssistProcessor
 * computeCompletionProposals.
 */
package com.ibm.systemz.common.editor.extensionpoints.contentassist;

import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;

/**
 * A proposal contributed to content assist: the text that replaces the document from an offset up to the caret.
 */
public class SimpleCompletionProposal {

	private final String displayString;
	private final String replacementString;
	private final Image image;
	private final IContextInformation contextInformation;
	private final String additionalProposalInfo;
	private final int replacementOffset;

	/**
	 * @param displayString the text shown in the proposal list
	 * @param replacementString the text inserted
	 * @param image the image shown, or null
	 * @param contextInformation the context information, or null
	 * @param additionalProposalInfo the additional information, or null
	 * @param replacementOffset the document offset the replacement starts at
	 */
	public SimpleCompletionProposal(String displayString, String replacementString, Image image,
			IContextInformation contextInformation, String additionalProposalInfo, int replacementOffset) {
		this.displayString = displayString;
		this.replacementString = replacementString;
		this.image = image;
		this.contextInformation = contextInformation;
		this.additionalProposalInfo = additionalProposalInfo;
		this.replacementOffset = replacementOffset;
	}

	/** @return the text shown in the proposal list */
	public String getDisplayString() {
		return displayString;
	}

	/** @return the text inserted */
	public String getReplacementString() {
		return replacementString;
	}

	/** @return the image shown, or null */
	public Image getImage() {
		return image;
	}

	/** @return the context information, or null */
	public IContextInformation getContextInformation() {
		return contextInformation;
	}

	/** @return the additional information, or null */
	public String getAdditionalProposalInfo() {
		return additionalProposalInfo;
	}

	/** @return the document offset the replacement starts at */
	public int getReplacementOffset() {
		return replacementOffset;
	}
}
