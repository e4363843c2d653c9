/*
 * Stand-in for com.ibm.systemz.common.editor.parse.IPreprocessor (IBM's common editor, not available here),
 * written from its callers: IEditorSupport.getPreprocessor, PreprocessorConfigureAction.
 */
package com.ibm.systemz.common.editor.parse;

import org.eclipse.core.resources.IFile;

/**
 * A z/OS preprocessor that a language editor offers for its source files.
 */
public interface IPreprocessor {

	/**
	 * Let the user configure how the preprocessor runs for the file.
	 * 
	 * @param file the edited source file
	 */
	public void configure(IFile file);
}
