package com.ibm.systemz.common.jface.example;

import com.ibm.systemz.common.editor.parse.BaseParseController;
import com.ibm.systemz.common.editor.templates.CommonTemplateCompletionProcessor;
import com.ibm.systemz.common.jface.editor.actions.SurroundWithAction;

import org.eclipse.jface.text.templates.TemplateContextType;

/**
 * Surround With of the EXL editor: the EXL templates that take the selected lines.
 */
public class ExlSurroundWithAction extends SurroundWithAction {

	@Override
	protected CommonTemplateCompletionProcessor getTemplateCompletionProcessor() {
		return new CommonTemplateCompletionProcessor(ExlTemplates.getTemplateStore());
	}

	@Override
	protected TemplateContextType getTemplateContextType(BaseParseController ctrl, int position) {
		return ExlTemplates.getContextType();
	}

	/**
	 * @return null: the EXL editor has no template preference page
	 */
	@Override
	protected String getTemplatePreferencePageID() {
		return null;
	}
}
