/*
 * Provides editor hovers whose text can carry clickable links: subclasses turn a hover object into
 * text, and the style ranges built alongside that text mark which spans link to quick-fix
 * proposals or to other symbols. CustomInformationControl shows that text in a StyledText, paints
 * bullet images beside annotation and proposal lines, and lets the user move between links with
 * Tab or the arrow keys and activate them with Return or a click. Activating a proposal applies it
 * to the viewer's document and hides the control; activating a symbol swaps the control's input
 * and records back and forward history. The style ranges, the selected link index, the StyledText
 * and the two navigation actions are fields of the enclosing hover, so every control it creates
 * shares them, and setInput must clear and rebuild the ranges before the text reaches the
 * presenter.
 */
package com.ibm.systemz.common.jface.editor;

import com.ibm.systemz.common.editor.symboltable.ISymbol;
import com.ibm.systemz.common.jface.preferences.IPreferenceConstants;
import com.ibm.systemz.common.jface.JFacePlugin;
import com.ibm.systemz.common.jface.Messages;
import com.ibm.systemz.common.jface.editor.actions.ConfigureAnnotationPreferencesAction;
import com.ibm.systemz.common.jface.quickfix.QuickFixableAnnotation;

import java.text.MessageFormat;
import java.util.Stack;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.DefaultInformationControl.IInformationPresenter;
import org.eclipse.jface.text.DefaultInformationControl.IInformationPresenterExtension;
import org.eclipse.jface.text.IDelayedInputChangeProvider;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IInformationControlExtension2;
import org.eclipse.jface.text.IInputChangedListener;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextHoverExtension2;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.information.IInformationProvider;
import org.eclipse.jface.text.information.IInformationProviderExtension;
import org.eclipse.jface.text.information.IInformationProviderExtension2;
import org.eclipse.jface.text.quickassist.IQuickAssistProcessor;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.TextInvocationContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.CaretEvent;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.custom.PaintObjectEvent;
import org.eclipse.swt.custom.PaintObjectListener;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Drawable;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Caret;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;
import org.eclipse.ui.services.IDisposable;
import org.eclipse.ui.texteditor.DefaultMarkerAnnotationAccess;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;

/**
 * Serves as text hover, information provider and presenter at once: the provider methods forward
 * to the hover methods, and the presenter methods apply styleRanges to whatever text a control
 * displays.
 */
