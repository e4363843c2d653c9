/*
 * Stand-in for com.ibm.ftt.common.language.manager.outline.MarkElement (IBM's language manager, not available
 * here), written from its callers: SourceViewerUtil.getMarkElementOffset, CommonSourceEditor.selectionChanged,
 * AbstractQuickOutlineAction (an AdaptableList shown with the workbench content and label providers).
 */
package com.ibm.ftt.common.language.manager.outline;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * An element of a source outline: a labelled construct that starts on a line of the source.
 */
public class MarkElement implements IWorkbenchAdapter, IAdaptable {

	private final MarkElement parent;
	private final String label;
	private final String prefix;
	private final int start;
	private final List<MarkElement> children = new ArrayList<MarkElement>();

	/**
	 * @param parent the enclosing element, or null for a top element
	 * @param label the label shown, starting with the construct's name
	 * @param prefix text that starts the construct in its line, or null
	 * @param start the line the construct starts on (1-based)
	 */
	public MarkElement(MarkElement parent, String label, String prefix, int start) {
		this.parent = parent;
		this.label = label;
		this.prefix = prefix;
		this.start = start;
		if (parent != null) {
			parent.children.add(this);
		}
	}

	/** @return the line the construct starts on (1-based) */
	public int getStart() {
		return start;
	}

	/** @return text that starts the construct in its line, or null */
	public String getPrefix() {
		return prefix;
	}

	public String getLabel(Object o) {
		return label;
	}

	public Object[] getChildren(Object o) {
		return children.toArray();
	}

	public Object getParent(Object o) {
		return parent;
	}

	public ImageDescriptor getImageDescriptor(Object object) {
		return null;
	}

	public <T> T getAdapter(Class<T> adapter) {
		return adapter == IWorkbenchAdapter.class ? adapter.cast(this) : null;
	}
}
