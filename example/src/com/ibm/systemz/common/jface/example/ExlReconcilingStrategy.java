package com.ibm.systemz.common.jface.example;

import com.ibm.systemz.common.editor.parse.IParseController;
import com.ibm.systemz.common.jface.editor.parse.ITextStylingHelper;
import com.ibm.systemz.common.jface.editor.parse.ReconcilingStrategy;

import org.eclipse.core.resources.IResource;

/**
 * Reconciles an EXL document with an {@link ExlParseController}.
 */
public class ExlReconcilingStrategy extends ReconcilingStrategy {

	/**
	 * @param resource the file that is parsed, or null
	 * @param resourceMatchesContents true if the file holds the edited text
	 */
	public ExlReconcilingStrategy(IResource resource, boolean resourceMatchesContents) {
		super(resource, resourceMatchesContents);
	}

	@Override
	public IParseController createParseController() {
		return new ExlParseController();
	}

	/**
	 * The token scanner colours from the lexer's tokens, so the helper has nothing to add.
	 */
	@Override
	public ITextStylingHelper createColoringHelper() {
		return new ITextStylingHelper() {
			public void reload(IParseController controller) {
			}

			public void dispose() {
			}
		};
	}

	/**
	 * EXL has no compiler target to validate.
	 */
	@Override
	public void rerunCompilerTargetValidation() {
	}
}
