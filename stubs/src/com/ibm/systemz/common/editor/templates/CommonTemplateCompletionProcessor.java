/*
 * Stand-in for com.ibm.systemz.common.editor.templates.CommonTemplateCompletionProcessor (IBM's common editor,
 * not available here), written from its caller: SurroundWithAction.populateMenu.
 */
package com.ibm.systemz.common.editor.templates;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.templates.GlobalTemplateVariables;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.persistence.TemplateStore;

/**
 * Gives the templates of a language's template store.
 */
public class CommonTemplateCompletionProcessor {

	private static final String LINE_SELECTION = "${" + GlobalTemplateVariables.LineSelection.NAME + "}"; //$NON-NLS-1$ //$NON-NLS-2$

	private final TemplateStore templateStore;

	/**
	 * @param templateStore the store holding the language's templates
	 */
	public CommonTemplateCompletionProcessor(TemplateStore templateStore) {
		this.templateStore = templateStore;
	}

	/**
	 * The templates that can surround a selection: the enabled templates of the context type whose pattern
	 * takes the selected lines.
	 * 
	 * @param contextTypeId the template context type
	 * @return the surround-with templates
	 */
	public Template[] getSurroundWithTemplates(String contextTypeId) {
		List<Template> templates = new ArrayList<Template>();
		for (Template template : templateStore.getTemplates(contextTypeId)) {
			if (template.getPattern().contains(LINE_SELECTION)) {
				templates.add(template);
			}
		}
		return templates.toArray(new Template[templates.size()]);
	}
}
