package com.ibm.systemz.common.jface.example;

import com.ibm.ftt.common.language.manager.outline.IOutlineParser;
import com.ibm.ftt.common.language.manager.outline.MarkElement;
import com.ibm.systemz.common.jface.editor.actions.AbstractQuickOutlineAction;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Quick outline of an EXL source: its divisions and, in them, its paragraphs, read from the lines of the text.
 */
public class ExlQuickOutlineAction extends AbstractQuickOutlineAction {

	private static final Pattern DIVISION = Pattern.compile("([A-Z]+) DIVISION\\s*\\..*"), //$NON-NLS-1$
			PARAGRAPH = Pattern.compile("([A-Z][A-Z0-9-]*)\\s*\\.\\s*"); //$NON-NLS-1$

	/**
	 * @param bundle the bundle of the action's label
	 * @param prefix the prefix of its keys
	 */
	public ExlQuickOutlineAction(ResourceBundle bundle, String prefix) {
		super(bundle, prefix);
	}

	@Override
	protected IOutlineParser getOutlineParser() {
		return (file, contents) -> {
			List<MarkElement> elements = new ArrayList<MarkElement>();
			MarkElement division = null;
			String[] lines = contents.split("\r\n|\r|\n"); //$NON-NLS-1$
			for (int i = 0; i < lines.length; i++) {
				String code = lines[i].length() > 7 && lines[i].charAt(6) != '*'
						? lines[i].substring(7, Math.min(lines[i].length(), 72)).trim().toUpperCase() : ""; //$NON-NLS-1$
				Matcher m = DIVISION.matcher(code);
				if (m.matches() && ExlKinds.DIVISIONS.contains(m.group(1))) {
					division = new MarkElement(null, m.group(1) + " DIVISION", null, i + 1); //$NON-NLS-1$
					elements.add(division);
				} else if ((m = PARAGRAPH.matcher(code)).matches() && !ExlKinds.VERBS.contains(m.group(1))) {
					MarkElement paragraph = new MarkElement(division, m.group(1), null, i + 1);
					if (division == null) {
						elements.add(paragraph);
					}
				}
			}
			return elements.toArray(new MarkElement[elements.size()]);
		};
	}

	@Override
	protected ViewerFilter[] getOutlineFilters() {
		return null;
	}
}
