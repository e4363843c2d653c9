/*
 * Shows a popup outline of the editor's document with a filter field, and moves the editor to the
 * element the user opens. run creates one InformationPresenter on first use and reuses it
 * afterwards; the presenter asks InformationProvider for a subject and an outline, then passes
 * that list to InformationControl.setInput. Typing in the popup's text field swaps in filters
 * built from getOutlineFilters plus an OutlineFilter, whose matching goes through
 * elementMatchesFilter against the shared text and labelProvider fields. Opening an item hands it
 * to the CommonSourceEditor and closes the popup, and subclasses supply the parser and the base
 * filters.
 */
package com.ibm.systemz.common.jface.editor.actions;

import com.ibm.ftt.common.language.manager.outline.IOutlineParser;
import com.ibm.ftt.common.language.manager.outline.MarkElement;
import com.ibm.systemz.common.jface.editor.CommonSourceEditor;
import com.ibm.systemz.common.jface.editor.parse.ReconcilingStrategy;

import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.text.AbstractInformationControl;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IInformationControlExtension2;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.information.IInformationProvider;
import org.eclipse.jface.text.information.IInformationProviderExtension;
import org.eclipse.jface.text.information.InformationPresenter;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.model.AdaptableList;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

@SuppressWarnings({ "deprecation", "restriction" })
public abstract class AbstractQuickOutlineAction extends AbstractCommonEditorAction {

	InformationPresenter presenter = null;
	// text, labelProvider and contentProvider are set by InformationControl.createContent and read
	// by the outer filter methods, so matching works only once a popup has been built.
	Text text;
	IBaseLabelProvider labelProvider;
	WorkbenchContentProvider contentProvider;

	/**
	 * Creates a new action.
	 * 
	 * @param bundle the resource bundle
	 * @param prefix a prefix to be prepended to the various resource keys
	 *               (described in <code>ResourceAction</code> constructor), or
	 *               <code>null</code> if none
	 */
	public AbstractQuickOutlineAction(ResourceBundle bundle, String prefix) {
		super(bundle, prefix);
	}

	@Override
	public void run() {
		// The presenter is built and installed on the editor's viewer once, and later runs only
		// show it again; the editor must be a CommonSourceEditor for the cast.
		if (presenter == null) {
			presenter = new InformationPresenter(new IInformationControlCreator() {
				@Override
				public IInformationControl createInformationControl(Shell shell) {
					return new InformationControl(shell, true);
				}
			});

			presenter.install(((CommonSourceEditor) getEditor()).getViewer());
			presenter.setInformationProvider(new InformationProvider(),
					IDocument.DEFAULT_CONTENT_TYPE);
			// Asks for a popup of about 50 by 20 characters, enforced as a minimum size and not as
			// a maximum.
			presenter.setSizeConstraints(50, 20, true, false);
		}

		presenter.showInformation();
	}

	@Override
	public void dispose() {
		super.dispose();
		// The presenter and providers exist only after the first run and the first popup, hence
		// the null checks.
		if (presenter != null) {
			presenter.uninstall();
		}

		if (labelProvider != null) {
			labelProvider.dispose();
		}
		if (contentProvider != null) {
			contentProvider.dispose();
		}
	}

	protected abstract IOutlineParser getOutlineParser();

	protected abstract ViewerFilter[] getOutlineFilters();

	class InformationProvider implements IInformationProvider,
			IInformationProviderExtension {
		@Override
		public Object getInformation2(ITextViewer textViewer, IRegion subject) {
			IOutlineParser parser = getOutlineParser();

			Object adapter = getEditor().getAdapter(
					IReconcilingStrategy.class);
			IResource parseResource = null;
			if (adapter instanceof ReconcilingStrategy) {
				parseResource = ((ReconcilingStrategy) adapter)
						.getParseResource();
			}

			IFile file = (parseResource instanceof IFile) ? (IFile) parseResource
					: null;
			// send back the full document to be parsed

			MarkElement[] elements = parser.parse(file,
					getEditor().getDocumentProvider()
							.getDocument(getEditor().getEditorInput()).get());
			// A null parse result becomes an empty list, so the popup still opens, with an empty
			// tree.
			if (elements != null) {
				return new AdaptableList(elements);
			}

			return new AdaptableList(new IAdaptable[] {});
		}

		public String getInformation(ITextViewer textViewer, IRegion subject) {
			return "abc"; //$NON-NLS-1$
		}

		public IRegion getSubject(ITextViewer textViewer, int offset) {
			// The subject is a zero-length region at the caret offset; getInformation2 ignores it
			// and always outlines the whole document.
			return new Region(offset, 0);
		}
	}

