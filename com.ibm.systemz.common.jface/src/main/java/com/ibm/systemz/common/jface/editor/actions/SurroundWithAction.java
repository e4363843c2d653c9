/*
 * Builds a pulldown of "surround with" templates for the text selected in a source editor, both as
 * a workbench-window toolbar dropdown and as a quick menu. Subclasses supply the template
 * processor, the context type for an offset and the template preference page ID. getMenu builds an
 * SWT menu and rebuilds its items each time it opens, using the active part from the part service
 * that init stores; run shows a QuickMenuCreator menu that the IMenuManager overload fills
 * instead. Each template becomes an action that replaces the selected region, and both fill paths
 * end with a separator and a configure entry.
 */
package com.ibm.systemz.common.jface.editor.actions;

import com.ibm.systemz.common.editor.parse.BaseParseController;
import com.ibm.systemz.common.editor.parse.IParseController;
import com.ibm.systemz.common.editor.templates.CommonTemplateCompletionProcessor;
import com.ibm.systemz.common.jface.JFacePlugin;
import com.ibm.systemz.common.jface.Messages;
import com.ibm.systemz.common.jface.editor.CommonSourceEditor;
import com.ibm.systemz.common.jface.editor.TemplateCompletionProposal;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;
import org.eclipse.ui.actions.QuickMenuCreator;
import org.eclipse.ui.dialogs.PreferencesUtil;

