package com.ibm.systemz.common.jface.example;

import org.eclipse.jface.text.templates.GlobalTemplateVariables;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.persistence.TemplatePersistenceData;
import org.eclipse.jface.text.templates.persistence.TemplateStore;

/**
 * The EXL templates: their context type and the store holding them, two of which surround selected lines.
 */
@SuppressWarnings("deprecation")
public class ExlTemplates {

	/** The id of the context type of the EXL templates. */
	public static final String CONTEXT_TYPE_ID = ExlPreferenceInitializer.PLUGIN_ID + ".templates"; //$NON-NLS-1$

	private static TemplateContextType contextType;

	private static TemplateStore store;

	/**
	 * @return the context type of the EXL templates, resolving the selected lines and the cursor
	 */
	public static synchronized TemplateContextType getContextType() {
		if (contextType == null) {
			contextType = new TemplateContextType(CONTEXT_TYPE_ID, "EXL"); //$NON-NLS-1$
			contextType.addResolver(new GlobalTemplateVariables.LineSelection());
			contextType.addResolver(new GlobalTemplateVariables.Cursor());
		}
		return contextType;
	}

	/**
	 * @return the store of the EXL templates
	 */
	public static synchronized TemplateStore getTemplateStore() {
		if (store == null) {
			store = new TemplateStore(ExlPreferenceInitializer.getPreferenceStore(), CONTEXT_TYPE_ID);
			add("perform", "Perform the lines twice", "PERFORM 2 TIMES.\n           ${line_selection}\n           END."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			add("display", "Display before the lines", "DISPLAY 'START'.\n           ${line_selection}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			add("move", "Move statement", "MOVE ${cursor} TO X."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return store;
	}

	private static void add(String name, String description, String pattern) {
		store.add(new TemplatePersistenceData(new Template(name, description, CONTEXT_TYPE_ID, pattern, false), true));
	}
}
