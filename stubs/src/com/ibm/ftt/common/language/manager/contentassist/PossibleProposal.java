/*
 * Stand-in for com.ibm.ftt.common.language.manager.contentassist.PossibleProposal (IBM's language manager, not
 * available here), written from its caller: AbstractContentAssistProcessor.LazyCompletionProposal.
 */
package com.ibm.ftt.common.language.manager.contentassist;

import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;

/**
 * A proposal of a language's content assist: the word being typed and the text that completes it.
 */
public class PossibleProposal {

	private final String displayString;
	private final String decoratedProposedString;
	private final String currentWord;
	private final Image image;
	private final IContextInformation contextInformation;
	private final String additionalProposalInfo;

	/**
	 * @param displayString the text shown in the proposal list
	 * @param decoratedProposedString the text that replaces the current word
	 * @param currentWord the word before the caret that the proposal replaces, or null
	 * @param image the image shown, or null
	 * @param contextInformation the context information, or null
	 * @param additionalProposalInfo the additional information, or null
	 */
	public PossibleProposal(String displayString, String decoratedProposedString, String currentWord, Image image,
			IContextInformation contextInformation, String additionalProposalInfo) {
		this.displayString = displayString;
		this.decoratedProposedString = decoratedProposedString;
		this.currentWord = currentWord;
		this.image = image;
		this.contextInformation = contextInformation;
		this.additionalProposalInfo = additionalProposalInfo;
	}

	/** @return the text shown in the proposal list */
	public String getDisplayString() {
		return displayString;
	}

	/** @return the text that replaces the current word */
	public String getDecoratedProposedString() {
		return decoratedProposedString;
	}

	/** @return the word before the caret that the proposal replaces, or null */
	public String getCurrentWord() {
		return currentWord;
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
}