public abstract class SurroundWithAction implements
		IWorkbenchWindowPulldownDelegate2 {

	public static final String copyright = "Licensed Materials - Property of Acme Vendor 5724T07 (C) Copyright Acme Vendor 2010, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Vendor.";

	/**
	 * Set by init; while it is null, getMenu and menuShown never call populateMenu, so the
	 * dropdown stays completely empty, without even the placeholder or configure entries.
	 */
	private IPartService partService = null;
	/**
	 * The one dropdown menu owned by this delegate; getMenu replaces it and clearMenu disposes it.
	 */
	private Menu fmenu;
	private MenuListener menuListener = new MenuListener() {

		@Override
		public void menuHidden(final MenuEvent e) {
		}

		@Override
		public void menuShown(final MenuEvent e) {
			// Old items are disposed and rebuilt so the entries match the selection and active
			// part when the menu opens, not when it was created.
			for (MenuItem item : fmenu.getItems()) {
				item.dispose();
			}
			if (partService != null) {
				IWorkbenchPart part = partService.getActivePart();
				populateMenu(fmenu, part);
			}
		}

	};

	/**
	 * Its getSurroundWithTemplates supplies the templates for a context type ID.
	 */
	abstract protected CommonTemplateCompletionProcessor getTemplateCompletionProcessor();

	/**
	 * A null result means no template applies at the offset, leaving only the placeholder,
	 * separator and configure entries.
	 */
	abstract protected TemplateContextType getTemplateContextType(
			BaseParseController ctrl, int position);

	/**
	 * Used by CONFIGURE_TEMPLATES as both the page to open and the only page the dialog shows.
	 */
	abstract protected String getTemplatePreferencePageID();

	@Override
	public Menu getMenu(Menu parent) {
		// Disposing the earlier menu first keeps repeated calls from leaving old menus alive with
		// the listener still attached.
		clearMenu();
		fmenu = new Menu(parent);
		if (partService != null) {
			IWorkbenchPart part = partService.getActivePart();
			populateMenu(fmenu, part);
		}
		fmenu.addMenuListener(menuListener);
		return fmenu;
	}

	public void populateMenu(Menu menu, IWorkbenchPart part) {

		// Templates are offered only for an editable editor with a document, an IParseController
		// adapter and a non-empty selection; the adapter is then cast to BaseParseController.
		if (part instanceof CommonSourceEditor) {
			CommonSourceEditor c = (CommonSourceEditor) part;
			IDocument doc = c.getDocumentProvider().getDocument(
					c.getEditorInput());
			Object parseController = c
					.getAdapter(IParseController.class);

			ITextSelection txt = (ITextSelection) c.getSelectionProvider()
					.getSelection();

			if (c.isEditable() && doc != null && parseController != null
					&& parseController instanceof IParseController
					&& txt.getLength() > 0) {
				TemplateContextType contextType = getTemplateContextType(
						(BaseParseController) parseController,
						txt.getOffset());
				if (contextType != null) {
					// The context spans exactly the selection, and the "selection" variable hands
					// the selected text to the template.
					TemplateContext context = new DocumentTemplateContext(
							contextType, doc, txt.getOffset(), txt.getLength());
					context.setVariable("selection", txt.getText());
					Template[] templates = getTemplateCompletionProcessor()
							.getSurroundWithTemplates(contextType.getId());
					// The first ten templates get mnemonics &0 to &9, e.g. the third template "if"
					// is titled "&2 if"; idx stops at 10, so later templates show just their name.
					int idx = 0;
					for (final Template template : templates) {
						final TemplateProposal p = new TemplateCompletionProposal(
								template, context, new Region(txt.getOffset(),
										txt.getLength()), null, c
										.getSequenceNumberAutoEditStrategy());

						String title;
						if (idx < 10) {
							title = "&" + (idx++) + " " + template.getName();
						} else {
							title = template.getName();
						}

						Action action = new Action(title) {
							// Applies with no trigger character and no state mask; txt and context
							// are captured when the menu is filled, so the selection as it was
							// then is replaced.
							public void run() {
								p.apply(c.getViewer(), (char) 0, 0,
										txt.getOffset());
							}
						};

						new ActionContributionItem(action).fill(menu, -1);
					}
				}

			}
		}
		// The menu is new or was just emptied, so zero items means no template entry was added.
		if (menu.getItemCount() == 0) {
			new ActionContributionItem(NO_TEMPLATES).fill(menu, -1);
		}
		Separator separator = new Separator();
		separator.fill(menu, -1);
		new ActionContributionItem(CONFIGURE_TEMPLATES).fill(menu, -1);
	}

	/**
	 * Same checks and titles as the SWT version, but adds to a menu manager for the quick menu
	 * opened by run.
	 */
	public void populateMenu(IMenuManager menu, CommonSourceEditor c) {

		IDocument doc = c.getDocumentProvider().getDocument(c.getEditorInput());
		Object controller = c.getAdapter(IParseController.class);

		ITextSelection txt = (ITextSelection) c.getSelectionProvider()
				.getSelection();

		int idx = 0;

		if (c.isEditable() && doc != null && controller != null
				&& controller instanceof IParseController
				&& txt.getLength() > 0) {
			TemplateContextType contextType = getTemplateContextType(
					(BaseParseController) controller, txt.getOffset());
			if (contextType != null) {
				TemplateContext context = new DocumentTemplateContext(
						contextType, doc, txt.getOffset(), txt.getLength());
				context.setVariable("selection", txt.getText());
				Template[] templates = getTemplateCompletionProcessor()
						.getSurroundWithTemplates(contextType.getId());

				for (final Template template : templates) {
					final TemplateProposal p = new TemplateCompletionProposal(
							template, context, new Region(txt.getOffset(), txt
									.getLength()), null, c
									.getSequenceNumberAutoEditStrategy());

					String title;
					if (idx < 10) {
						title = "&" + (idx++) + " " + template.getName();
					} else {
						title = template.getName();
					}

					Action action = new Action(title) {
						public void run() {
							p.apply(c.getViewer(), (char) 0, 0,
									txt.getOffset());
						}
					};
					menu.add(action);
				}
			}
		}
		// idx is 0 only when no template was added, because the first template raises it to 1.
		if (idx == 0) {
			menu.add(NO_TEMPLATES);
		}
		menu.add(new Separator());
		menu.add(CONFIGURE_TEMPLATES);
	}

	@Override
	public Menu getMenu(Control parent) {
		return null;
	}

	@Override
	public void init(IWorkbenchWindow window) {
		partService = window.getPartService();
	}

	@Override
	public void run(IAction action) {
		// Only a CommonSourceEditor as active part gets the quick menu; createMenu shows it, and
		// fillMenu fills it from the editor captured here.
		IWorkbenchPart part = JFacePlugin.getDefault().getWorkbench()
				.getActiveWorkbenchWindow().getActivePage().getActivePart();

		if (part instanceof CommonSourceEditor) {

			final CommonSourceEditor c = (CommonSourceEditor) part;
			QuickMenuCreator actionGroup = new QuickMenuCreator() {
				protected void fillMenu(IMenuManager menu) {
					populateMenu(menu, c);
				}
			};
			actionGroup.createMenu();
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {

	}

	@Override
	public void dispose() {
		clearMenu();

	}

	/**
	 * Returns early when there is no live menu, and nulls the field so later calls do nothing.
	 */
	private void clearMenu() {
		if (fmenu == null || fmenu.isDisposed()) {
			return;
		}

		fmenu.removeMenuListener(menuListener);
		for (MenuItem item : fmenu.getItems()) {
			if (!item.isDisposed()) {
				item.dispose();
			}
		}
		fmenu.dispose();
		fmenu = null;

	}

	/**
	 * Disabled placeholder shown when no template applies; its run does nothing.
	 */
	private Action NO_TEMPLATES = new Action(
			Messages.SurroundWithAction_NO_TEMPLATE_AVAILABLE) {
		public boolean isEnabled() {
			return false;
		}

		public void run() {

		}
	};

	/**
	 * Opens the template preference page on the editor's shell only when the active editor is also
	 * the active part, so nothing opens while, for example, a view has focus.
	 */
	private Action CONFIGURE_TEMPLATES = new Action(
			Messages.SurroundWithAction_CONFIGURE_TEMPLATES) {
		public boolean isEnabled() {
			return true;
		}

		public void run() {
			IWorkbenchWindow ww = JFacePlugin.getDefault().getWorkbench()
					.getActiveWorkbenchWindow();
			IWorkbenchPage page = ww.getActivePage();
			if (page != null) {
				IEditorPart editor = page.getActiveEditor();
				if (editor == page.getActivePart()) {
					PreferenceDialog oPrefsDialog = PreferencesUtil
							.createPreferenceDialogOn(editor.getEditorSite()
									.getShell(), getTemplatePreferencePageID(),
									new String[] { getTemplatePreferencePageID() }, null);
					if (oPrefsDialog != null) {
						oPrefsDialog.open();
					}
				}
			}
		}

	};

}
