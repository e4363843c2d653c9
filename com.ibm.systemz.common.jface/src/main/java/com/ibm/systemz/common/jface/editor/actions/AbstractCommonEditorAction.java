package com.ibm.systemz.common.jface.editor.actions;

import java.util.ResourceBundle;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.ui.services.IDisposable;
import org.eclipse.ui.texteditor.IEditorStatusLine;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ResourceAction;

/**
 * Base for editor actions that hold an editor and a viewer, set through setters. Either may be
 * null until set and after dispose.
 */
public abstract class AbstractCommonEditorAction extends ResourceAction implements IDisposable {

	public static final String copyright = "Licensed Materials - Property of IBM" //$NON-NLS-1$
			+ " 5724T07 (C) Copyright IBM Corp. 2010, 2023" + " All Rights Reserved." //$NON-NLS-1$ //$NON-NLS-2$
			+ " US Government Users Restricted Rights" //$NON-NLS-1$
			+ " - Use, duplication or disclosure restricted" //$NON-NLS-1$
			+ " by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	protected ITextEditor textEditor = null;
	protected ITextViewer textViewer = null;

	/**
	 * Creates a new action.
	 * 
	 * @param bundle
	 *            the resource bundle
	 * @param prefix
	 *            a prefix to be prepended to the various resource keys (described
	 *            in <code>ResourceAction</code> constructor), or
	 *            <code>null</code> if none
	 */
	public AbstractCommonEditorAction(ResourceBundle bundle, String prefix) {
		super(bundle, prefix);
	}

	/**
	 * Creates a new action.
	 * 
	 * @param bundle
	 *            the resource bundle
	 * @param prefix
	 *            a prefix to be prepended to the various resource keys (described
	 *            in <code>ResourceAction</code> constructor), or
	 *            <code>null</code> if none
	 * @param style
	 *            one of the style constants <code>AS_PUSH_BUTTON</code>,
	 *            <code>AS_CHECK_BOX</code> or <code>AS_DROP_DOWN_MENU</code>
	 */
	public AbstractCommonEditorAction(ResourceBundle bundle, String prefix, int style) {
		super(bundle, prefix, style);
	}

	public void setEditor(ITextEditor editorPart) {
		textEditor = editorPart;
	}

	public void setTextViewer(ITextViewer viewer) {
		textViewer = viewer;
	}

	public ITextEditor getEditor() {
		return textEditor;
	}

	public ITextViewer getTextViewer() {
		return textViewer;
	}

	@Override
	public void dispose() {
		// After this, getEditor and getTextViewer return null and setStatusLineErrorMessage does
		// nothing.
		textEditor = null;
		textViewer = null;
	}

	public void setStatusLineErrorMessage(String message) {
		IEditorStatusLine statusLine = null;
		// Without an editor no message is shown and there is no beep. With one, the message is
		// shown as an error and the display beeps.
		if (textEditor != null) {
			statusLine = textEditor.getAdapter(IEditorStatusLine.class);

			statusLine.setMessage(true, message, null);
			textEditor.getEditorSite().getShell().getDisplay().beep();
		}
	}
}