public abstract class AbstractTextHover
implements ITextHover, ITextHoverExtension, ITextHoverExtension2, 
IInformationControlCreator, 
IInformationPresenter, IInformationPresenterExtension, IDisposable,
IInformationProvider, IInformationProviderExtension, IInformationProviderExtension2,
IPreferenceConstants {

	public static final String copyright = "Licensed Materials - Property of Example Corp. All Rights Reserved."; //$NON-NLS-1$

	public class CustomInformationControl 
	extends DefaultInformationControl
	implements IInformationControlExtension2, IInformationControlCreator,
	IDelayedInputChangeProvider {

		/**
		 * Object currently shown; the navigation actions push it onto a history stack before
		 * replacing it.
		 */
		private Object input = null;
		/**
		 * Input to jump to once the next setInput finishes, set when this control replaces a
		 * control that had already navigated.
		 */
		private Object overrideInput = null;
		private Point overrideSizeConstraints = null;
		/**
		 * Caret saved from the StyledText, since setInput hides the widget's caret by setting it
		 * to null.
		 */
		private Caret caret = null;

		/**
		 * Symbols shown before the current input; the bottom entry is the first input this control
		 * showed.
		 */
		private Stack<ISymbol> backwardsHistory = new Stack<ISymbol>();
		private Stack<ISymbol> forwardsHistory = new Stack<ISymbol>();

		public CustomInformationControl(Shell parent, IInformationPresenter presenter) {
			super(parent, presenter);
		}

		public CustomInformationControl(Shell parent, IInformationPresenter presenter, String statusText) {
			super(parent, statusText, presenter);
		}

		/**
		 * Only controls built with a toolbar get Back and Forward actions; they are stored in the
		 * enclosing hover's fields, so the latest such control's actions are the ones
		 * linkActivated updates.
		 */
		public CustomInformationControl(Shell parent, ToolBarManager toolBarManager, IInformationPresenter presenter) {
			super(parent, toolBarManager, presenter);

			backwardsAction = new Action(
					Messages.AbstractTextHover_NAVIGATE_BACKWARDS, 
					JFacePlugin.getDefault().getImageRegistry().getDescriptor("icons/etool16/backward_nav.gif")) { //$NON-NLS-1$
				@Override
				public void run() {
					// Moves the current input to the forward stack, shows the popped symbol, and
					// retitles both actions with the names of the symbols they would now reach.
					super.run();
					if (!backwardsHistory.isEmpty()) {
						forwardsHistory.push((ISymbol) input);
						forwardsAction.setToolTipText(Messages.bind(
								Messages.AbstractTextHover_NAVIGATE_FORWARDS_TO,
								getName(forwardsHistory.peek())));
						forwardsAction.setEnabled(true);
						setInput(backwardsHistory.pop());
						Point p = computeSizeHint();
						Rectangle bounds = getBounds();
						// Grows the shell to fit the new content but never shrinks it below its
						// current bounds, e.g. a hint of 300x120 with bounds of 400x100 gives
						// 400x120.
						setSize(Math.max(p.x, bounds.width), Math.max(p.y, bounds.height));
						// With nothing left to go back to, the action reverts to its plain title
						// and is disabled.
						if (backwardsHistory.isEmpty()) {
							setToolTipText(Messages.AbstractTextHover_NAVIGATE_BACKWARDS);
							setEnabled(false);
						} else {
							setToolTipText(Messages.bind(
									Messages.AbstractTextHover_NAVIGATE_BACKWARDS_TO, 
									getName(backwardsHistory.peek())));
						}
					}
				}};
			backwardsAction.setDisabledImageDescriptor(JFacePlugin.getDefault().getImageRegistry().getDescriptor("icons/dtool16/backward_nav.gif")); //$NON-NLS-1$
			// Initial tooltip and enabled state follow the history stack.
			if (backwardsHistory.isEmpty()) {
				backwardsAction.setToolTipText(Messages.AbstractTextHover_NAVIGATE_BACKWARDS);
				backwardsAction.setEnabled(false);
			} else {
				backwardsAction.setToolTipText(Messages.bind(
						Messages.AbstractTextHover_NAVIGATE_BACKWARDS_TO, 
						getName(backwardsHistory.peek())));
				backwardsAction.setEnabled(true);
			}

			forwardsAction = new Action(
					Messages.AbstractTextHover_NAVIGATE_FORWARDS, 
					JFacePlugin.getDefault().getImageRegistry().getDescriptor("icons/etool16/forward_nav.gif")){ //$NON-NLS-1$
				@Override
				public void run() {
					// Mirror of Back: the current input goes onto the backward stack and the top
					// forward symbol is shown.
					super.run();
					if (!forwardsHistory.isEmpty()) {
						backwardsHistory.push((ISymbol) input);
						backwardsAction.setToolTipText(Messages.bind(
								Messages.AbstractTextHover_NAVIGATE_BACKWARDS_TO,
								getName(backwardsHistory.peek())));
						backwardsAction.setEnabled(true);
						setInput(forwardsHistory.pop());
						Point p = computeSizeHint();
						Rectangle bounds = getBounds();
						setSize(Math.max(p.x, bounds.width), Math.max(p.y, bounds.height));
						if (forwardsHistory.isEmpty()) {
							setToolTipText(Messages.AbstractTextHover_NAVIGATE_FORWARDS);
							setEnabled(false);
						} else {
							setToolTipText(Messages.bind(
									Messages.AbstractTextHover_NAVIGATE_FORWARDS_TO, 
									getName(forwardsHistory.peek())));
						}
					}
				}};
			forwardsAction.setDisabledImageDescriptor(JFacePlugin.getDefault().getImageRegistry().getDescriptor("icons/dtool16/forward_nav.gif")); //$NON-NLS-1$
			if (forwardsHistory.isEmpty()) {
				forwardsAction.setToolTipText(Messages.AbstractTextHover_NAVIGATE_FORWARDS);
				forwardsAction.setEnabled(false);
			} else {
				forwardsAction.setToolTipText(Messages.bind(
						Messages.AbstractTextHover_NAVIGATE_FORWARDS_TO, 
						getName(forwardsHistory.peek())));
				forwardsAction.setEnabled(true);
			}

		}

		@Override
		public void setInput(Object input) {
			// Remembers the widget's caret on first use and reinstalls it when a previous setInput
			// left the widget without one.
			if (caret == null && styledText.getCaret() != null) {
				caret = styledText.getCaret();
			}
			else if (caret != null && styledText.getCaret() == null) {
				styledText.setCaret(caret);
			}
			this.input = input;
			if (getToolBarManager() != null) {
				// The toolbar is rebuilt for every input: the navigation actions first, then
				// actions specific to the new input.
				getToolBarManager().removeAll();
				if (backwardsAction != null) {
					getToolBarManager().add(backwardsAction);
				}
				if (forwardsAction != null) {
					getToolBarManager().add(forwardsAction);
				}
				updateToolBarManager(getToolBarManager(), input);
			}

			// Ranges must be empty before conversion, since
			// convertQuickFixableAnnotationToInfoText appends to them and setInformation passes
			// them through the presenter into the displayed text.
			styleRanges.clear();
			selectedStyleRange = -1;

			String information = convertInfoObjectToInfoText(input);
			this.setInformation(information);

			if (input instanceof Annotation) {
				styledText.setLineBullet(0, 1, annotationImage);
				if (!styleRanges.isEmpty()) {
					styledText.setLineBullet(1, 1, horizontalLine);
					styledText.setLineBullet(2, styleRanges.size(), proposalImage);
					styledText.setLineSpacing(LINE_SPACING);
				}
			}

			// Hides the caret; link focus is shown with a dotted border instead.
			styledText.setCaret(null);

			if (overrideSizeConstraints != null) {
				setSizeConstraints(overrideSizeConstraints.x, overrideSizeConstraints.y);
			}
			// The override is cleared before use so the setInput reached through linkActivated
			// does not apply it again.
			if (overrideInput != null) {
				Object override = overrideInput;
				overrideInput = null;
				linkActivated(override);
			}
		}

		public IInformationControlCreator getInformationPresenterControlCreator() {
			return this;
		}

		/**
		 * Builds the focusable replacement for this control; if the user already navigated, the
		 * symbol now shown is passed as an override, so once the new control's setInput runs it
		 * moves on to that symbol via linkActivated, leaving the input it was given one step back.
		 */
		@Override
		public IInformationControl createInformationControl(Shell shell) {
			Object override = null;
			if (!backwardsHistory.isEmpty()) {
				override = input;
			}
			CustomInformationControl retval = 
				new CustomInformationControl(shell, new ToolBarManager(SWT.FLAT), AbstractTextHover.this);
			retval.setOverrideSizeConstraints(this.getSizeConstraints());
			if (override != null) {
				retval.setOverrideInput(override);
			}
			return retval;
		}

		@Override
		public Point computeSizeHint() {
			// Adds one extra line of height to the default hint.
			Point point = super.computeSizeHint();
			point.y+= styledText.getLineHeight();
			return point;
		}

		@Override
		protected void createContent(Composite parent) {
			super.createContent(parent);
			// Finds the StyledText created by the superclass and stores it in the hover's shared
			// field.
			for (Control child : parent.getChildren()) {
				if (child instanceof StyledText) {
					styledText = (StyledText) child;
					styledText.setWordWrap(true);
					styledText.addMouseListener(new MouseListener(){
						public void mouseDoubleClick(MouseEvent e) {
							mouseDown(e);
						}
						// A click inside a link range activates that link; double clicks are
						// handled the same way.
						public void mouseDown(MouseEvent e) {
							try {
								// getOffsetAtLocation throws IllegalArgumentException when the
								// point is not over a character, which the catch below treats as a
								// miss.
								int offset = styledText.getOffsetAtLocation(new Point(e.x, e.y));
								StyleRange range = styledText.getStyleRangeAtOffset(offset);
								if (range != null && range.underlineStyle == SWT.UNDERLINE_LINK) {
									linkActivated(range.data);
								}
							}
							catch (IllegalArgumentException exc) { /*we only want to know if an item was clicked*/ }
						}

						public void mouseUp(MouseEvent e) {
						}
					});
					styledText.addPaintObjectListener(new PaintObjectListener(){
						public void paintObject(PaintObjectEvent event) {
							// bulletIndex counts lines within the proposal bullet, so the first
							// proposal line maps to styleRanges element 0; this relies on
							// styleRanges holding only the proposal links, in order.
							if (event.bullet == proposalImage) {
								StyleRange range = styleRanges.get(event.bulletIndex);
								ICompletionProposal proposal = (ICompletionProposal) range.data;
								// Draws the proposal's image QUICK_FIX_IMAGE_INDENT pixels into
								// the bullet area, skipping missing or disposed images.
								if (proposal.getImage() != null && !proposal.getImage().isDisposed()) {
									event.gc.drawImage(proposal.getImage(), 
											event.x + QUICK_FIX_IMAGE_INDENT, event.y);
								}
							}
							else if (event.bullet == horizontalLine) {
								Color foreground = event.gc.getForeground();
								event.gc.setForeground(event.display.getSystemColor(SWT.COLOR_DARK_GRAY));
								// Draws a dark gray rule 2 pixels above the heading line across
								// the widget's width, then restores the previous foreground.
								event.gc.drawLine(event.x, event.y - 2, 
										event.x + styledText.getSize().x, event.y - 2);
								event.gc.setForeground(foreground);
							}
							else if (event.bullet == annotationImage) {
								// The annotation icon is painted into a 16x16 box, which fits
								// inside the 18-pixel bullet width.
								if (CustomInformationControl.this.input instanceof Annotation) {
									markerAnnotationAccess.paint(
											(Annotation)CustomInformationControl.this.input, 
											event.gc, styledText, new Rectangle(event.x, event.y, 16, 16));
								}
							}
						}
					});

					styledText.addTraverseListener(new TraverseListener(){
						public void keyTraversed(TraverseEvent e) {
							// With no links, Tab and other traversal keys behave normally.
							if (styleRanges.isEmpty()) {
								e.doit = true;
							}
							else {
								int newSelection = -1;
								switch (e.detail) {
								// Return activates the focused link, if any.
								case SWT.TRAVERSE_RETURN:
									if (!styleRanges.isEmpty() && selectedStyleRange > -1) {
										StyleRange range = styleRanges.get(selectedStyleRange);
										linkActivated(range.data);
									}
									break;
								case SWT.TRAVERSE_ARROW_PREVIOUS: 
								case SWT.TRAVERSE_TAB_PREVIOUS:
									// Consumes the key, then searches backwards for the nearest
									// link before the current one, or for the last link when none
									// is focused.
									e.doit = false;
									//find previous link. 
									for (int i = styleRanges.size() - 1; i >= 0; i--) {
										if ((i >= 0) && (i < selectedStyleRange || selectedStyleRange == -1)) {
											if (styleRanges.elementAt(i).underlineStyle == SWT.UNDERLINE_LINK) {
												newSelection = i;
												break;
											}
										}
									}
									if (newSelection > -1) {
										setSelection(newSelection);
										replaceStyleRanges();
									}
									else if (e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
										// Tab past the first link clears the focus and lets
										// traversal leave the text; arrow keys stop at the first
										// link.
										setSelection(-1);
										replaceStyleRanges();
										e.doit = true;
									}
									break;
								case SWT.TRAVERSE_ARROW_NEXT: 
								case SWT.TRAVERSE_TAB_NEXT:
									// Searches for the first link after the current one; from -1
									// this is the first link. Example: with links at indexes 0, 1
									// and 2 and index 2 focused, Tab finds none, clears the focus
									// and lets focus move on.
									e.doit = false;
									//find next link
									for (int i = 0; i < styleRanges.size(); i++) {
										if (i > selectedStyleRange) {
											if (styleRanges.elementAt(i).underlineStyle == SWT.UNDERLINE_LINK) {
												newSelection = i;
												break;
											}
										}
									}
									if (newSelection > -1) {
										setSelection(newSelection);
										replaceStyleRanges();
									}
									else if (e.detail == SWT.TRAVERSE_TAB_NEXT) {
										setSelection(-1);
										replaceStyleRanges();
										e.doit = true;
									}
									break;
								}
							}
						}
					});

					styledText.addCaretListener(new CaretListener(){
						// Guards against re-entry, because setCaretOffset fires caretMoved again.
						boolean inside = false;
						public void caretMoved(CaretEvent event) {
							// While a link is focused, any caret move is snapped back to the start
							// of that link, briefly reinstalling the saved caret to do so.
							if (!inside && selectedStyleRange > -1) {
								inside = true;

								styledText.setCaret(caret);
								StyleRange range = styleRanges.get(selectedStyleRange);
								styledText.setCaretOffset(range.start);
								styledText.setCaret(null);

								inside = false;
							}
						}
					});
				}
			}

		}

		/**
		 * Proposals are applied to the viewer's document and close the control; symbols become the
		 * new input, with the current input pushed for Back and the forward stack discarded.
		 */
		private void linkActivated(Object linkData) {
			if (linkData instanceof ICompletionProposal) {
				ICompletionProposal proposal =	(ICompletionProposal) linkData;
				proposal.apply(viewer.getDocument());
				setVisible(false);
			}
			else if (linkData instanceof ISymbol) {
				backwardsHistory.push((ISymbol) input);
				forwardsHistory.clear();
				if (backwardsAction != null) {
					backwardsAction.setToolTipText(Messages.bind(
							Messages.AbstractTextHover_NAVIGATE_BACKWARDS_TO,
							getName(backwardsHistory.peek())));
					backwardsAction.setEnabled(true);
				}
				if (forwardsAction != null) {
					forwardsAction.setToolTipText(Messages.AbstractTextHover_NAVIGATE_FORWARDS);
					forwardsAction.setEnabled(false);

				}
				setInput(linkData);
				Point p = computeSizeHint();
				Rectangle bounds = getBounds();
				setSize(Math.max(p.x, bounds.width), Math.max(p.y, bounds.height));
			}

		}

		public void setOverrideInput(Object input) {
			overrideInput = input;
		}

		/**
		 * Size constraints applied at the end of every setInput.
		 */
		public void setOverrideSizeConstraints(Point sizeConstraints) {
			overrideSizeConstraints = sizeConstraints;
		}

		@Override
		protected void handleDispose() {
			super.handleDispose();
			// History holds symbols only for this control's lifetime.
			backwardsHistory.clear();
			forwardsHistory.clear();
		}

		public void setDelayedInputChangeListener(IInputChangedListener inputChangeListener) {
			// Reports the bottom of the backward stack, the input this control first showed, and
			// only when navigation has happened.
			if (inputChangeListener != null && backwardsHistory.size() > 0) {
				inputChangeListener.inputChanged(backwardsHistory.get(0));
			}
		}

	};

	/**
	 * Must return the text for info; for quick-fixable annotations it can delegate to
	 * convertQuickFixableAnnotationToInfoText so that links are recorded.
	 */
	protected abstract String convertInfoObjectToInfoText(Object info);
	/**
	 * Called for inputs that are not annotations, to add their own toolbar actions.
	 */
	protected abstract void contributeToolBarActions(ToolBarManager toolBarManager, Object info);

	/**
	 * Builds the annotation text followed, when quick fixes exist, by a heading and one link line
	 * per proposal, recording each proposal's span in styleRanges.
	 */
	protected String convertQuickFixableAnnotationToInfoText(QuickFixableAnnotation annotation) {

		styleRanges.clear();
		selectedStyleRange = -1;

		String retval = annotation.getText();
		if (annotation.isQuickFixable()) {

			String delimiter = TextUtilities.getDefaultLineDelimiter(viewer.getDocument());

			// Proposals are computed at the annotation's current position; without a position only
			// the annotation text is returned.
			Position p = viewer.getAnnotationModel().getPosition(annotation);
			if (p != null) {

				IQuickAssistProcessor qap = configuration.getQuickAssistAssistant(viewer).getQuickAssistProcessor();
				ICompletionProposal[] props = qap.computeQuickAssistProposals(
						new TextInvocationContext(viewer, p.offset, p.length));

				if (props != null && props.length > 0) {
					retval += delimiter;

					// The heading takes the proposal count when there is more than one.
					retval += 
						(props.length > 1 ? 
								MessageFormat.format(Messages.AbstractTextHover_MULTI_QUICK_FIX, props.length) : 
									Messages.AbstractTextHover_ONE_QUICK_FIX);

					for (ICompletionProposal prop : props) {

						StyleRange st = new StyleRange();
						st.underline = true;
						st.underlineStyle = SWT.UNDERLINE_LINK;
						st.data = prop;
						// Start is taken before the delimiter is appended, so it points past the
						// delimiter at the display string. Example: with retval of length 40 and a
						// one-character delimiter, a proposal named Add period gets start 41 and
						// length 10, and retval grows to 51.
						st.start = retval.length() + delimiter.length();
						st.length = prop.getDisplayString().length();
						styleRanges.add(st);

						retval += delimiter;

						retval += prop.getDisplayString();

					}
				}
			}

		}
		return retval;
	}

	/**
	 * Pixel offset of the proposal image inside its bullet.
	 */
	private static final int QUICK_FIX_IMAGE_INDENT = 10;
	/**
	 * Width of the annotation bullet: a 16-pixel icon plus 2 pixels of gap.
	 */
	private static final int ANNOTATION_TEXT_INDENT = 16 + 2;
	/**
	 * Width of the proposal bullet, and also the ascent and descent of the heading bullet, which
	 * makes that line taller.
	 */
	private static final int QUICK_FIX_TEXT_INDENT = 30;
	private static final int LINE_SPACING = 5;

	String contentType;

	protected SourceViewerConfiguration configuration;
	protected ISourceViewer viewer;

	/**
	 * Link spans of the current text, in text order; shared by every control this hover creates.
	 */
	protected Vector<StyleRange> styleRanges = new Vector<StyleRange>();
	/**
	 * Index into styleRanges of the focused link, or -1 for none.
	 */
	int selectedStyleRange = -1;

	protected Action backwardsAction = null;
	protected Action forwardsAction = null;
	ConfigureAnnotationPreferencesAction annotationPreferenceAction;

	Bullet proposalImage;
	Bullet horizontalLine;
	Bullet annotationImage;
	/**
	 * Text widget of the control whose createContent ran last.
	 */
	StyledText styledText;

	DefaultMarkerAnnotationAccess markerAnnotationAccess;

	public AbstractTextHover(SourceViewerConfiguration configuration, 
			ISourceViewer viewer, String contentType) {
		this.configuration = configuration;
		this.viewer = viewer;
		this.contentType = contentType;
		markerAnnotationAccess = new DefaultMarkerAnnotationAccess();
		annotationPreferenceAction = new ConfigureAnnotationPreferencesAction();

		//Need to set up bullets
		StyleRange range = new StyleRange();
		// GlyphMetrics takes ascent, descent and width; the width reserves the indent in front of
		// each proposal line.
		range.metrics = new GlyphMetrics(0, 0, QUICK_FIX_TEXT_INDENT);
		proposalImage = new Bullet(ST.BULLET_CUSTOM, range);

		range = new StyleRange();
		range.metrics = new GlyphMetrics(QUICK_FIX_TEXT_INDENT, QUICK_FIX_TEXT_INDENT, 0);
		horizontalLine = new Bullet(ST.BULLET_CUSTOM, range);

		range = new StyleRange();
		range.metrics = new GlyphMetrics(0, 0, ANNOTATION_TEXT_INDENT);
		annotationImage = new Bullet(ST.BULLET_CUSTOM, range);
	}

	/**
	 * Drops references; styleRanges becomes null, so the hover must not present anything after
	 * this.
	 */
	public void dispose() {
		contentType = null;
		configuration = null;
		viewer = null;
		styledText = null;
		styleRanges.clear();
		styleRanges = null;
		markerAnnotationAccess = null;
	}

	@SuppressWarnings("deprecation")
	public String getInformation(ITextViewer textViewer, IRegion hoverRegion) {
		return getHoverInfo(textViewer, hoverRegion);
	}

	@SuppressWarnings("deprecation")
	public IRegion getSubject(ITextViewer textViewer, int offset) {
		return getHoverRegion(textViewer, offset);
	}

	private class InformationPresenterControlCreator implements IInformationControlCreator{
		public IInformationControl createInformationControl(Shell parent) {
			return new CustomInformationControl(parent, new ToolBarManager(SWT.FLAT), AbstractTextHover.this);
		}
	}

	private InformationPresenterControlCreator showInformationControlCreator= null;

	/**
	 * Creates the toolbar-bearing control creator lazily and reuses it.
	 */
	public IInformationControlCreator getInformationPresenterControlCreator() {
		if( showInformationControlCreator==null)
			showInformationControlCreator= new InformationPresenterControlCreator();
		return showInformationControlCreator;
	}

	public Object getInformation2(ITextViewer textViewer, IRegion subject) {
		return getHoverInfo2(textViewer, subject);
	}

	public IInformationControlCreator getHoverControlCreator() {
		return this;
	}

	/**
	 * Hover controls have no toolbar and show the focus message as status text.
	 */
	public IInformationControl createInformationControl(Shell parent) {
		return new CustomInformationControl(parent, this, getFocusMessage());
	};

	public String updatePresentation(Drawable drawable, String hoverInfo, TextPresentation presentation, 
			int maxWidth, int maxHeight) {
		// Both presenter variants copy the recorded link ranges into the presentation and leave
		// the text unchanged.
		for (StyleRange range : styleRanges) {
			presentation.addStyleRange(range);
		}
		return updatePresentation(hoverInfo);
	}

	public String updatePresentation(Display display, String hoverInfo, TextPresentation presentation, 
			int maxWidth, int maxHeight) {
		for (StyleRange range : styleRanges) {
			presentation.addStyleRange(range);
		}
		return updatePresentation(hoverInfo);
	}

	private String updatePresentation(String hoverInfo) {
		return hoverInfo;
	}

	/**
	 * Moves the dotted border from the previously focused link to the new one and puts the caret
	 * at its start; -1 only clears.
	 */
	private void setSelection(int selection) {
		if (!styleRanges.isEmpty()) {
			if (selectedStyleRange > -1) {
				StyleRange oldRange = styleRanges.get(selectedStyleRange); 
				oldRange.borderStyle = SWT.NONE;
			}
			selectedStyleRange = selection;
			if (selectedStyleRange > -1) {
				StyleRange newRange = styleRanges.get(selectedStyleRange);
				newRange.borderStyle = SWT.BORDER_DOT;
				styledText.setCaretOffset(newRange.start);
			}
		}
	}

	private void replaceStyleRanges() {
		if (!styleRanges.isEmpty()) {
			// Reapplies every range in one call covering the first start to the last end, e.g.
			// ranges at 20 with length 10 and at 31 with length 8 give start 20 and length 19.
			StyleRange[] ranges = styleRanges.toArray(new StyleRange[0]);
			int start = ranges[0].start;
			int length = ranges[ranges.length - 1].start + 
			ranges[ranges.length - 1].length - start;
			styledText.replaceStyleRanges(start, length, ranges);
		}
	}

	private String focusMessage = null;
	private String getFocusMessage() {
		// The key binding lookup is cached; if no binding exists the message stays null and the
		// lookup repeats on the next call.
		if (focusMessage == null) {
			IBindingService bindingService = PlatformUI.getWorkbench().getAdapter(IBindingService.class);
			TriggerSequence triggerSequence= bindingService.getBestActiveBindingFor(ITextEditorActionDefinitionIds.SHOW_INFORMATION);
			if (triggerSequence != null) {
				focusMessage = Messages.bind(Messages.AbstractTextHover_FOCUS_INSTRUCTIONS, 
						triggerSequence); 
			}
		}
		return focusMessage;
	}

	/**
	 * Annotations get the preference action aimed at that annotation; other inputs get subclass
	 * actions; update(true) forces the toolbar to refresh.
	 */
	private void updateToolBarManager(ToolBarManager tbManager, Object input) {
		if (input instanceof Annotation) {
			annotationPreferenceAction.setAnnotation((Annotation) input);
			tbManager.add(annotationPreferenceAction);
		}
		else {
			contributeToolBarActions(tbManager, input);
		}
		tbManager.update(true);
	}

	/**
	 * Labels a symbol by its declaration text when it has one, otherwise by its name.
	 */
	private String getName(ISymbol s) {
		if (s.getDecl() != null) {
			return s.getDecl().toString();
		}
		else {
			return s.getName();
		}
	}
}
