/*
 * Shows a source stream in a read-only SourceViewer hover, with problem annotations from the
 * stream's messages and from workspace markers, underlined links into child streams, back and
 * forward navigation, annotation stepping and text search. getHoverInfo2 builds a
 * SourceViewerHoverInput through the abstract getStream, getMessages and getChildStreams.
 * createInformationControl makes a small tip control. Pressing the show-information key from the
 * tip opens a full control with a toolbar, created by a presenter creator. Each
 * CustomInformationControl keeps a stack of inputs whose top is displayed. setInput, link
 * activation and the Back and Forward actions all route through sourceViewerHoverInputChanged,
 * which loads the document and rebuilds the region sets that traversal, toolbar and search read.
 */
package com.ibm.systemz.common.jface.editor;

import com.ibm.systemz.common.editor.cache.CharsetEncoding;
import com.ibm.systemz.common.editor.parse.SectionedLpgLexStream;
import com.ibm.systemz.common.editor.parse.SectionedPrsStream;
import com.ibm.systemz.common.jface.preferences.IPreferenceConstants;
import com.ibm.systemz.common.jface.JFacePlugin;
import com.ibm.systemz.common.jface.Messages;
import com.ibm.systemz.common.jface.editor.extension.IEditorTextHover;
import com.ibm.systemz.common.jface.editor.util.SourceViewerUtil;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

import lpg.runtime.ILexStream;
import lpg.runtime.LexStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.bindings.Trigger;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.AbstractInformationControl;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IInformationControlExtension2;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextPresentationListener;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.information.IInformationProvider;
import org.eclipse.jface.text.information.IInformationProviderExtension2;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.DefaultAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationHoverExtension;
import org.eclipse.jface.text.source.ILineRange;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.LineRange;
import org.eclipse.jface.text.source.OverviewRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.VerticalRuler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.internal.editors.text.EditorsPlugin;
import org.eclipse.ui.keys.IBindingService;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.texteditor.AnnotationPreference;
import org.eclipse.ui.texteditor.DefaultMarkerAnnotationAccess;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.eclipse.ui.texteditor.IUpdate;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.texteditor.MarkerAnnotationPreferences;
import org.eclipse.ui.texteditor.ResourceMarkerAnnotationModel;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;

/**
 * An (abstract) SourceViewerHover will display text, annotations, and text hover based on a given
 * SectionedPrsStream, shown in a read-only text viewer. A Hover will display the text from the
 * stream; it will show the Messages as "annotations" on the hover text; and where there are child
 * streams ("sub-streams") the user will be able to step into those streams (click on them, press
 * Enter on them, etc) and navigate backwards and forwards between them.
 * 
 */