	class InformationControl extends AbstractInformationControl implements
			IInformationControlExtension2, IOpenListener {
		Object input = null;
		TreeViewer viewer;

		public InformationControl(Shell shell, boolean toggleFocusCommand) {
			super(shell, toggleFocusCommand);
			// create() calls back to createContent(Composite), where the
			// controls are built
			create();
		}

		@Override
		public boolean hasContents() {
			// Always true, so the presenter shows the popup even when the outline is empty.
			return true;
		}

		@Override
		protected void createContent(Composite parent) {
			Composite inner = new Composite(parent, SWT.NONE);
			// Zero margins and spacing keep the filter field and the tree flush against each other
			// and against the popup border.
			GridLayout gl = new GridLayout(1, false);
			gl.horizontalSpacing = 0;
			gl.verticalSpacing = 0;
			gl.marginLeft = 0;
			gl.marginRight = 0;
			gl.marginTop = 0;
			gl.marginBottom = 0;
			inner.setLayout(gl);
			text = new Text(inner, SWT.BORDER | SWT.SINGLE);
			text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			text.setForeground(parent.getForeground());
			text.setBackground(parent.getBackground());
			viewer = new TreeViewer(inner, SWT.SINGLE);
			contentProvider = new WorkbenchContentProvider();
			viewer.setContentProvider(contentProvider);
			labelProvider = new WorkbenchLabelProvider();
			viewer.setLabelProvider(labelProvider);
			// Every level is expanded whenever input is set, so matches deep in the tree are
			// visible without manual expanding.
			viewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);
			viewer.addOpenListener(this);
			viewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
			viewer.getTree().setForeground(parent.getForeground());
			viewer.getTree().setBackground(parent.getBackground());

			// set up the filters prescribed in the parent first
			ViewerFilter[] parentFilters = getOutlineFilters();
			// Base filters apply before any text is typed; the modify listener replaces them with
			// a fresh array on each change.
			if (parentFilters != null) {
				viewer.setFilters(parentFilters);
			}

			text.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					// Redraw stays off while filters change and the tree refreshes and expands, so
					// the user sees a single repaint.
					viewer.getTree().setRedraw(false);
					ViewerFilter[] parentFilters = getOutlineFilters();
					ViewerFilter[] filters = null;
					if (parentFilters != null) {
						// The OutlineFilter always goes last: with two base filters the array has
						// three slots and the new OutlineFilter takes index 2.
						filters = new ViewerFilter[parentFilters.length + 1];
						System.arraycopy(parentFilters, 0, filters, 0,
								parentFilters.length);
						filters[filters.length - 1] = new OutlineFilter();
					} else {
						filters = new ViewerFilter[] { new OutlineFilter() };
					}
					viewer.setFilters(filters);

					viewer.refresh();
					viewer.expandAll();

					// check to see after all the matching the selected item is
					// still matching
					// if it's not then move the selection to something that
					// does match
					// otherwise the filtered list will have a selection that's
					// not in the list
					ISelection selection = viewer.getSelection();
					// After filtering, the old selection may be hidden, so the first matching item
					// in depth-first order over the root items is selected and scrolled into view
					// instead.
					if (selection instanceof ITreeSelection) {
						Object element = ((ITreeSelection) selection)
								.getFirstElement();
						if (!elementMatchesFilter(element)) {
							for (TreeItem item : viewer.getTree().getItems()) {
								TreeItem match = findMatch(item);
								if (match != null) {
									viewer.getTree().select(match);
									viewer.getTree().showItem(match);
									break;
								}
							}
						}
					}

					viewer.getTree().setRedraw(true);
				}
			});

			text.addKeyListener(new KeyListener() {
				@Override
				public void keyReleased(KeyEvent e) {
				}

				@Override
				public void keyPressed(KeyEvent e) {
					// Enter opens the selected item, either arrow key moves focus into the tree
					// for browsing, and Escape disposes the popup.
					switch (e.keyCode) {
					case SWT.CR:
					case SWT.KEYPAD_CR:
						InformationControl.this.open(null);
						break;
					case SWT.ARROW_UP:
					case SWT.ARROW_DOWN:
						viewer.getTree().setFocus();
						break;
					case SWT.ESC:
						InformationControl.this.dispose();
						break;
					}
				}
			});
		}

		@Override
		public void setInput(Object input) {
			this.input = input;
			// viewer is null only before createContent has run; since the constructor calls
			// create(), input set afterwards is shown at once.
			if (viewer != null) {
				viewer.getControl().setRedraw(false);
				viewer.setInput(this.input);
				viewer.expandToLevel(AbstractTreeViewer.ALL_LEVELS);
				viewer.getControl().setRedraw(true);
			}
		}

		@Override
		public void open(OpenEvent event) {
			ISelection selection = viewer.getSelection();
			if (selection instanceof ITreeSelection) {
				Object element = ((ITreeSelection) selection)
						.getFirstElement();
				// Navigation history is marked before and after the jump so the back command
				// returns to where the caret was.
				if (element instanceof MarkElement) {
					// mark the location in the navigation history before and
					// after moving to the selected element
					IWorkbenchPage page = getEditor().getSite().getPage();
					page.getNavigationHistory().markLocation(getEditor());
					// The tree selection is wrapped in a SelectionChangedEvent from the popup's
					// viewer and handed to the editor's selectionChanged, which performs the move.
					SelectionChangedEvent fakeEvent = new SelectionChangedEvent(
							viewer, selection);
					((CommonSourceEditor) getEditor()).selectionChanged(fakeEvent);
					page.getNavigationHistory().markLocation(getEditor());
				}
			}

			// The popup closes whether or not a MarkElement was selected.
			presenter.disposeInformationControl();
		}
	}

	// search through the visible (but possibly filtered) items
	// to find a match
	private TreeItem findMatch(TreeItem item) {
		// Pre-order search: a matching item wins over its children, and the first match found ends
		// the search.
		if (elementMatchesFilter(item.getData())) {
			return item;
		}

		for (TreeItem child : item.getItems()) {
			TreeItem match = findMatch(child);
			if (match != null) {
				return match;
			}
		}

		return null;
	}

	// determine whether the element's label contains the filter text
	private boolean elementMatchesFilter(Object element) {
		// Matching is a case-insensitive substring test of the label against the trimmed filter
		// text, and a blank filter matches everything. For example, label "Main-Para" and filter "
		// para " match, because "MAIN-PARA" contains "PARA".
		if (labelProvider instanceof ILabelProvider) {
			String label = ((ILabelProvider) labelProvider).getText(element);
			String t = text.getText();
			if (((label != null) && (t == null))
					|| (t.trim().length() == 0)
					|| (label.toUpperCase().indexOf(t.trim().toUpperCase()) > -1)) {
				return true;
			}
		}

		return false;
	}

	class OutlineFilter extends ViewerFilter {
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// Keeps an element that matches itself or has any matching descendant, so the path
			// from the root to each match stays visible.
			if (elementMatchesFilter(element)) {
				return true;
			}

			return childrenExist(viewer, element);
		}

		private boolean childrenExist(Viewer viewer, Object element) {
			// Recursion through select walks the whole subtree below element via the content
			// provider and stops at the first match.
			for (Object o : contentProvider.getChildren(element)) {
				if (select(viewer, element, o)) {
					return true;
				}
			}
			return false;
		}
	}
}