@SuppressWarnings("restriction")
public abstract class AbstractSourceViewerHover implements IEditorTextHover,
		IInformationControlCreator, IInformationProviderExtension2, IPreferenceConstants {
	/**
	 * The editor's viewer, given at construction and kept for subclasses; each hover control
	 * builds its own separate SourceViewer for display.
	 */
	protected ISourceViewer editorViewer = null;
	/**
	 * Created lazily by getInformationPresenterControlCreator and then returned on every later
	 * call.
	 */
	private InformationPresenterControlCreator showInformationControlCreator = null;
	/**
	 * Holds only a weak reference to the control made most recently by any of the creators.
	 * getCurrentInput reads through it, so it must have been set and its referent must still be
	 * alive when that method is called.
	 */
	private WeakReference<CustomInformationControl> currentControl = null;
	/**
	 * Cached focus-instruction text built once by getFocusMessage. It stays null when no key
	 * binding exists, and in that case the lookup runs again on each call.
	 */
	private String focusMessage = null;
	/**
	 * Key binding for the show-information command, set as a side effect of getFocusMessage. The
	 * viewer's key listener compares pressed keys against its triggers.
	 */
	private TriggerSequence showTooltipTriggerSequence;
	/**
	 * Outer-class field shared by every control. It is replaced or cleared on each input change,
	 * and it is non-null only while the shown stream's charset has multi-byte characters.
	 */
	private SosiPresentationManager sosiPresentationManager = null;

  /**
   * Type id of occurrence annotations.
   */
  @SuppressWarnings("nls")
  public static final String OCCURRENCE_ANNOTATION = "org.eclipse.jdt.ui.occurrences";
  /**
   * Preference key, default value and preference node read by isCurrentlyDarkTheme.
   */
  public static final String THEME_ID = "themeid";
  public static final String DEFAULT_THEME_ID = "DEFAULT";
  public static final String ECLIPSE_THEME_PLUGIN_ID = "org.eclipse.e4.ui.css.swt.theme";

	/**
	 * Only stores the editor viewer; controls and inputs are built later, on demand by the hover
	 * framework.
	 */
	public AbstractSourceViewerHover(ISourceViewer editorViewer) {
		this.editorViewer = editorViewer;
	}

	/*
	 * @see com.ibm.systemz.common.jface.editor.extension.IEditorTextHover#setEditor(com.ibm.systemz
	 * .common.jface.editor.CommonSourceEditor)
	 */
	public void setEditor(CommonSourceEditor editor) {

	}

	/**
	 * No plain-text hover is offered; content arrives as an object through getHoverInfo2 and
	 * setInput.
	 */
	@Override
	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
    return null;
	}

	/**
	 * Returns this, so the hover manager creates the tip control through createInformationControl
	 * below.
	 */
	@Override
	public IInformationControlCreator getHoverControlCreator() {
		return this;
	}

	/**
	 * The input constructor calls getStream, getMessages and getChildStreams and fills an
	 * annotation model, so this work runs on every hover request.
	 */
	@Override
	public Object getHoverInfo2(ITextViewer textViewer, IRegion hoverRegion) {
		return new SourceViewerHoverInput(hoverRegion);
	}
	  /**
   * Returns the stream to be viewed by the given {@link IRegion} 
   * @param hoverRegion
   * @return a {@link SectionedPrsStream} to display 
   */
  protected abstract SectionedPrsStream getStream(IRegion hoverRegion);

  /**
   * Returns the messages found for a given {@link SectionedPrsStream}
   * @param stream - a stream to get messages for 
   * @return a {@link TreeMap} containing the messages found
   */
  protected abstract TreeMap<int[], String[]> getMessages(SectionedPrsStream stream);
  
  /**
   * Returns the child streams for a given {@link SectionedPrsStream}
   * @param stream - a stream to find children of 
   * @return a {@link HashMap} containing the child streams
   */
  protected abstract HashMap<IRegion, SectionedPrsStream> getChildStreams(SectionedPrsStream stream);

  /**
   * Returns an IAction to open the displayed stream, added to the hover toolbar
   * @param viewer - the SourceViewer of the hover
   * @return the IAction to open the stream, or null for none
   */
  protected abstract IAction getOpenFileAction(ISourceViewer viewer);
  
  /**
   * Get textFont ID to be able to have child classes implement their own TEXT_FONT pref
   * @return the font ID used for the hover text
   */
  protected abstract String getFontID();
  
  /**
   * Create a configuration for use in hovers
   * @param colorManager
   * @param insideHover - a text hover to be able to show annotations
   * @param insideAnnotationHover - an annotation hover to be able to show annotations
   * @return the CommonSourceViewerConfiguration for the child class
   */
  protected abstract CommonSourceViewerConfiguration createSourceHoverViewerConfiguration(ColorManager colorManager,
      InsideTextHover insideHover, InsideAnnotationHover insideAnnotationHover);

	@Override
	public IInformationControl createInformationControl(Shell parentShell) {
		// This is a small tip-style hover that appears the first time the user
		// hovers over some text. Pressing the show information key from here
		// will switch focus to the full-fledged hover, which appears in
		// getInformationPresenterControlCreator below.
		currentControl = new WeakReference<CustomInformationControl>(new CustomInformationControl(
				parentShell));
		// The control is referenced only weakly here, so the hover manager that receives it
		// decides how long it lives.
		return currentControl.get();
	}


	
	/**
	 * A single hover window. It is either a tip with a status line or a full hover with a toolbar,
	 * and both show the top of the inputs stack in an embedded read-only viewer with rulers.
	 */
	private class CustomInformationControl extends AbstractInformationControl implements
			ITextPresentationListener, IInformationControlExtension2 {
		SourceViewer viewer;
		/**
		 * Either handed in by the tip's presenter creator, so the full hover reuses the tip's
		 * configuration, or created in createContent. It is disposed together with the control.
		 */
		CommonSourceViewerConfiguration simpleConfiguration = null;
		ColorManager colorManager = null;
		SourceViewerDecorationSupport sourceViewerDecorationSupport = null;
		/**
		 * Navigation stack whose top is the displayed input. Most methods peek it, so they assume
		 * setInput has already pushed an entry.
		 */
		private Stack<SourceViewerHoverInput> inputs = new Stack<SourceViewerHoverInput>();
		/**
		 * Inputs popped by Back, waiting to be replayed by Forward; linkActivated clears it.
		 */
		private Stack<SourceViewerHoverInput> backwardsHistory = new Stack<SourceViewerHoverInput>();
		/**
		 * Trimmed text of the find field. While it is non-empty, Next and Previous search for this
		 * text instead of stepping through annotations.
		 */
		private String searchString;
		private SectionedPrsStream stream;
		private Label searchResultMessage;
		private Button caseSensitiveCheckbox;
		BackwardsAction backwards;
		ForwardsAction forwards;
		AnnotationAction next;
		AnnotationAction previous;
		IAction editStreamAction;
		FindField findField;
		Composite middle;
		Group hoverSearchGroup;
		Label annotationIconLabel;
		Label annotationTextLabel;
		/**
		 * Region last chosen by Tab traversal. Null means traversal has not started or has just
		 * left the regions, which decides whether a miss enters at the first or last region or
		 * lets focus move on.
		 */
		IRegion traversalSelection = null;
		/**
		 * Offset of the current search match. It is -1 after a failed directional search and reset
		 * to 0 on each new input or find-text edit.
		 */
		private int startOffset = 0;

		@SuppressWarnings("boxing")
		public CustomInformationControl(Shell parentShell) {
			// tip hover with the focus instructions as status text
			super(parentShell, getFocusMessage());
			// The status text is the focus message. No toolbar is given, so createContent skips
			// all toolbar actions and simpleConfiguration is built from the subclass.
			create();
		}

		@SuppressWarnings("boxing")
		public CustomInformationControl(Shell parentShell, CommonSourceViewerConfiguration config) {
			// modified version of the full hover with Backwards, Forwards,
			// Next/Previous navigation
			super(parentShell, new ToolBarManager(SWT.FLAT));
			// Must be assigned before create(), because create() runs createContent, which builds
			// a new configuration only when this field is still null.
			simpleConfiguration = config;
			create();
		}

		@SuppressWarnings("boxing")
		public CustomInformationControl(Shell parentShell, ToolBarManager tbm) {
			// modified version of the full hover with Backwards, Forwards,
			// Next/Previous navigation
			super(parentShell, new ToolBarManager(SWT.FLAT));
			// Builds a full hover with a fresh flat toolbar; the configuration is created in
			// createContent. InformationPresenterControlCreator uses this constructor.
			create();
		}

		@Override
		public boolean hasContents() {
			// Reports no contents when no input was pushed or the stream has no characters, so an
			// empty hover is not shown.
			if (inputs.isEmpty() || inputs.peek().stream.getInputChars().length <= 0) {
				return false;
			}
			return true;
		}

		@Override
		@SuppressWarnings("boxing")
		public void setInput(Object input) {
			// Inputs of any other type are ignored.
			if (input instanceof SourceViewerHoverInput) {
				// Pushed before the update, because sourceViewerHoverInputChanged and
				// updateToolbar read the top of the stack.
				inputs.push((SourceViewerHoverInput) input);

				sourceViewerHoverInputChanged((SourceViewerHoverInput) input);
				
				// annotationRegions is filled by loadTraversalModels inside the call above. If
				// that call stopped on an IllegalArgumentException the set may still be null,
				// which is why the null check is needed.
				if (inputs.peek().annotationRegions != null && !inputs.peek().annotationRegions.isEmpty()) {
		      try {        
		        IRegion first = inputs.peek().annotationRegions.first();
            int line = inputs.peek().document.getLineOfOffset(first.getOffset());
            line = Math.max(0, line - 2);
            int lineOffset = inputs.peek().document.getLineOffset(line);
  					viewer.revealRange(lineOffset, 0);
          } catch (BadLocationException e) {
            e.printStackTrace();
          }
				}
			}
		}

		@SuppressWarnings("nls")
		@Override
		protected void createContent(Composite parent) {
			// Two-column grid: an icon and text row for annotations, then the viewer spanning both
			// columns, then the search group spanning both columns.
			middle = new Composite(parent, SWT.NONE);
			middle.setBackground(parent.getBackground());
			GridLayout layout = new GridLayout(2, false);
			layout.marginTop = 0;
			layout.marginBottom = 0;
			layout.marginLeft = 0;
			layout.marginRight = 0;
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			layout.verticalSpacing = 0;
			middle.setLayout(layout);

			// label for annotation icon
			annotationIconLabel = new Label(middle, SWT.NONE);
			annotationIconLabel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
			annotationIconLabel.setBackground(parent.getBackground());
			annotationIconLabel.setForeground(parent.getForeground());
			annotationIconLabel.setFont(parent.getFont());
			ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
			annotationIconLabel.setImage(images.getImage(ISharedImages.IMG_OBJS_WARN_TSK));

			// label for annotation text
			annotationTextLabel = new Label(middle, SWT.NONE | SWT.WRAP);
			annotationTextLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			annotationTextLabel.setBackground(parent.getBackground());
			annotationTextLabel.setForeground(parent.getForeground());
			annotationTextLabel.setFont(parent.getFont());
			// Hides and excludes both labels from the layout, so the annotation row takes no
			// space.
			updateAnnotationLabels();

			// this is just to show text, which we don't want to edit
			Composite mainComposite = new Composite(middle, SWT.BORDER);
			FillLayout fillLayout = new FillLayout();
			fillLayout.marginHeight = 0;
			fillLayout.marginWidth = 0;
			mainComposite.setLayout(fillLayout);
			GridData gd = new GridData(GridData.FILL_BOTH);
			gd.horizontalSpan = 2;
			mainComposite.setLayoutData(gd);

			hoverSearchGroup = new Group(middle, SWT.NONE);
			// Three equal columns, filled by FindField with the find text, the case checkbox and
			// the result label.
			hoverSearchGroup.setLayout(new GridLayout(3, true));
			GridData horizontalGD = new GridData(GridData.FILL_HORIZONTAL);
			horizontalGD.horizontalSpan = 2;
			hoverSearchGroup.setLayoutData(horizontalGD);

			colorManager = new ColorManager();
			DefaultMarkerAnnotationAccess annotationAccess = new DefaultMarkerAnnotationAccess();
			// Both rulers are 12 pixels wide. The overview ruler header summarises every type
			// listed in PROBLEM_ANNOTATION_IDS.
			VerticalRuler verticalRuler = new VerticalRuler(12, annotationAccess);
			OverviewRuler overviewRuler = new OverviewRuler(annotationAccess, 12, colorManager);
			for (String id : PROBLEM_ANNOTATION_IDS)
				overviewRuler.addHeaderAnnotationType(id);


			viewer = new SourceViewer(mainComposite, verticalRuler, overviewRuler, true, SWT.BORDER | SWT.H_SCROLL
					| SWT.V_SCROLL);
      viewer.setEditable(false);
			InsideTextHover insideHover = new InsideTextHover();
			InsideAnnotationHover annotationHover = new InsideAnnotationHover();

      // The full hover reuses the tip's configuration; only a control built without one asks the
      // subclass for a new configuration.
      if (simpleConfiguration == null) {
        simpleConfiguration = createSourceHoverViewerConfiguration(colorManager, insideHover, annotationHover);
      }
			// Registered before configure, so every presentation the viewer applies also gets the
			// link styling from applyTextPresentation.
			viewer.addTextPresentationListener(this);
			viewer.configure(simpleConfiguration);
			sourceViewerDecorationSupport = new SourceViewerDecorationSupport(viewer, overviewRuler, annotationAccess, colorManager);
			// set the viewer font to the text font
			Font textFont = JFaceResources.getFont(getFontID());
			viewer.getTextWidget().setFont(textFont);
			// set the viewer background color based on the preferences
			RGB bgc = PreferenceConverter.getColor(EditorsUI.getPreferenceStore(),
					AbstractTextEditor.PREFERENCE_COLOR_BACKGROUND);
			viewer.getTextWidget().setBackground(colorManager.getColor(bgc));
      // A click opens the child stream whose region contains the clicked offset. Both ends count:
      // a region at offset 5 with length 3 matches offsets 5 to 8. getOffsetAtLocation throws
      // IllegalArgumentException when the point is not over a character, and that click is
      // ignored.
      viewer.getTextWidget().addMouseListener(new MouseListener() {
        public void mouseDoubleClick(MouseEvent e) {
          // A double-click is handled the same way as a press.
          mouseDown(e);
        }
        public void mouseDown(MouseEvent e) {
          try {
            int offset = viewer.getTextWidget().getOffsetAtLocation(new Point(e.x, e.y));
            HashMap<IRegion, SectionedPrsStream> childStreams = inputs.peek().childStreams;

            if (null != childStreams && childStreams.size() > 0) {                      
              for (IRegion child : childStreams.keySet()) {

                if (child.getOffset() <= offset && child.getOffset() + child.getLength() >= offset) {
                  linkActivated(childStreams.get(child));
                  return;
                }
              }
            }
          } catch(IllegalArgumentException ex) {
          }
        }
        public void mouseUp(MouseEvent e) {}
      });
      // Tab and Shift+Tab move the selection through traversalRegions, which are ordered by
      // offset. For example, with regions at 10 and 40 and the caret at 12, Tab selects 40. The
      // next Tab finds nothing higher, and because traversalSelection is set, focus leaves and the
      // selection resets to 0.
      viewer.getTextWidget().addTraverseListener(new TraverseListener() {
        public void keyTraversed(TraverseEvent e) {
          
          IRegion newSelection = null;
          
          SourceViewerHoverInput input = inputs.peek();

      		int x = viewer.getSelectedRange().x;
      		int y = viewer.getSelectedRange().y;
          IRegion currentSelection = new Region(x, y);
          
          switch (e.detail) {
            case SWT.TRAVERSE_TAB_NEXT:
              // Keeps focus in the text widget; only the wrap-out branch below sets doit back to
              // true so focus can move on.
              e.doit = false;
              newSelection = input.traversalRegions.higher(currentSelection);
              if (newSelection == null) {
                // When traversal has not started, a miss enters at the first region instead of
                // leaving the widget.
                if (traversalSelection == null && !input.traversalRegions.isEmpty())
                  newSelection = input.traversalRegions.first();
                else {
                  traversalSelection = null;
                  e.doit = true;
                  viewer.setSelectedRange(0, 0);
                }
              }
              break;
            case SWT.TRAVERSE_TAB_PREVIOUS:
              e.doit = false;
              newSelection = input.traversalRegions.lower(currentSelection);
              if (newSelection == null) {
                if (traversalSelection == null && !input.traversalRegions.isEmpty())
                  newSelection = input.traversalRegions.last();
                else {
                  traversalSelection = null;
                  e.doit = true;
                  viewer.setSelectedRange(0, 0);
                }
              }
              break;
            // Enter opens the child whose region contains the selection start x, using the same
            // inclusive bounds as a mouse click.
            case SWT.TRAVERSE_RETURN: {
              HashMap<IRegion, SectionedPrsStream> childStreams = inputs.peek().childStreams;

              if (null != childStreams && childStreams.size() > 0) {                      
                for (IRegion child : childStreams.keySet()) {

                  if (child.getOffset() <= x && child.getOffset() + child.getLength() >= x) {
                    linkActivated(childStreams.get(child));
                    break;
                  }
                }
              }
              break;
            }
          }
          
          // Remembering the chosen region makes the next miss let focus leave rather than wrap
          // around.
          if (newSelection != null) {
            viewer.setSelectedRange(newSelection.getOffset(), newSelection.getLength());
            viewer.revealRange(newSelection.getOffset(), newSelection.getLength());
            traversalSelection = newSelection;
          }
        }
      });
			// When the pressed key matches the natural key of any keystroke in the
			// show-information binding, the viewer's INFORMATION operation runs. The key is
			// consumed so that it does not reach the text widget.
			viewer.getTextWidget().addKeyListener(new KeyListener() {

				@Override
				public void keyPressed(KeyEvent e) {
					if(showTooltipTriggerSequence != null) {
		        // if the key is the  show information keystroke
		        for(Trigger trigger : showTooltipTriggerSequence.getTriggers()) {
		          if(trigger instanceof KeyStroke && ((KeyStroke) trigger).getNaturalKey() == e.keyCode) {
		            // Deferred with asyncExec so that the operation runs after the current key
		            // event has finished.
		            CustomInformationControl.this.getShell().getDisplay().asyncExec(new Runnable() {
		              @Override
		              public void run() {
		              	viewer.doOperation(ISourceViewer.INFORMATION);
		              }
		              });
                e.doit = false;
		            break;
		          }
		        }
		      }
				}

				@Override
				public void keyReleased(KeyEvent e) {
				}
      });

			// Copies every marker annotation preference into the decoration support and then
			// installs it with the editors preference store. Annotations in the hover are then
			// drawn with the editor's colours and styles.
			MarkerAnnotationPreferences annotationPreferences = EditorsPlugin.getDefault().getMarkerAnnotationPreferences();		
			Iterator<?> e = annotationPreferences.getAnnotationPreferences().iterator();
			while (e.hasNext()) {
				AnnotationPreference preference = (AnnotationPreference) e.next();
				sourceViewerDecorationSupport.setAnnotationPreference(preference);
			}
			
			sourceViewerDecorationSupport.install(EditorsPlugin.getDefault().getPreferenceStore());

			// Only full hovers have a toolbar manager. In a tip the action fields stay null, and
			// updateToolbar guards on the same condition.
			if (getToolBarManager() != null) {
				backwards = new BackwardsAction();
				getToolBarManager().add(backwards);
				forwards = new ForwardsAction();
				getToolBarManager().add(forwards);
				next = new AnnotationAction(Messages.AbstractSourceViewerHover_NEXT, true);
				getToolBarManager().add(next);
				previous = new AnnotationAction(Messages.AbstractSourceViewerHover_PREVIOUS, false);
				getToolBarManager().add(previous);

				// The subclass may return null, and then no open action is added.
				editStreamAction = getOpenFileAction(viewer);
				if (editStreamAction != null) {
					getToolBarManager().add(editStreamAction);
				}
				// The FindField constructor already creates its widgets inside hoverSearchGroup;
				// adding it to the toolbar only registers the contribution.
				findField = new FindField();
				getToolBarManager().add(findField);

				getToolBarManager().update(true);
			}

			// Called for its side effect of resolving showTooltipTriggerSequence, which the key
			// listener above reads.
			getFocusMessage();
		}

		/**
		 * Contribution item that creates the find text, the case-sensitivity checkbox and the
		 * result label inside the search group. Its fill is called from the constructor rather
		 * than by the toolbar.
		 */
		public class FindField extends ContributionItem {
			private Text findText;


			public FindField() {
				fill();
			}

			public void fill() {

				findText = new Text(hoverSearchGroup, SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH);
				findText.setMessage(Messages.Hover_FindText);
				findText.setToolTipText(Messages.Hover_FindText_ToolTip);
				GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
				gd.widthHint = 150;
				findText.setLayoutData(gd);

				caseSensitiveCheckbox = new Button(hoverSearchGroup, SWT.CHECK);
				caseSensitiveCheckbox.setText(Messages.Hover_Case_Sensitive);
				searchResultMessage = new Label(hoverSearchGroup, SWT.CENTER);
				// Gives the label an initial width, so later search messages have room without a
				// relayout.
				searchResultMessage.setText("                                   "); //$NON-NLS-1$

				findText.addModifyListener(new ModifyListener() {

					@Override
					public void modifyText(ModifyEvent e) {
						// Every edit restarts the search. It clears the message, stores the
						// trimmed text, refreshes the toolbar so search navigation is enabled, and
						// resets startOffset to 0.
						searchResultMessage.setText(""); //$NON-NLS-1$
						searchString = findText.getText().trim();
						updateToolbar();
						startOffset = 0;
						// Emptying findTextRegions makes the next Next run count as a fresh search
						// from the start of the text.
						inputs.peek().findTextRegions.clear();
					}
					
				});

				findText.addKeyListener(new KeyListener() {

					@Override
					public void keyPressed(KeyEvent e) {
	          // Enter in the find box acts like the Next button, but only while that button is
	          // enabled.
	          if(e.keyCode == SWT.CR && searchString != null && next.isEnabled()) {
	          	next.run();
	          }
					}

					@Override
					public void keyReleased(KeyEvent e) {
					}					
				});	
			}
			
		}

		/**
		 * Shared by setInput, linkActivated, Back and Forward. It loads the document, rebuilds the
		 * region sets, swaps the multi-byte presentation manager, forces a re-presentation and
		 * refreshes the toolbar, in that order.
		 */
		protected void sourceViewerHoverInputChanged(SourceViewerHoverInput inputData) {
			updateAnnotationLabels();
			startOffset = 0;
			try {
	      viewer.setDocument(inputData.document, inputData.annotationModel);
	      // The region sets are rebuilt on every show. Returning to an input therefore recomputes
	      // them from its annotation model and drops its earlier search matches.
	      inputData.loadTraversalModels();
	      
	      // The previous manager's listeners are removed first, so at most one manager styles the
	      // widget at a time.
	      if (sosiPresentationManager != null) {
	        viewer.getTextWidget().removeLineStyleListener(sosiPresentationManager);
	        viewer.getTextWidget().removePaintObjectListener(sosiPresentationManager);
	      }
	
	      ILexStream lexStream = inputData.stream.getILexStream();
	      // Only a SectionedLpgLexStream supplies an encoding cache; any other lex stream yields
	      // null, and then no manager is installed.
	      CharsetEncoding charset = lexStream instanceof SectionedLpgLexStream ? 
	            ((SectionedLpgLexStream) lexStream).cloneCharsetEncodingCache() : null;
	      if (charset != null && charset.containsMultipleByteCharacters()) { 

	        // The anonymous subclass adds the child-link styling to each presentation it computes,
	        // matching what the text presentation listener does for ordinary presentations.
	        sosiPresentationManager = new SosiPresentationManager(charset,
	            (PresentationReconciler) simpleConfiguration.getPresentationReconciler(viewer), viewer) {
	          @Override
	          protected TextPresentation getPresentation(IRegion modelRegion, IDocument document) {
	            TextPresentation tp = super.getPresentation(modelRegion, document);
	            CustomInformationControl.this.applyTextPresentation(tp);
	            return tp;
	          }
	        };
	  
	        viewer.getTextWidget().addLineStyleListener(sosiPresentationManager);
	        viewer.getTextWidget().addPaintObjectListener(sosiPresentationManager);
	
	        viewer.getTextWidget().redraw();
	      } else
	        sosiPresentationManager = null;

	      // Forces a fresh presentation, so that the new input's child links are underlined.
	      viewer.invalidateTextPresentation();
	
	      updateToolbar();
			} catch (IllegalArgumentException iax) {
			  // ignore this
			}
		}

		/**
		 * Opening a child pushes a new input and clears the forward history, so Forward only
		 * replays entries popped by Back since the last link. Data that is not a stream is
		 * ignored.
		 */
		protected void linkActivated(Object data) {
			// called when the user clicks on a hyperlinked area of the hover.
			if (data instanceof SectionedPrsStream) {
				SectionedPrsStream stream = (SectionedPrsStream) data;
				SourceViewerHoverInput newInput = new SourceViewerHoverInput(stream);
				inputs.push(newInput);
				backwardsHistory.clear();
				sourceViewerHoverInputChanged(newInput);
			}
		}

		/**
		 * Back is enabled when more than one input is stacked, and Forward when the history is
		 * non-empty. Next and Previous are enabled only when annotations exist, unless search text
		 * is present. This relies on loadTraversalModels having set annotationRegions.
		 */
		protected void updateToolbar() {
			if (getToolBarManager() != null) {
				backwards.update();
				forwards.update();
				
				boolean annotationsExist = inputs.peek().annotationRegions.size() > 0;
				if (annotationsExist) {
  				next.setToolTipText(Messages.AbstractSourceViewerHover_NEXT);
          previous.setToolTipText(Messages.AbstractSourceViewerHover_PREVIOUS);
				}

				next.setEnabled(annotationsExist);
				previous.setEnabled(annotationsExist);

				if (editStreamAction != null && editStreamAction instanceof IUpdate) {
					((IUpdate) editStreamAction).update();
				}
				
				// update the next/previous toolbar buttons if there is a search string
				if (searchString != null && searchString.length() >= 1) {
					next.setToolTipText(Messages.Hover_Next_Instance);
					next.setEnabled(true);
					previous.setToolTipText(Messages.Hover_Previous_Instance);
					previous.setEnabled(true);
				}
			}
		}

		/**
		 * Always hides the annotation row. It runs once while building the content and again on
		 * every input change.
		 */
		protected void updateAnnotationLabels() {
			// hide the annotation icon and text
			  setLabelVisibility(annotationTextLabel, false);
			  setLabelVisibility(annotationIconLabel, false);
		}

		/**
		 * Intentionally empty; content arrives through setInput instead.
		 */
		@Override
		public void setInformation(String information) {
		}

		/**
		 * Creates the full hover from a tip by passing this control's configuration, so the full
		 * hover shares that configuration.
		 */
		public IInformationControlCreator getInformationPresenterControlCreator() {
			// create the IInformationControl when the show information key is pressed
			// from the tip window. It will then recurse (hover on top of hover)
			return new IInformationControlCreator() {
				public IInformationControl createInformationControl(Shell parent) {
					currentControl = new WeakReference<CustomInformationControl>(new CustomInformationControl(
							parent, simpleConfiguration));
					return currentControl.get();
				}
			};

		}

		@Override
		public void dispose() {
			// The shell is disposed first, and then the configuration, colours and decoration
			// support that the viewer used.
			super.dispose();
			simpleConfiguration.dispose();
			colorManager.dispose();
			sourceViewerDecorationSupport.uninstall();
			sourceViewerDecorationSupport.dispose();
			inputs.clear();
			backwardsHistory.clear();
		}

		/**
		 * Shared by Next and Previous. With search text it searches in its direction. Otherwise
		 * Next moves to the next annotation and wraps to the first, and Previous moves to the
		 * previous annotation and wraps to the last.
		 */
		private class AnnotationAction extends Action {
			private Boolean forward;

			public AnnotationAction(String text, Boolean forward) {
				super(text);
				setToolTipText(text);
				this.forward = forward;
				
				if (forward) {
          setImageDescriptor(JFacePlugin.getDefault().getImageRegistry().getDescriptor("icons/etool16/next_nav.gif")); //$NON-NLS-1$
          setDisabledImageDescriptor(JFacePlugin.getDefault().getImageRegistry().getDescriptor("icons/dtool16/next_nav.gif")); //$NON-NLS-1$
				} else {  // !forward
          setImageDescriptor(JFacePlugin.getDefault().getImageRegistry().getDescriptor("icons/etool16/prev_nav.gif")); //$NON-NLS-1$
          setDisabledImageDescriptor(JFacePlugin.getDefault().getImageRegistry().getDescriptor("icons/dtool16/prev_nav.gif")); //$NON-NLS-1$
				}
			}

			public void run() {
			  
	      Region region;
	      IRegion newSelection = null;
	      // The widget's selection range gives x as the start and y as the length. Only x matters
	      // for higher and lower, because the region sets compare offsets only.
	      Point selection = viewer.getTextWidget().getSelectionRange();
			  region = new Region(selection.x, selection.y);
			  
			  boolean isAnnotationRegionEmpty = inputs.peek().annotationRegions.isEmpty();
			  
			  if (searchString != null && searchString.length() >= 1) {
			  	searchResultMessage.setText(""); //$NON-NLS-1$
			  	findSearchStringInHover();
			  	return;
			  } else if (!isAnnotationRegionEmpty && forward && selection != null) {

			  	// With annotations at 20 and 60 and the caret at 20, higher yields 60. At 60
			  	// nothing is higher, so the selection wraps to 20.
			  	newSelection = inputs.peek().annotationRegions.higher(region);  
          if (newSelection == null) {
            // need to wrap to the first annotation position
            newSelection = inputs.peek().annotationRegions.first(); 
          }   
          
          showSearchString(newSelection.getOffset(), newSelection.getLength());
				  return;
			  } else  { // navigate to previous annotation
			
	        if (selection!= null) {
	          // With the caret at 20 and annotations at 20 and 60, nothing is lower, so the
	          // selection wraps to the last annotation at 60.
	          newSelection = inputs.peek().annotationRegions.lower(region);          
	        }
	        
	        if (newSelection == null) {
	          // need to wrap to the last annotation position        
	          newSelection = inputs.peek().annotationRegions.last();
	        }
        }
	        
        showSearchString(newSelection.getOffset(), newSelection.getLength());
      }
	    
	        
			/**
			 * First checks that the text occurs anywhere, then searches from startOffset in the
			 * action's direction. For example, in "abcab" searching "ab", the first Next finds 0
			 * and the next finds 3. After that, indexOf from 4 fails, so it wraps to 0 and reports
			 * the wrap. Previous from 3 uses lastIndexOf from 2, which gives 0.
			 */
			private void findSearchStringInHover() {
				int searchStringLength = searchString.length();
				int searchStringFirstIndex = -1;
				
				// Has a region already been found?
				boolean isFindTextRegionEmpty = inputs.peek().findTextRegions.isEmpty();
				
			  SourceViewerHoverInput hoverInput = getCurrentInput();
			  Document document = hoverInput.document;
			  String docText = document.get();
			  AnnotationModel annotationModel = hoverInput.annotationModel;			  
			  
			  if (hoverInput != null && docText != null) {

			  	// The annotation model is connected to the document for the search and always
			  	// disconnected in the finally block, including on the early returns.
			  	annotationModel.connect(document);

	        try {

	        	// Find the first index of the search string
	        	searchStringFirstIndex = findSearchStringIndex(searchString, docText, -1, true);
	        	
	        	// Return if the search string is not found
	        	if (searchStringFirstIndex == -1) {
	        		searchResultMessage.setText(Messages.Hover_StringNotFound);
	        		return;
	        	}
	        	// Search in the current direction
	        	startOffset = findSearchStringIndex(searchString, docText, isFindTextRegionEmpty && forward ? -1 : startOffset, forward);
	        	
	        	if(startOffset != -1) {
	        		showSearchString(startOffset, searchStringLength);
	        		return;
	        		
	        	// Wrap search to first occurrence
	        	} else if (!isFindTextRegionEmpty && startOffset == -1 && forward) {
	        		showSearchString(searchStringFirstIndex, searchStringLength);
	        		searchResultMessage.setText(Messages.Hover_WrapSearch);
	        		startOffset = searchStringFirstIndex;
	        		return;
	        		
	        	// Wrap search to last occurrence
	        	} else if (!isFindTextRegionEmpty && startOffset == -1 && !forward) {	        		
	        		// A start of 0 makes findSearchStringIndex search the whole text backwards,
	        		// which gives the last occurrence.
	        		int searchStringLastIndex = findSearchStringIndex(searchString, docText, 0, false);
	        		showSearchString(searchStringLastIndex, searchStringLength);
	        		searchResultMessage.setText(Messages.Hover_WrapSearch);
	        		startOffset = searchStringLastIndex;
	        	}
	        } finally {
	          annotationModel.disconnect(document);
	        }  
			  }
			}
			 
			
			/**
			 * Reveals and selects the range from start to start plus length. The region is
			 * recorded only while search text is active; that makes findTextRegions non-empty,
			 * which marks the search as continuing.
			 */
			private void showSearchString(int startRegion, int searchStringLength) {							
  			viewer.revealRange(startRegion, searchStringLength);
  			viewer.getTextWidget().setSelection(startRegion, startRegion + searchStringLength);
  			
				if (searchString != null && searchString.length() >= 1) {
		      IRegion region = new Region(startRegion, searchStringLength);		      
					inputs.peek().findTextRegions.add(region);				
				}						
				return;
			}

			/**
			 * Unless case-sensitive is checked, both strings are lowercased. Forward uses indexOf
			 * from start plus 1. Backward uses lastIndexOf from start minus 1, or over the whole
			 * text when start is 0. A null search string returns -1.
			 */
			private int findSearchStringIndex(String searchString, String docText, int start, boolean forward) {
				if (searchString != null) {
	        String documentText = docText;
	        String searchText = searchString;
	        if (!caseSensitiveCheckbox.getSelection()) {
	          documentText = documentText.toLowerCase();
	          searchText = searchText.toLowerCase();
	        }
	        
	        // search forward 
	        if (forward) {
	        	 return documentText.indexOf(searchText, start + 1);
	        	
	        // search backward
	        } else if (!forward && (start != 0)) {
        	  return documentText.lastIndexOf(searchText, start - 1);
	        } else if (!forward && (start == 0)) {
        	  return documentText.lastIndexOf(searchText);
        	}
	      }
				return -1;
	    }
    }
		
		/**
		 * Moves the current input onto the forward history and shows the new top. It never pops
		 * the last input, so the stack stays non-empty.
		 */
		private class BackwardsAction extends Action {
			public BackwardsAction() {
				super(Messages.AbstractTextHover_NAVIGATE_BACKWARDS, JFacePlugin.getDefault().getImageRegistry()
						.getDescriptor("icons/etool16/backward_nav.gif")); //$NON-NLS-1$
				setDisabledImageDescriptor(JFacePlugin.getDefault().getImageRegistry()
						.getDescriptor("icons/dtool16/backward_nav.gif")); //$NON-NLS-1$
			}

			@Override
			public void run() {
				super.run();
				if (inputs.size() > 1) {
					backwardsHistory.push(inputs.pop());
					sourceViewerHoverInputChanged(inputs.peek());
				}
			}

			public void update() {
				setEnabled(inputs.size() > 1);

			}
		}

		/**
		 * Replays the most recently popped input. Because linkActivated clears the history, this
		 * works only right after Back.
		 */
		private class ForwardsAction extends Action {
			public ForwardsAction() {
				super(Messages.AbstractTextHover_NAVIGATE_FORWARDS, JFacePlugin.getDefault().getImageRegistry()
						.getDescriptor("icons/etool16/forward_nav.gif")); //$NON-NLS-1$
				setDisabledImageDescriptor(JFacePlugin.getDefault().getImageRegistry()
						.getDescriptor("icons/dtool16/forward_nav.gif")); //$NON-NLS-1$
			}

			@Override
			public void run() {
				super.run();
				if (!backwardsHistory.isEmpty()) {
					inputs.push(backwardsHistory.pop());
					sourceViewerHoverInputChanged(inputs.peek());
				}
			}

			public void update() {
				setEnabled(!backwardsHistory.isEmpty());
			}
		}

		/**
		 * Runs on each text presentation. It underlines every child region with link style in a
		 * theme-dependent colour, then stores the child stream as data on each link-styled range
		 * whose start equals a child's offset.
		 */
		@SuppressWarnings("synthetic-access")
		public void applyTextPresentation(TextPresentation textPresentation) {
			HashMap<IRegion, SectionedPrsStream> childStreams = inputs.peek().childStreams;
			if (null != childStreams && childStreams.size() > 0) {
				for (IRegion child : childStreams.keySet()) {
					StyleRange styleRange = new StyleRange();
					styleRange.underlineStyle = SWT.UNDERLINE_LINK;
					styleRange.underline = true;
					
					// Reads the theme preference again for each child region on each presentation.
					if (isCurrentlyDarkTheme()) {
					  styleRange.underlineColor = colorManager.getColor(new RGB(203, 130, 185));
					} else {
					  styleRange.underlineColor = colorManager.getColor(new RGB(0, 0, 128));
					}
					styleRange.foreground = styleRange.underlineColor;
					styleRange.start = child.getOffset();
					styleRange.length = child.getLength();
					textPresentation.replaceStyleRange(styleRange);
				}
				// The second pass covers all non-default ranges. Only link-underlined ranges
				// starting exactly at a child's offset get a stream attached.
				Iterator<?> i = textPresentation.getNonDefaultStyleRangeIterator();
				while (i.hasNext()) {
					StyleRange range = (StyleRange) i.next();
					if (range.underlineStyle == SWT.UNDERLINE_LINK) {
						for (IRegion child : childStreams.keySet()) {
							if (child.getOffset() == range.start) {
								range.data = childStreams.get(child);
								break;
							}
						}
					}
				}
			}
		}

		/**
		 * exclude removes the label from the grid layout so it takes no space. This requires
		 * GridData layout data, which createContent sets on both labels.
		 */
		private void setLabelVisibility(Label label, boolean visible) {
			label.setVisible(visible);
			GridData gd = ((GridData) label.getLayoutData());
			gd.exclude = !visible;
		}

		@SuppressWarnings("boxing")
		@Override
		public Point computeSizeConstraints(int widthInChars, int heightInChars) {
			// force minimum width / height
			return super.computeSizeConstraints(Math.max(widthInChars, 100), Math.max(heightInChars, 12));
		}

		public SourceViewerHoverInput getCurrentInput() {
			// Throws EmptyStackException when no input has been pushed yet.
			return inputs.peek();
		}
	}

	/**
	 * Resolves the best active binding for the show-information command once and caches the
	 * formatted instruction. With no binding it returns null, so the tip gets no status text.
	 */
	private String getFocusMessage() {
		if (focusMessage == null) {
			IBindingService bindingService = PlatformUI.getWorkbench().getAdapter(
					IBindingService.class);
			showTooltipTriggerSequence = bindingService
					.getBestActiveBindingFor(ITextEditorActionDefinitionIds.SHOW_INFORMATION);
			if (showTooltipTriggerSequence != null) {
				focusMessage = Messages.bind(Messages.AbstractTextHover_FOCUS_INSTRUCTIONS, showTooltipTriggerSequence);
			}
		}
		return focusMessage;
	}

	/**
	 * Builds a full hover with its own toolbar and a configuration created in createContent, and
	 * records it as the current control.
	 */
	private class InformationPresenterControlCreator implements IInformationControlCreator {
		public IInformationControl createInformationControl(Shell parent) {
			currentControl = new WeakReference<CustomInformationControl>(new CustomInformationControl(parent,
					new ToolBarManager(SWT.FLAT)));
			return currentControl.get();
		}
	}

  /**
   * Creates the creator on first use and returns that same instance afterwards.
   */
  @Override
	public IInformationControlCreator getInformationPresenterControlCreator() {
		if (showInformationControlCreator == null) {
			showInformationControlCreator = new InformationPresenterControlCreator();
		}
		return showInformationControlCreator;
	}

	protected SourceViewerHoverInput getCurrentInput() {
		// Delegates to the most recently created control, so it depends on currentControl being
		// set and its referent still being alive.
		return currentControl.get().getCurrentInput();
	}

	/**
	 * One navigation entry: a stream, its messages and child regions, a document holding the
	 * stream's characters and an annotation model. The region sets stay null until
	 * loadTraversalModels runs.
	 */
	public class SourceViewerHoverInput {
		public SectionedPrsStream stream;
		/**
		 * Keys are pairs of start and length, and values hold the message text first and the
		 * annotation type second.
		 */
		public TreeMap<int[], String[]> messages;
		public HashMap<IRegion, SectionedPrsStream> childStreams;
		public TreeSet<IRegion> traversalRegions;
		public TreeSet<IRegion> annotationRegions;
    public TreeSet<IRegion> findTextRegions;
        
		public AnnotationModel annotationModel = null;
		public Document document;

		public SourceViewerHoverInput(IRegion region) {
			// The stream is resolved through the subclass's getStream for the hovered region.
			this(getStream(region));
		}

		@SuppressWarnings("nls")
		public SourceViewerHoverInput(SectionedPrsStream stream) {
			this.stream = stream;
			this.messages = getMessages(stream);
			// The document is built from the input characters of the stream's lex stream, which is
			// cast to LexStream.
			this.document = new Document(new String(((LexStream) stream.getILexStream()).getInputChars()));
			childStreams = getChildStreams(stream);			
      
			// When the file name maps to an existing workspace file, a marker-backed model shows
			// that file's markers. Otherwise an empty plain model is used.
			if (stream.getFileName() != null) {
				IPath path = new Path(stream.getFileName());
				IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);

				if (file != null && file.exists()) {
					annotationModel = new ResourceMarkerAnnotationModel(file);
				}
			}			
			
			if (annotationModel == null) {
				annotationModel = new AnnotationModel();
			}

			for (int[] offsets : messages.keySet()) {
				int start = offsets[0];
				int length = offsets[1];

				// A negative length is turned around. For example, a start of 50 with a length of
				// -10 becomes a start of 40 with a length of 10.
				if (length < 0) {
					start += length;
					length = -length;
				}
				Position position = new Position(start, length);
				String[] messageData = messages.get(offsets);
				// Since the SOURCE (messageData[1]) is the annotation identifier, use it here,
				// or the warning annotation ID if it doesn't exist
				String id = messageData[1] == null ? "org.eclipse.ui.workbench.texteditor.warning" : messageData[1];
				// A non-persistent annotation whose text is the message.
				Annotation messageAnnotation = new Annotation(id, false, messageData[0]);
				
				annotationModel.addAnnotation(messageAnnotation, position);
			}
		}

		/**
		 * Rebuilds the three offset-ordered sets from scratch. The comparator uses offsets only,
		 * so regions with equal offsets count as one and the first added stays. Child regions go
		 * only into traversal; problem annotations go into both traversal and annotation sets.
		 */
		public void loadTraversalModels() {
	    Comparator<IRegion> comparator = new Comparator<IRegion>() {

        @Override
        public int compare(IRegion o1, IRegion o2) {
          return o1.getOffset() - o2.getOffset();
        }     
      };
		  
			annotationRegions = new TreeSet<IRegion>(comparator);
			traversalRegions = new TreeSet<IRegion>(comparator);
			findTextRegions = new TreeSet<IRegion>(comparator);

			for (IRegion child : childStreams.keySet()) {
				traversalRegions.add(child);
			}
			
			@SuppressWarnings("rawtypes")
			Iterator iterator = annotationModel.getAnnotationIterator();

      while (iterator.hasNext()) {
        Annotation a = (Annotation) iterator.next();
				Position p = annotationModel.getPosition(a);
				boolean valid = false;
        // A marker annotation counts as a problem when its marker is a PROBLEM subtype. A
        // CoreException is printed, and the annotation can still qualify by type below.
        if (a instanceof MarkerAnnotation) {
          IMarker marker = ((MarkerAnnotation)a).getMarker();
          try {
        	//Checking marker types
            if (marker.isSubtypeOf(IMarker.PROBLEM)) {
              valid = true;
            }
          } catch (CoreException e) {
            e.printStackTrace();
          }
        }

        // Checking annotation types
        if (!valid && a.getType() != null && IPreferenceConstants.PROBLEM_ANNOTATION_IDS
            .contains(a.getType())) {
				  valid = true;
			  }

				if (valid) {
					traversalRegions.add(new Region(p.getOffset(), p.getLength()));
					annotationRegions.add(new Region(p.getOffset(), p.getLength()));
        } else {
          // Other annotations whose type starts with this prefix get zero-length regions, so
          // navigation places the caret at their start without selecting text.
          if(a.getType() != null && a.getType().startsWith("com.ibm.tpf")) { //$NON-NLS-1$
            // Add zero-length regions for these annotations to the traversal regions
            traversalRegions.add(new Region(p.getOffset(), 0));
            annotationRegions.add(new Region(p.getOffset(), 0));
          }
				}
      }
		}
	}
	
	/**
	 * Hover used inside the hover's own viewer. It shows the text of a problem annotation under
	 * the mouse in a plain label window.
	 */
	protected class InsideTextHover implements ITextHover, ITextHoverExtension {

		@Override
		public IInformationControlCreator getHoverControlCreator() {
			return new HoverlessInformationControlCreator();
		}

		@Override
		public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
      Annotation a = SourceViewerUtil.findAnnotationAtMatchingRegion((ISourceViewer)textViewer, hoverRegion, PROBLEM_ANNOTATION_IDS);
      if (a != null) {
        return a.getText();
      }			
			return null;
		}

		@Override
		public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
			// The hover region is the annotation's full position, so getHoverInfo then finds the
			// annotation whose region matches exactly.
			Position p = SourceViewerUtil.findAnnotationPositionAtOffset((ISourceViewer)textViewer, offset, PROBLEM_ANNOTATION_IDS);
			if (p != null) {
				return new Region(p.getOffset(), p.getLength());
			}
			return null;

		}
	}

	protected class InsideAnnotationHover extends DefaultAnnotationHover implements IAnnotationHoverExtension {
		@Override
    public boolean canHandleMouseCursor() {
			// Reports that its control cannot take the mouse cursor.
			return false;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public IInformationControlCreator getHoverControlCreator() {
			return new HoverlessInformationControlCreator();
		}

		@Override
		public Object getHoverInfo(ISourceViewer sourceViewer, ILineRange lineRange,
				@SuppressWarnings("unused") int visibleNumberOfLines) {
			// Only the start line is used; getHoverLineRange always reports a range of one line.
			return super.getHoverInfo(sourceViewer, lineRange.getStartLine());
		}

		@Override
		public ILineRange getHoverLineRange(ISourceViewer viewer, int lineNumber) {
			return new LineRange(lineNumber, 1);
		}
	}

	/**
	 * Supplies the plain label window used by both inner hovers.
	 */
	public class HoverlessInformationControlCreator implements IInformationControlCreator {
		@Override
		public IInformationControl createInformationControl(Shell parent) {
			return new HoverlessInformationControl(parent);
		}

	}

	/**
	 * A minimal information control: an on-top shell without focus, holding one label in the
	 * system tooltip colours. The colour, focus and size-constraint setters do nothing.
	 */
	public class HoverlessInformationControl implements IInformationControl {

		Shell shell;
		Label label;

		public HoverlessInformationControl(Shell parentShell) {
			// NO_FOCUS keeps the hover's text viewer focused while this label is showing.
			shell = new Shell(parentShell, SWT.NONE | SWT.ON_TOP | SWT.NO_FOCUS);
			Display display = parentShell.getDisplay();
			Color foreground = display.getSystemColor(SWT.COLOR_INFO_FOREGROUND);
			Color background = display.getSystemColor(SWT.COLOR_INFO_BACKGROUND);

			FillLayout fl = new FillLayout();
			fl.marginHeight = 1;
			fl.marginWidth = 2;
			shell.setLayout(fl);
			shell.setForeground(foreground);
			shell.setBackground(background);

			label = new Label(shell, SWT.NONE);
			label.setForeground(foreground);
			label.setBackground(background);

		}

		@Override
		public void addDisposeListener(DisposeListener listener) {
			shell.addDisposeListener(listener);
		}

		@Override
		public void addFocusListener(FocusListener listener) {
			shell.addFocusListener(listener);
		}

		@SuppressWarnings("boxing")
		@Override
		public Point computeSizeHint() {
			// The size is the label's preferred size plus the fill layout margins of 1 and 2
			// pixels.
			return shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		}

		@Override
		public void dispose() {
			label.dispose();
			shell.dispose();
		}

		@Override
		public boolean isFocusControl() {
			// Counts as focused only while its shell is the display's active shell.
			if (shell.getDisplay().getActiveShell() == shell)
				return true;
			return false;
		}

		@Override
		public void removeDisposeListener(DisposeListener listener) {
			shell.removeDisposeListener(listener);
		}

		@Override
		public void removeFocusListener(FocusListener listener) {
			shell.removeFocusListener(listener);
		}

		@Override
		public void setBackgroundColor(@SuppressWarnings("unused") Color background) {

		}

		@Override
		public void setFocus() {

		}

		@Override
		public void setForegroundColor(@SuppressWarnings("unused") Color foreground) {

		}

		@Override
		public void setInformation(String information) {
			label.setText(information);

		}

		@Override
		public void setLocation(Point location) {
			shell.setLocation(location);
		}

		@Override
		public void setSize(int width, int height) {
			shell.setSize(width, height);
		}

		@Override
		public void setSizeConstraints(@SuppressWarnings("unused") int maxWidth,
				@SuppressWarnings("unused") int maxHeight) {

		}

		@Override
		public void setVisible(boolean visible) {
			shell.setVisible(visible);
		}

	}

	/**
	 * Information provider for the inner viewer. The subject is the position of the problem
	 * annotation at an offset, and the information is that annotation's text.
	 */
	public class InsideInformationProvider implements IInformationProvider {
		@Override
		public String getInformation(ITextViewer textViewer, IRegion subject) {
      Annotation a = SourceViewerUtil.findAnnotationAtMatchingRegion((ISourceViewer)textViewer, subject, PROBLEM_ANNOTATION_IDS);
      if (a != null) {
        return a.getText();
      }			
      return null;
		}

		@Override
		public IRegion getSubject(ITextViewer textViewer, int offset) {
      Position p = SourceViewerUtil.findAnnotationPositionAtOffset((ISourceViewer)textViewer, offset, PROBLEM_ANNOTATION_IDS);
      if (p != null) {
        return new Region(p.getOffset(), p.getLength());
      }
      return null;
		}
	}
	
	public boolean isCurrentlyDarkTheme() {
    IEclipsePreferences theme_prefs = InstanceScope.INSTANCE
        .getNode(ECLIPSE_THEME_PLUGIN_ID);

    // A missing preference falls back to DEFAULT, which is not dark.
    String currentThemeID = theme_prefs.get(THEME_ID, DEFAULT_THEME_ID);
    // Any theme id containing "dark" counts as dark; the match is case-sensitive.
    if (currentThemeID.indexOf("dark") != -1) {
      return true;
    }
	  
	  return false;
	}
}
