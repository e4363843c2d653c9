/*
 * An abstract Eclipse source editor that places a column ruler above the text viewer and a hex
 * edit line below it, adds folding through ProjectionSupport, and keeps line-start and line-end
 * navigation inside the code margins of the sequence number strategy. createPartControl builds the
 * widget tree and wires the ruler synchronizer, margin painters and encoding. doSetInput and
 * configureEncoding push the parse resource, edit resource and a fresh CharsetEncoding into the
 * viewer configuration, hex widget, ruler and caret margin painters. One selectionChanged method
 * serves both the viewer's post-selection events and the outline page's selections. For remote
 * temporary files, doSave keeps the UI thread pumping events until a helper thread parked on the
 * subsystem's monitor is woken or the connection fails.
 */
package com.ibm.systemz.common.jface.editor;

import com.ibm.etools.common.navigator.core.CommonNavigatorPlugin;
import com.ibm.etools.common.navigator.extensionpoints.IAutoSaveController;
import com.ibm.ftt.common.language.manager.outline.MarkElement;
import com.ibm.ftt.common.logging.LogUtil;
import com.ibm.ftt.common.tracing.Trace;
import com.ibm.systemz.common.jface.JFacePlugin;
import com.ibm.systemz.common.jface.Messages;
import com.ibm.systemz.common.editor.cache.CharsetEncoding;
import com.ibm.systemz.common.jface.preferences.IPreferenceConstants;
import com.ibm.systemz.common.jface.Tracer;
import com.ibm.systemz.common.jface.editor.actions.BlockPasteAction;
import com.ibm.systemz.common.jface.editor.extension.IEditorOutlinePage;
import com.ibm.systemz.common.jface.editor.extension.IEditorTextHover;
import com.ibm.systemz.common.jface.editor.includedfile.IncludedFileEditManager;
import com.ibm.systemz.common.jface.editor.parse.AbstractAnnotationAndMarkerManager;
import com.ibm.systemz.common.jface.editor.util.SourceViewerUtil;
import com.ibm.systemz.common.jface.hexwidget.CharacterSubstitution;
import com.ibm.systemz.common.jface.hexwidget.HexEditLineWidget;
import com.ibm.systemz.common.jface.hexwidget.TextToHexConversionUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import lpg.runtime.IToken;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.link.LinkedModeModel;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.projection.IProjectionListener;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.rse.core.SystemResourceManager;
import org.eclipse.rse.core.model.ISystemRegistry;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.subsystems.files.core.SystemIFileProperties;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.IShowInSource;
import org.eclipse.ui.part.IShowInTargetList;
import org.eclipse.ui.part.ShowInContext;
import org.eclipse.ui.services.IDisposable;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * <p>Component of the common source code editor.</p>
 * <p>Adds sequence number handling, folding, a horizontal ruler and a hex edit line to the text editor.</p>
 */
public abstract class CommonSourceEditor extends CommonTextEditor implements ISelectionChangedListener, IProjectionListener {

	public static final String copyright = "Licensed Materials - Property of Example Vendor " +  //$NON-NLS-1$
		"5724T07 (C) Copyright Example Vendor 2010, 2023 " + //$NON-NLS-1$
		"All Rights Reserved. US Government Users " + //$NON-NLS-1$
		"Restricted Rights - Use, duplication or " + //$NON-NLS-1$
		"disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$
		"Contract with Example Vendor."; //$NON-NLS-1$
	
	/**
	 * Editor ids of the property group form editors; fileIsSplit skips editors with either id when
	 * it counts editors open on a file.
	 */
	private static final String localPropertyGroupId = "com.ibm.ftt.ui.properties.editor.LocalPropertyGroupFormEditor";
	private static final String remotePropertyGroupId = "com.ibm.ftt.ui.properties.editor.PropertyGroupFormEditor";
	
	/**
	 * Helper thread that parks on the subsystem's monitor so doSave can tell when someone calls
	 * notify on that subsystem. doSave starts it, polls isReady before saving, and then polls
	 * isDone while it pumps UI events.
	 */
	private class WaitThread extends Thread {

		/**
		 * Becomes true inside the synchronized block, just before wait; doSave busy-waits on it
		 * before calling super.doSave.
		 */
		private boolean ready = false;
		/**
		 * Becomes true once wait returns, whether by notify or by interrupt; this ends the event
		 * loop in doSave.
		 */
		private boolean done = false;
		private ISubSystem subSystem;

		public WaitThread(ISubSystem subSystem) {
			this.subSystem = subSystem;
		}
		
		@Override
		public void run() {
			
			// ready is set while this thread holds the monitor. Any notifyAll on the subsystem
			// must also hold that monitor, so it cannot run until wait has released it, and a
			// notify sent after doSave sees ready is not lost.
			synchronized (subSystem) {
		    	ready = true;
		    	try {
					subSystem.wait();
				} catch (InterruptedException e) {
					// ignore: thread stopped
				}
		    	done = true;
		    }
		}
		
		public boolean isReady(){
			return ready;
		}
		
		public boolean isDone(){
			return done;
		}
	};
	
    /**
     * Helpers released in dispose: the sequence number strategy added by the constructor, the
     * viewer added by createSourceViewer, and the ruler synchronizer added by createPartControl.
     * dispose sets the vector to null once it has released them.
     */
    protected Vector<IDisposable> disposables = new Vector<IDisposable>();
    /**
     * Filled by configureMargins during createPartControl and null before that;
     * setBlockSelectionMode iterates it without a null check, so it needs the part control to
     * exist.
     */
    protected Vector<ToggleableMarginPainter> marginPainters = null;
    /**
     * Created by the overridable factory in the constructor, handed to the viewer configuration
     * and the viewer in createPartControl, and set to null in dispose.
     */
    protected SequenceNumberAutoEditStrategy sequenceNumberAutoEditStrategy = null;
	/**
	 * Replaced by a new instance on every configureEncoding call; the line start and end helpers
	 * use it to turn byte margins into character offsets.
	 */
	protected CharsetEncoding encodingCache = null;
	/**
     * Outline view page.
     * @see IEditorOutlinePage
     */
    protected IEditorOutlinePage outlinePage = null;
    /**
     * Created in the constructor, passed to the horizontal ruler, and disposed in dispose.
     */
    protected ColorManager colorManager;
    
    //The folding support
    private ProjectionSupport projectionSupport = null;
    /**
     * The horizontal ruler composite.
     */
    private HorizontalRuler horizontalRuler = null;
    /**
     * The synchronizer for the horizontal ruler.
     */
    private ScrollableSynchronizer horizontalRulerSynchronizer = null;
    /**
     * Lies in the last row of the middle composite, below the viewer; setHexEditWidgetVisible
     * shows and hides it.
     */
    private HexEditLineWidget hexEditWidget = null;
    private Composite middle; // Composite between the main Eclipse layout and the bottom composite
    private Composite bottom; //The Composite that holds the ruler and viewer composites
    
	/**
	 * Command identifiers that actions and key bindings refer to; in this class only
	 * BLOCK_PASTE_CMD is assigned, to the block paste action in createActions.
	 */
	public static final String OPEN_DECLARATION_CMD = "com.ibm.systemz.common.editor.jface.open.declaration.cmd"; //$NON-NLS-1$
	public static final String OPEN_CALL_HIERARCHY_CMD = "com.ibm.systemz.common.editor.jface.open.call.hierarchy.cmd"; //$NON-NLS-1$
	public static final String GOTO_NEXT_ELEMENT_CMD = "com.ibm.systemz.common.editor.jface.next.element.cmd"; //$NON-NLS-1$
	public static final String GOTO_PREVIOUS_ELEMENT_CMD = "com.ibm.systemz.common.editor.jface.previous.element.cmd"; //$NON-NLS-1$
	public static final String OPEN_PERFORM_HIERARCHY_CMD = "com.ibm.systemz.common.editor.jface.open.perform.hierarchy.cmd"; //$NON-NLS-1$
	public static final String OPEN_LANGUAGE_SENSITIVE_HELP_CMD = "com.ibm.systemz.common.editor.jface.language.sensitive.help.cmd"; //$NON-NLS-1$
	public static final String REMOVE_NOISE_WORDS_CMD = "com.ibm.systemz.common.editor.jface.remove.noise.words.cmd"; //$NON-NLS-1$
	public static final String RENAME_CMD = "com.ibm.systemz.common.editor.jface.rename.cmd"; //$NON-NLS-1$
	public static final String SHOW_EXPANDED_SOURCE_CMD = "com.ibm.systemz.common.editor.jface.show.expanded.source.cmd"; //$NON-NLS-1$
	public static final String TOGGLE_COMMENT_CMD = "com.ibm.systemz.common.editor.jface.toggle.comment.cmd"; //$NON-NLS-1$
	public static final String TOGGLE_COMMENT_CMD2 = "com.ibm.systemz.common.editor.jface.toggle.comment2.cmd"; //$NON-NLS-1$
	public static final String BLOCK_PASTE_CMD = "com.ibm.systemz.common.editor.jface.block.paste.cmd"; //$NON-NLS-1$
	public static final String SEQNUM_RENUMBER_CMD = "com.ibm.systemz.common.editor.jface.seqnum.renumber.cmd"; //$NON-NLS-1$
	public static final String SEQNUM_UNNUMBER_CMD = "com.ibm.systemz.common.editor.jface.seqnum.unnumber.cmd"; //$NON-NLS-1$
	public static final String ENABLE_SEQNUM_MANAGEMENT_CMD = "com.ibm.systemz.common.editor.jface.seqnum.enable.management.cmd"; //$NON-NLS-1$
	public static final String CREATE_COPYBOOK_CMD = "com.ibm.systemz.common.editor.jface.create.copybook.cmd"; //$NON-NLS-1$
	public static final String HIGHLIGHT_IDENTIFY_UNUSED_CMD = "com.ibm.systemz.common.editor.jface.highlight.identify.unused.cmd"; //$NON-NLS-1$
	public static final String UNHIGHLIGHT_IDENTIFY_UNUSED_CMD = "com.ibm.systemz.common.editor.jface.unhighlight.identify.unused.cmd"; //$NON-NLS-1$
	public static final String REMOVE_IDENTIFY_UNUSED_CMD = "com.ibm.systemz.common.editor.jface.remove.identify.unused.cmd"; //$NON-NLS-1$
	public static final String CREATE_PROGRAM_CMD = "com.ibm.systemz.common.editor.jface.create.program.cmd"; //$NON-NLS-1$
	public static final String EXTRACT_PARAGRAPH_CMD =  "com.ibm.systemz.common.editor.jface.extract.paragraph.cmd"; //$NON-NLS-1$
	public static final String TOGGLE_MARK_OCCURRENCES_CMD = "com.ibm.systemz.common.editor.jface.toggle.mark.occurrences.cmd"; //$NON-NLS-1$
	public static final String TOGGLE_HEX_EDIT_CMD = "com.ibm.systemz.common.editor.jface.toggle.hex.edit.cmd"; //$NON-NLS-1$
	public static final String PREPROCESSOR_MANUAL_SYNC_CMD = "com.ibm.systemz.common.editor.jface.preproc.run.cmd"; //$NON-NLS-1$
	public static final String PREPROCESSOR_OTHER_SYNC_CMD = "com.ibm.systemz.common.editor.jface.preproc.other.cmd"; //$NON-NLS-1$
	public static final String PREPROCESSOR_CLEAR_CMD = "com.ibm.systemz.common.editor.jface.preproc.clear.cmd"; //$NON-NLS-1$
	public static final String FORMAT_CMD = "com.ibm.systemz.common.editor.jface.format.cmd"; //$NON-NLS-1$
	public static final String FIND_ALL_CMD =  "com.ibm.systemz.common.editor.jface.find.all.cmd"; //$NON-NLS-1$
    public static final String REFRESH_CMD =  "com.ibm.systemz.common.editor.jface.refresh.cmd"; //$NON-NLS-1$
    public static final String SHOW_DEADCODE_CMD = "com.ibm.systemz.common.editor.jface.show.deadcode.cmd"; //$NON-NLS-1$
	public static final String SHOW_SELECTED_ONLY_CMD = "com.ibm.systemz.common.editor.jface.toggle.show.selected.only.cmd"; //$NON-NLS-1$
	public static final String SURROUND_QUICK_MENU_CMD = "com.ibm.systemz.common.editor.jface.surroundwith.quickmenu.cmd"; //$NON-NLS-1$
	public static final String SOURCE_QUICK_MENU_CMD = "com.ibm.systemz.common.editor.jface.source.quickmenu.cmd"; //$NON-NLS-1$
	public static final String JOB_MENU_CMD = "com.ibm.systemz.common.editor.jface.source.jobmenu.cmd"; //$NON-NLS-1$
	public static final String REFACTOR_QUICK_MENU_CMD = "com.ibm.systemz.common.editor.jface.refactor.quickmenu.cmd"; //$NON-NLS-1$
	public static final String QUICK_OUTLINE_CMD = "com.ibm.systemz.common.editor.jface.quick.outline.cmd"; //$NON-NLS-1$
	public static final String VALIDATE_CMD = "com.ibm.systemz.common.editor.jface.validate.cmd"; //$NON-NLS-1$
	
		
	/**
	 * Key under which createActions registers the block paste action and under which
	 * fillContextMenu looks it up again.
	 */
	public static final String BLOCK_PASTE_ACTION = "com.ibm.systemz.common.editor.jface.action.block.paste"; //$NON-NLS-1$
	public static final String RETARGETABLE_ACTION_SUFFIX = ".retargetable"; //$NON-NLS-1$
	
    
    // Set while folding is disabled so the folding regions are recomputed when it is enabled again
    private boolean projectionsDisabled = false;
    
	/**
	 * Constructor
	 */
	public CommonSourceEditor() {
		// The factory is a virtual call made from the constructor, so an override runs before the
		// subclass's own field initializers have run.
		sequenceNumberAutoEditStrategy = createSequenceNumberAutoEditStrategy();
		disposables.add(sequenceNumberAutoEditStrategy);
		
		// The ruler built in createPartControl receives this manager, so it must exist before the
		// part control is created.
		colorManager = new ColorManager();
	}
	
	/**
	 * Overwrite mode is reported simply as the negation of insert mode.
	 */
	public boolean isInOverwriteMode() {
		return !isInInsertMode();
	}
	
	/**
	 * Create the SequenceNumberAutoEditStrategy instance.
	 * @return SequenceNumberAutoEditStrategy instance.
	 */
	protected SequenceNumberAutoEditStrategy createSequenceNumberAutoEditStrategy() {
		return new SequenceNumberAutoEditStrategy();
	}
	
	public SequenceNumberAutoEditStrategy getSequenceNumberAutoEditStrategy() {
		return sequenceNumberAutoEditStrategy;
	}
	
	/**
	 * Builds a one-column grid named middle with three rows: the horizontal ruler, the bottom
	 * composite that holds the viewer, and the hex edit line. Widgets are placed in rows in
	 * creation order, so the order of creation sets the layout. The sequence number strategy is
	 * handed to the viewer configuration before the viewer is created here.
	 */
	@Override
	public void createPartControl(Composite parent) {
		
		((CommonSourceViewerConfiguration)this.getSourceViewerConfiguration()).setSequenceNumberAutoEditStrategy(sequenceNumberAutoEditStrategy);
		
		middle = new Composite(parent, SWT.NONE);
		GridLayout middleLayout = new GridLayout();
		middleLayout.numColumns = 1;
		// Zero vertical spacing keeps the ruler flush against the top of the text area.
		middleLayout.verticalSpacing = 0;
		middle.setLayout(middleLayout);
		
		// Created before bottom, so the ruler takes the first grid row, above the text.
		horizontalRuler = new HorizontalRuler(middle, SWT.NONE, colorManager);
		
		bottom = new Composite(middle, SWT.NONE);
		FillLayout bottomLayout = new FillLayout(SWT.HORIZONTAL);
		
		bottom.setLayout(bottomLayout);
		// FILL_BOTH together with the two grab flags lets the viewer row take all spare space,
		// while the ruler and hex rows keep their preferred heights.
		GridData gd = new GridData(GridData.FILL_BOTH);
		
		gd.grabExcessHorizontalSpace=true;
		gd.grabExcessVerticalSpace=true;
		bottom.setLayoutData(gd);
		
		//Create the viewer
		super.createPartControl(bottom);
		
		// Created after bottom, so it sits beneath the viewer; its width comes from the maximum
		// line length of the editor support.
		hexEditWidget = new HexEditLineWidget(middle, this, editorSupport.getMaximumLineLength());
	
		// Lays out once here so the viewer has real bounds before the strategy, folding and ruler
		// are attached to it below.
		bottom.layout(true);
		middle.layout(true);
		// install the sequence number auto edit strategy on the viewer
		SourceViewerUtil.configureAutoEditStrategy(sequenceNumberAutoEditStrategy, getSourceViewer());
		
		// The strategy receives the editor so it can read editor state when it edits text.
		sequenceNumberAutoEditStrategy.setTextEditor(this);
				
		IEditorInput input = getEditorInput();
		// The record-length margin is set only for workspace file inputs that have editor support;
		// other inputs keep the strategy's default.
		if (input != null && ((input instanceof IFileEditorInput)) && (getEditorSupport() != null)) {
			sequenceNumberAutoEditStrategy.setLrecMargin(getEditorSupport().getMaximumLineLength());
		}
		
		
		// The cast holds because createSourceViewer returns a CommonProjectionViewer, which is a
		// ProjectionViewer.
		ProjectionViewer viewer = (ProjectionViewer)getSourceViewer();
		projectionSupport = new ProjectionSupport(viewer, getAnnotationAccess(), getSharedColors());
		// hover control for the summary of collapsed regions
		projectionSupport.setHoverControlCreator(new IInformationControlCreator() {
			@Override
			public IInformationControl createInformationControl(Shell shell) {
				return new DefaultInformationControl(shell);
			}
		});
		// Problem annotation types are summarized on a collapsed region, so errors hidden inside a
		// fold still show on its folded line.
		for(String annotationID : IPreferenceConstants.PROBLEM_ANNOTATION_IDS){
			projectionSupport.addSummarizableAnnotationType(annotationID);
		}
		projectionSupport.install();
		// TOGGLE turns folding on after install. This enable fires projectionEnabled, but
		// projectionsDisabled is still false, so folding regions are not recomputed at this point.
		viewer.doOperation(ProjectionViewer.TOGGLE);
		
		horizontalRuler.setMarginR(editorSupport.getMarginR());
		// The ruler's first column is offset by the text widget's left margin plus one so its
		// column marks line up with the text.
		horizontalRuler.initialize(getVerticalRuler(), viewer.getTextWidget().getLeftMargin() + 1,
				viewer.getTextWidget().getFont(), getFontPropertyPreferenceKey());
		// Keeps the ruler aligned with the text as the widget scrolls sideways; it goes into
		// disposables so it is released with the editor.
		horizontalRulerSynchronizer = new ScrollableSynchronizer(viewer.getTextWidget(), horizontalRuler);
		disposables.add(horizontalRulerSynchronizer);
		
		hexEditWidget.initialize(viewer.getTextWidget().getFont(), getFontPropertyPreferenceKey());
		
		// A second layout is needed because the ruler and the hex widget only now have fonts,
		// which change their preferred heights.
		bottom.layout(true);
		middle.layout(true);
		
		marginPainters = configureMargins(viewer);
		
		// doSetInput runs before the part control exists, when the synchronizer, hex widget and
		// painters are still null and are skipped. This call pushes the encoding into them now
		// that they exist.
		configureEncoding();
		
		// Post-selection events from the viewer arrive in selectionChanged as ITextSelection; they
		// drive the hex line and outline synchronization.
		viewer.addPostSelectionChangedListener(this);
	}
	
	/**
	 * @see AbstractDecoratedTextEditor#createSourceViewer(Composite, IVerticalRuler, int)
	 */
	@Override
	protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler ruler, int styles) {
		
		// The inherited annotation access and overview ruler fields are filled before the viewer
		// is built, because the viewer constructor receives getOverviewRuler().
		fAnnotationAccess = createAnnotationAccess();
		fOverviewRuler = createOverviewRuler(getSharedColors());
		
		ISourceViewer viewer = new CommonProjectionViewer(parent, ruler, getOverviewRuler(), isOverviewRulerVisible(), styles);
		// ensure decoration support has been created and configured.
		
		getSourceViewerDecorationSupport(viewer);
		// The viewer is disposed through the disposables list, which relies on
		// CommonProjectionViewer implementing IDisposable.
		disposables.add((IDisposable)viewer);	
		((ProjectionViewer)viewer).addProjectionListener(this);
		return viewer;
	}
	
	/**
	 * Create additional editor actions.
	 */
	@Override
	protected void createActions() {
		// Replaces the standard line start and line end actions, both the move variants (false)
		// and the select variants (true), so Home and End stop at the code margins rather than at
		// the sequence number columns.
		super.createActions();
		
		IAction action = new LineEndAction(getViewer().getTextWidget(), 
		    false) {
		    // Inside a linked-mode edit the default positioning applies, so linked positions are
		    // navigated normally; otherwise the code-area end is used.
		    protected int getLineEndPosition(IDocument document, String line, int length, int offset) {
		        // Do NOT go to the end of line content if in link mode
		        if (LinkedModeModel.getModel(document, offset)!= null) {
		            return super.getLineEndPosition(document, line, length, offset);
		        }
		        return getLineEndMinusSequenceNumbers(line, length);
		    }
		};
		action.setActionDefinitionId("org.eclipse.ui.edit.text.goto.lineEnd"); //$NON-NLS-1$
		setAction("org.eclipse.ui.edit.text.goto.lineEnd",  //$NON-NLS-1$
		    action);
		
		// Same linked-mode rule as the line end action, but for the start of the code area.
		action = new LineStartAction(getViewer().getTextWidget(), false) {
		    protected int getLineStartPosition(IDocument document, String line, int length, int offset) {
		        // Do NOT go to the start of line content if in link mode
		        if (LinkedModeModel.getModel(document, offset)!= null) {
		            return super.getLineStartPosition(document, line, length, offset);
		        }
		        return getLineStartMinusSequenceNumbers(line, length);
		    }
		};
		action.setActionDefinitionId("org.eclipse.ui.edit.text.goto.lineStart"); //$NON-NLS-1$
		setAction("org.eclipse.ui.edit.text.goto.lineStart",  //$NON-NLS-1$
		    action);
		
		action = new LineEndAction(getViewer().getTextWidget(), true) {
		    protected int getLineEndPosition(IDocument document, String line, int length, int offset) {
                // Do NOT go to the end of line content if in link mode
                if (LinkedModeModel.getModel(document, offset)!= null) {
                    return super.getLineEndPosition(document, line, length, offset);
                }
		        return getLineEndMinusSequenceNumbers(line, length);
		    }
		};
		action.setActionDefinitionId("org.eclipse.ui.edit.text.select.lineEnd"); //$NON-NLS-1$
		setAction("org.eclipse.ui.edit.text.select.lineEnd",  //$NON-NLS-1$
		    action);
		
		action = new LineStartAction(getViewer().getTextWidget(), true) {
		    protected int getLineStartPosition(IDocument document, String line, int length, int offset) {
                // Do NOT go to the start of line content if in link mode
                if (LinkedModeModel.getModel(document, offset)!= null) {
                    return super.getLineStartPosition(document, line, length, offset);
                }
                return getLineStartMinusSequenceNumbers(line, length);
    		}
		};
		action.setActionDefinitionId("org.eclipse.ui.edit.text.select.lineStart"); //$NON-NLS-1$
		setAction("org.eclipse.ui.edit.text.select.lineStart", action); //$NON-NLS-1$

		// The hover for the default content type gets a reference back to this editor when it
		// supports one.
		ITextHover hover = getSourceViewerConfiguration().getTextHover(getSourceViewer(), 
				IDocument.DEFAULT_CONTENT_TYPE);
		if (hover instanceof IEditorTextHover) {
			((IEditorTextHover)hover).setEditor(this);
		}

		// Loads the "plugin" bundle from the classpath; the "BLOCK_PASTE." prefix selects the
		// action's label keys within it. ResourceBundle.getBundle throws MissingResourceException
		// if the bundle cannot be found.
		ResourceBundle pluginResourceBundle = ResourceBundle.getBundle("plugin"); //$NON-NLS-1$
		BlockPasteAction blockPasteAction = new BlockPasteAction(pluginResourceBundle, "BLOCK_PASTE.", this);
		blockPasteAction.setActionDefinitionId(BLOCK_PASTE_CMD);
		setAction(BLOCK_PASTE_ACTION,blockPasteAction);
	}
	
	/**
	 *  Dispose all resources used by this editor.
	 */
	@Override
	public void dispose() {
		
		// Releases in turn the configuration, the listed disposables, margin painters, colors,
		// ruler, folding support, hex widget, viewer listeners and outline page, and finally calls
		// super.dispose.
		Tracer.trace(CommonSourceEditor.class, 1, "dispose()"); //$NON-NLS-1$
		
		if (getSourceViewerConfiguration() instanceof IDisposable) {
			((IDisposable)getSourceViewerConfiguration()).dispose();
		}
		if (disposables != null) {
			for (IDisposable disposable: disposables) {
				if (disposable != null)
					disposable.dispose();
			}
			// Clearing and nulling the list makes a repeated dispose skip the loop, so no helper
			// is disposed twice.
			disposables.clear();
			disposables = null;
		}
		if (marginPainters != null) {
			for (ToggleableMarginPainter painter: marginPainters) {
				if (painter != null)
					painter.dispose();
			}
			marginPainters.clear();
			marginPainters = null;
		}
		if (colorManager != null){
			colorManager.dispose();
			colorManager = null;
		}
		if (horizontalRuler != null) {
			horizontalRuler.dispose();
			horizontalRuler = null;
		}
		if (projectionSupport != null) {
			projectionSupport.dispose();
			projectionSupport = null;
		}
		sequenceNumberAutoEditStrategy = null;
		if (hexEditWidget != null) {
			hexEditWidget.dispose();
			hexEditWidget = null;
		}
		// Both listeners were added in createPartControl and createSourceViewer; they are removed
		// so the viewer stops calling back into a disposed editor.
		if (getSourceViewer() instanceof ProjectionViewer) {
			((ProjectionViewer)getSourceViewer()).removePostSelectionChangedListener(this);
			((ProjectionViewer)getSourceViewer()).removeProjectionListener(this);
		}
		if (outlinePage!= null) {
			// This editor registered itself on the outline page when it created the page in
			// getAdapter.
			outlinePage.removeSelectionChangedListener(this);
			outlinePage = null;
		}
		super.dispose();
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter){
		
		// The outline page is created lazily by editor support and then cached. If creation
		// throws, the field stays null and null is returned, so the next request tries again; with
		// no editor support, null is returned.
		if (IContentOutlinePage.class.equals(adapter)){
			if ((outlinePage == null) 
					&& (editorSupport != null)) {
				try{
					outlinePage = editorSupport.createOutlinePage(this); 
					outlinePage.addSelectionChangedListener(this);
				}
				catch (Exception e){
					Tracer.trace(this, 1, "Unable to create MvsLpexContentOutlinePage; parser not available for this language. " + e.getMessage());
				}
			}
			return outlinePage;
		}
		// The reconciler comes from the viewer configuration, not from the viewer.
		if (IReconciler.class.equals(adapter)) {
			return ((CommonSourceViewerConfiguration) getSourceViewerConfiguration()).getReconciler();
		}
		// When folding support yields no model, control falls through to super.getAdapter, because
		// the else-if branches below are skipped.
		if (ProjectionAnnotationModel.class.equals(adapter)) {
			if (projectionSupport != null) {
				Object retval =  projectionSupport.getAdapter(getSourceViewer(), adapter);
				if(retval != null) {
					return retval;
				}
			}
		}
		else if(IShowInTargetList.class.equals(adapter)) {
			// Show In from this editor offers the Outline view as its only target.
			return new IShowInTargetList() {
				public String[] getShowInTargetIds() {
					return new String[] {IPageLayout.ID_OUTLINE};
				}
			};
		} else if(IShowInSource.class.equals(adapter)) {
			return new IShowInSource() {
				public ShowInContext getShowInContext() {
					// The context is built when it is requested, so it carries the current input
					// and selection.
					return new ShowInContext(getEditorInput(), getSelectionProvider().getSelection());
				}
			};
		}
		return super.getAdapter(adapter);
	}
	
	@Override
	public void selectAndReveal(int start, int length){
		// With only the highlight range shown, the range is moved to the target first; otherwise
		// the offset could lie outside the visible part.
		if(showsHighlightRangeOnly()){
			getAnnotationAndMarkerManager().forceHighlightRangeChange(start);
		}
		super.selectAndReveal(start, length);
	}
	
	/**
	 * Called by the Outline View whenever an item in the outline area is selected
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		// The annotation and marker manager sees every event first. After that, MarkElement
		// selections from the outline move the caret, and text selections from the viewer update
		// the hex line and the outline.
		if (getAnnotationAndMarkerManager() != null) {
			getAnnotationAndMarkerManager().selectionChanged(event);
		}
		ISelection selection = event.getSelection();
		if (selection instanceof IStructuredSelection && 
				((IStructuredSelection)selection).getFirstElement() instanceof MarkElement) {
			MarkElement element = (MarkElement) ((IStructuredSelection)selection).getFirstElement();
			
			try{
				// Redraw is turned off while the caret moves and turned back on in finally, even
				// if computing the offset throws.
				getSourceViewer().getTextWidget().setRedraw(false);
				IDocument document = getDocumentProvider().getDocument(getEditorInput());
				// The offset is resolved from the mark element against the current document, not
				// taken as stored.
				int realOffset = SourceViewerUtil.getMarkElementOffset(element, document); 
								
				// In highlight-range-only mode the caret is set directly, bypassing the forced
				// highlight change that selectAndReveal makes in this mode.
				if (showsHighlightRangeOnly()) {
					try{
						getSourceViewer().revealRange(realOffset, 0);
						getSourceViewer().setSelectedRange(realOffset, 0);
					}
					finally{
						getSourceViewer().getTextWidget().setRedraw(true);
					}
				} else {
					selectAndReveal(realOffset, 0);				
				}
			}
			finally{
				getSourceViewer().getTextWidget().setRedraw(true);
			}
		}
		else if(selection instanceof ITextSelection){
			// Any caret move clears a previous error message on the status line.
			setStatusLineErrorMessage(null);
			// The hex line follows the caret only while it is shown and the encoding is
			// single-byte.
			if(hexEditWidget.isVisible() && hexEditWidget.isSingleByteCharacterSetEncoding()){
				hexEditWidget.selectionChanged(event);
			}
			if(outlinePage!=null && outlinePage.isSynchronizedWithEditor()){
				IDocument document = getDocumentProvider().getDocument(getEditorInput());
				try {
				    // Document lines are 0-based; a caret on the first line gives 0 here, and the
				    // outline receives 1.
				    int newLineNum = document.getLineOfOffset(((ITextSelection)selection).getOffset());
				    // New line number is 1-based for outline page, so increment it as necessary
				    outlinePage.synchronizeWithEditor(newLineNum + 1);
				}
				catch (BadLocationException ble) {
					ble.printStackTrace();
				}
			}
		}
	}
		
	/**
	 * Save the contents of the editors.
	 */
	@Override
	public void doSave(IProgressMonitor progressMonitor) {
		
		// The manager hears of the save before any save path below runs.
		AbstractAnnotationAndMarkerManager mgr = getAnnotationAndMarkerManager();
		if (mgr != null) {
			mgr.saveRequested();
		}
		
		IFile file = getFile();

		if(file!=null){
			// The remote subsystem id is read from properties stored on the local temporary file;
			// a plain workspace file has none and takes the ordinary save.
			SystemIFileProperties properties = new SystemIFileProperties(file);
			String subsystemId = properties.getRemoteFileSubSystem();
			ISubSystem ss = null;
			if(subsystemId!=null){
				ISystemRegistry registry = RSECorePlugin.getTheSystemRegistry();
				ss = registry.getSubSystem(subsystemId);
			}
			// The blocking upload wait applies only when the subsystem configuration id matches
			// the fixed value and the file lies in the remote systems temporary files project.
			if (ss!=null && ss.getSubSystemConfiguration().getId().equals("ibm.mvs.files") && 
					//only files in the remote systems temporary files project
					file.getProject().getName().equals(SystemResourceManager.getRemoteSystemsTempFilesProject().getName())) {
				// The save starts only after the helper thread has set ready, checked every 100
				// ms, so a notify sent during or after the save reaches a thread that is waiting.
				WaitThread thread = new WaitThread(ss);
				thread.start();
				while(!thread.isReady()){
					try {
						//Wait until the thread is ready to do the task
						Thread.sleep(100);
					} catch (InterruptedException ie) {}
				}
				
				/* Perform the save on the UI thread */
				super.doSave(progressMonitor);
				
				// The input's subsystem id is read again after the save; a different id counts as
				// a change of subsystem.
				boolean hasEditorInputSubsystemChanged = false; 
				
				IFile postSaveFile = getFile();
				if(postSaveFile!=null) {
					SystemIFileProperties postSaveProperties = new SystemIFileProperties(postSaveFile);
					String postSaveFileSystem = postSaveProperties.getRemoteFileSubSystem();
					// subsystemId is non-null here, because ss could only be found from a non-null
					// id.
					if(!subsystemId.equals(postSaveFileSystem)) {
						hasEditorInputSubsystemChanged = true;
					}
				}
				
				// On cancel or a subsystem change, this editor notifies the subsystem itself,
				// waking the helper thread so the loop below ends at once; otherwise the loop
				// waits for a notify from elsewhere, a disconnect or a connection error.
				if ((progressMonitor!=null && progressMonitor.isCanceled()) || hasEditorInputSubsystemChanged) {
					synchronized (ss){
						ss.notifyAll();
					}
				}
				
				// Display.getCurrent returns null off the UI thread; the loop then only sleeps
				// between its checks.
				Display display = Display.getCurrent();
				//If the subsystem is still connected and in a good state
				//then it is still in the process of uploading.
				while (ss.isConnected() && !ss.isConnectionError() && !thread.isDone()){
					//As we are in the UI thread, the rest of the UI
					//will be locked up unless we pass events along to Eclipse.
					try{
						while(display != null && display.readAndDispatch());
						// Events are drained first and then the thread sleeps 100 ms, so the UI
						// stays responsive while the loop polls.
						try{
							//After passing along events, wait a bit before checking again
							//so we don't jam the eclipse UI while we wait for completion
							Thread.sleep(100);
						} catch (InterruptedException e) {
							
						}
					}
					catch (SWTException ex){
						// An SWT exception raised while dispatching events is logged as a warning
						// and the loop continues polling.
						LogUtil.log(IStatus.WARNING, "UI exception during upload. Operation continues.", JFacePlugin.PLUGIN_ID, ex);
					}
				}
			}
			else{
				super.doSave(progressMonitor);
			}
		}
		else {
			super.doSave(progressMonitor);
		}
		
		// Every save path ends by reloading the outline at the caret line.
		reloadOutline();
	}
	
	@Override
	public void doSaveAs(){
		
		super.doSaveAs();
		reloadOutline();
	}
	
	/**
	 * Caret offset and line both come from the text widget, so with folded regions they are widget
	 * coordinates. The 0-based line is passed on unchanged, unlike the 1-based value passed to
	 * synchronizeWithEditor.
	 */
	public void reloadOutline(){
		
		//Reload the outline at the line of the caret
		if(outlinePage!=null){
			try{
				int offset = getSourceViewer().getTextWidget().getCaretOffset();
				int line = getSourceViewer().getTextWidget().getLineAtOffset(offset);
				outlinePage.reloadOutline(line);
			}
			catch(Exception e){
				// A failure here is traced and printed but does not affect the save that has
				// already completed.
				Tracer.trace(this, 1, "doSave() Unable to update outline.", e);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 *  Configures margin indicators.
	 */
	protected abstract Vector<ToggleableMarginPainter> configureMargins(TextViewer viewer);
	
	/**
	 *  Gets the annotation and marker manager.
	 */
	protected abstract AbstractAnnotationAndMarkerManager getAnnotationAndMarkerManager();
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.texteditor.AbstractTextEditor#setBlockSelectionMode(boolean)
	 * Overridden to update the related items
	 */
	@Override
	public void setBlockSelectionMode(boolean enable){
		
		super.setBlockSelectionMode(enable);
		
		// Block selection mode uses the workbench's block selection font id; otherwise the
		// editor's own font key applies.
		String fontID = (enable) ? "org.eclipse.ui.workbench.texteditor.blockSelectionModeFont" : getFontPropertyPreferenceKey(); //$NON-NLS-1$
		horizontalRuler.updateFont(getSourceViewer().getTextWidget().getFont(), fontID);
		
		// The hex line changes font only for single-byte encodings, matching the condition under
		// which it follows the caret.
		if(hexEditWidget.isSingleByteCharacterSetEncoding()){
			hexEditWidget.updateFont(getSourceViewer().getTextWidget().getFont(), fontID);
		}
		// Each painter is initialized again, then given the new font id; marginPainters must
		// already be set by createPartControl.
		for (ToggleableMarginPainter painter: marginPainters){
			painter.initialize();
			painter.updateFontID(fontID);
		}
	}
	
	/**
	 *  Listens for font and color value changes in the preferences store.
	 */
	@Override
	protected void handlePreferenceStoreChanged(PropertyChangeEvent event) {
		
		super.handlePreferenceStoreChanged(event);
		
		if ("tabWidth".equals(event.getProperty())) { //$NON-NLS-1$
			// A tab width change resets the widget's tab width to 1 instead of using the
			// preference value.
			getSourceViewer().getTextWidget().setTabs(1);
		}
		else if ("show_range_indicator".equals(event.getProperty())  //$NON-NLS-1$
				&& event.getNewValue()!=null
				&& Boolean.valueOf(event.getNewValue().toString())
				&& getAnnotationAndMarkerManager() != null
				&& getSelectionProvider()!=null
				&& getSelectionProvider().getSelection()!=null
				&& getSelectionProvider().getSelection() instanceof ITextSelection) {
			// When the range indicator is switched on, the highlight range jumps to the current
			// selection offset; every guard above must hold or nothing happens.
			getAnnotationAndMarkerManager().updateHighlightRange(((ITextSelection)getSelectionProvider().getSelection()).getOffset());
		}
		else if (event.getProperty().equals(AbstractTextEditor.PREFERENCE_COLOR_BACKGROUND) ||
				event.getProperty().equals(AbstractTextEditor.PREFERENCE_COLOR_BACKGROUND_SYSTEM_DEFAULT) ||
				event.getProperty().equals(AbstractTextEditor.PREFERENCE_COLOR_FOREGROUND) ||
				event.getProperty().equals(AbstractTextEditor.PREFERENCE_COLOR_FOREGROUND_SYSTEM_DEFAULT)) {
		    ((CommonSourceViewerConfiguration)getSourceViewerConfiguration()).reloadTextAttributes();
		    // Color changes reload the configuration's text attributes and repaint the text
		    // presentation.
		    getSourceViewer().invalidateTextPresentation();
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.source.projection.IProjectionListener#projectionDisabled()
	 */
	public void projectionDisabled() {
		// Records that folding was turned off so that the next enable recomputes folding regions.
		projectionsDisabled = true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.source.projection.IProjectionListener#projectionEnabled()
	 */
	public void projectionEnabled() {
		// Regions are recomputed only after a recorded disable, so the first enable from
		// createPartControl does not trigger a recompute.
		if(projectionsDisabled){
			projectionsDisabled = false;
			if(getAnnotationAndMarkerManager()!=null){
				getAnnotationAndMarkerManager().updateFoldingRegions();
			}
		}
	}
	
	public ISourceViewer getViewer() {
		return getSourceViewer();
	}
	
	public void setHexEditWidgetVisible(boolean isVisible){
		hexEditWidget.setVisible(isVisible);
		// The middle composite is laid out again so the viewer row grows or shrinks by the hex
		// line's height.
		middle.layout();
	}
	
	/**
	 * Return the file to be used for parsing, e.g., an included file
	 * or at least the editor resource.
	 * @param editorResource The file that is open in the editor
	 * @return A file to be used for parsing
	 */
	protected IFile getParseResource(IFile editorResource) {
		// If the edited file is part of a complete program known to IncludedFileEditManager, that
		// program file is parsed instead; otherwise the edited file itself is.
		IFile parseResource = IncludedFileEditManager.getInstance()
				.getCompleteProgramFile(editorResource.getFullPath(), true);
		
		if (parseResource == null) {
			parseResource = editorResource;
		}
		
		return parseResource;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.texteditor.AbstractTextEditor#doSetInput(org.eclipse.ui.IEditorInput)
	 */
	@Override
	protected void doSetInput(IEditorInput input) throws CoreException {
		
		// On the first call, made before createPartControl, the hex widget is still null and is
		// skipped.
		super.doSetInput(input);
		if (hexEditWidget != null) {
			hexEditWidget.setEditorInput(input);
		}
		// Workspace file inputs set the parse resource with the flag true. Storage inputs are
		// mapped to a workspace file by path and use false. Any other input leaves both resources
		// as they were.
		if (input instanceof IFileEditorInput) {
			((CommonSourceViewerConfiguration)getSourceViewerConfiguration()).setParseResource(
					getParseResource(((IFileEditorInput)input).getFile()), true);
			((CommonSourceViewerConfiguration)getSourceViewerConfiguration()).setEditResource(
					((IFileEditorInput)input).getFile());
		}
		else if (input instanceof IStorageEditorInput) {
			try {
				IStorage storage = ((IStorageEditorInput)input).getStorage();
				
				if (storage != null && storage.getFullPath()!= null) {
					// getFile returns only a handle, so exists() decides whether the storage
					// really maps to a workspace file.
					IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(storage.getFullPath());
					if (file != null && file.exists()) {
						((CommonSourceViewerConfiguration)getSourceViewerConfiguration()).setParseResource(
								getParseResource(file), false);
						((CommonSourceViewerConfiguration)getSourceViewerConfiguration()).setEditResource(file);
					}
				}
			}
			catch (CoreException ex) {
				// A storage that cannot be read is traced, and the method goes on to configure the
				// encoding.
				Tracer.trace(CommonSourceEditor.class, 1, ex.getLocalizedMessage(), ex);
			}
		}
		
		// The encoding is rebuilt after the input changes, and the resulting cache is then passed
		// to the configuration together with the editor support.
		configureEncoding();
		((CommonSourceViewerConfiguration)getSourceViewerConfiguration()).setEditorSupport(getEditorSupport());
		((CommonSourceViewerConfiguration)getSourceViewerConfiguration()).setEncodingCache(encodingCache);
		
		// Reload the outline
		reloadOutline();
	}
	
	/**
	 * Returns the offset for end of line content without trailing whitespace or sequence numbers
	 * 
	 * @param line The string for which the end position is to be determined
	 * @param length The length of the line
	 * @return An integer offset for the last non-whitespace character excluding the sequence numbers
	 */
	private int getLineEndMinusSequenceNumbers(String line, int length) {
		
		// Margins are byte columns. For multibyte encodings they are converted to character
		// offsets within this line, and a result of -1 falls back to the raw margin.
		int rightCodeOffset = sequenceNumberAutoEditStrategy.getRightCodeMargin();
		int leftCodeOffset = sequenceNumberAutoEditStrategy.getLeftCodeMargin();
		if(encodingCache != null && encodingCache.containsMultipleByteCharacters()){
			rightCodeOffset = encodingCache.convertByteOffsetToCharOffset(line.toCharArray(), rightCodeOffset);
			leftCodeOffset = encodingCache.convertByteOffsetToCharOffset(line.toCharArray(), leftCodeOffset);
			if(rightCodeOffset == -1){
				rightCodeOffset = sequenceNumberAutoEditStrategy.getRightCodeMargin();
			}
			if(leftCodeOffset == -1){
				leftCodeOffset = sequenceNumberAutoEditStrategy.getLeftCodeMargin();
			}
		}
		// Scans left from the last column before the right margin, skipping whitespace. Example:
		// left 7, right 72, an 80-character line "000100 MOVE X." padded with spaces and 8
		// trailing digits. The scan starts at 71 and stops on the period at 13, so 14 is returned.
		int lineEndIndex = Math.min(rightCodeOffset - 1, length - 1);
		while(lineEndIndex >= 0 && Character.isWhitespace(line.charAt(lineEndIndex))){
			lineEndIndex--;
		}
		// If the scan falls below the left margin, the code area holds no text and the caret goes
		// to the right margin, capped at the line length. A blank code area in the example stops
		// on the digit at 5, and since 5 < 7 it returns 72.
		return (lineEndIndex < leftCodeOffset) ? Math.min(rightCodeOffset, length) : lineEndIndex + 1;
	}
	
	/**
	 * Returns the offset for line content without leading whitespace or sequence numbers
	 * 
	 * @param line The string for which the start position is to be determined
	 * @param length The length of the line
	 * @return An integer offset for the first non-whitespace character having an offset 
	 *         not less than the left code margin
	 */
	private int getLineStartMinusSequenceNumbers(String line, int length) {
		
		// Uses the same margin conversion as the line end helper, with the same -1 fallback.
		int rightCodeOffset = sequenceNumberAutoEditStrategy.getRightCodeMargin();
		int leftCodeOffset = sequenceNumberAutoEditStrategy.getLeftCodeMargin();
		if(encodingCache != null && encodingCache.containsMultipleByteCharacters()){
			rightCodeOffset = encodingCache.convertByteOffsetToCharOffset(line.toCharArray(), rightCodeOffset);
			leftCodeOffset = encodingCache.convertByteOffsetToCharOffset(line.toCharArray(), leftCodeOffset);
			if(rightCodeOffset == -1){
				rightCodeOffset = sequenceNumberAutoEditStrategy.getRightCodeMargin();
			}
			if(leftCodeOffset == -1){
				leftCodeOffset = sequenceNumberAutoEditStrategy.getLeftCodeMargin();
			}
		}
		
		int lineStartIndex = 0;
		// Test for a non-whitespace character between the left and right margins
		if(leftCodeOffset < length){
			lineStartIndex = leftCodeOffset;
		}
		
		while(lineStartIndex < length && Character.isWhitespace(line.charAt(lineStartIndex))){
			lineStartIndex++;
		}
		
		// Text found at or past the right margin counts as no code. With left 7, right 72 and only
		// sequence digits in 72 to 79, the scan reaches 72, which exceeds 71, so 7 is returned;
		// "000100 MOVE X." returns 7 at the M.
		return (lineStartIndex > rightCodeOffset - 1) ? leftCodeOffset : lineStartIndex;
	}
	
	protected void configureEncoding(){
		// Falls back to getEncoding when the source encoding is null or empty. Each target that is
		// still null is skipped, so a call made before createPartControl updates only the parts
		// that already exist.
		String encoding = getSourceEncoding();
		if(encoding == null || encoding.length() == 0){
			encoding = getEncoding();
		}
		encodingCache = new CharsetEncoding(encoding);
		if(horizontalRulerSynchronizer != null){
			horizontalRulerSynchronizer.setEncodingCache(encodingCache);
		}
		
		// With no editor support the substitution list stays null, and that null is passed to the
		// hex widget and the conversion utility.
		List<CharacterSubstitution> subs = null;
		if(editorSupport!=null){
			subs = editorSupport.getCharacterSubstitutionList();
		}
		
		if(hexEditWidget != null){
			hexEditWidget.setEncoding(encoding);
			hexEditWidget.setCharacterSubstitutions(subs);
		}
		if(getViewer() != null){
		    ((CommonProjectionViewer)getViewer()).setTextToHexConversionUtility(new TextToHexConversionUtility(encoding, subs));
		}
		if(marginPainters != null){
			marginPainters.forEach(painter -> {
				// Only caret margin painters take the encoding cache; other painters are left
				// unchanged.
				if (painter instanceof ToggleableCaretMarginPainter) {
					((ToggleableCaretMarginPainter)painter).setEncodingCache(encodingCache);
				}
			});
		}
	}
	
	protected void setShowColumnsABInHorizontalRuler(boolean showAB){
		// Needs the ruler built by createPartControl; it is null before that and after dispose.
		horizontalRuler.setShowColumnsAB(showAB);
	}
	
	protected void setMarginRInHorizontalRuler(int marginR){
		horizontalRuler.setMarginR(marginR);
	}
	
	/**
	 * Returns a CharsetEncoding instance for the source file encoding 
	 * @return A CharsetEncoding instance for the source file encoding
	 */
	public CharsetEncoding getEncodingCache(){
		return encodingCache;
	}
	
	/** 
	 * Allow others to suppress redraw without painting overhead
	 * @param redraw 
	 */
	public void setRedraw(boolean redraw) {
	    ((CommonProjectionViewer)getSourceViewer()).setRedraw(redraw);
	    // Viewer, vertical ruler and overview ruler are toggled together so none of them repaints
	    // while the others are frozen.
	    getVerticalRuler().getControl().setRedraw(redraw);
	    getOverviewRuler().getControl().setRedraw(redraw);
	}
	
	/**
	 * Gets the IFile for the editor.
	 * @return The IFile instance for the editor or null if not found.
	 */
	public IFile getFile() {
		IFile file = null;
		
		IEditorInput input = getEditorInput();
		if (input != null) {
			// A workspace file input is used directly; otherwise the input is asked to adapt to
			// IFile, and null is returned if it cannot.
			if (input instanceof IFileEditorInput) {
				file = ((IFileEditorInput)input).getFile();
			}
			else if (input.getAdapter(IFile.class)!=null){
				file = input.getAdapter(IFile.class);
			}
		}
		
		return file;
	}

	/**
	 * Checks the autosave directory for a backup of the current file
	 * and updates the text in the editor panel with the contents of the
	 * backup.
	 * 
	 * @param shell the Shell in which to display messages
	 * @return true if backup was loaded, false otherwise
	 */
	protected boolean checkForAutosaveBackup(Shell shell) {
		boolean backupLoaded = false;
		// The controller is looked up by this editor's site id; without one, or for inputs other
		// than FileEditorInput, nothing is restored and false is returned.
		IAutoSaveController controller = CommonNavigatorPlugin.getAutoSaveController(getEditorSite().getId());
		if (controller!=null){
			String msg;
			IEditorInput editorInput = getEditorInput();
			if (editorInput instanceof FileEditorInput) {
				IFile file = ((FileEditorInput)editorInput).getFile();
				File backup = controller.getBackupFile(file);
				if (backup.exists()){
					msg = NLS.bind(Messages.MSG_AUTOSAVE_EXISTS,
							new SimpleDateFormat().format(new Date(backup.lastModified())));
					try {
						if (MessageDialog.openQuestion(shell, Messages.AUTOSAVE_LABEL, msg)){
							// First check if backup is stale
							if (controller.isAutosaveStale(file)){
								msg = Messages.MSG_AUTOSAVE_CONFLICT + "\n\n" + Messages.MSG_AUTOSAVE_CONFLICT_DETAIL; //$NON-NLS-1$
								MessageDialog.openWarning(shell, Messages.AUTOSAVE_LABEL, msg);
							}
							// need to load autosave backup into editor text panel
							StringBuffer contents = new StringBuffer((int)backup.length());
							// The backup is decoded as UTF-8 and read in 1000-character chunks
							// until read returns -1.
							InputStreamReader in = new InputStreamReader(
									new BufferedInputStream(new FileInputStream(backup)), "UTF-8");
							char[] input = new char[1000];
							int count = in.read(input);
							while (count != -1) {
								contents.append(input, 0, count);
								count = in.read(input);
							}
							in.close();
							// The whole document is replaced with the backup text.
							getDocumentProvider().getDocument(getEditorInput()).set(contents.toString());
							backupLoaded = true;
						}
						else {
							// the user declined the backup, so discard it
							controller.deleteBackup(file);
						}
					}
					catch (Exception e){
						// Error restoring from backup; won't impact file save
						Trace.trace(this, Tracer.TRACE_ID, 3, "CommonSourceEditor:  Error updating editor from autosave backup", e);
					}
				}
			}
		}
		return backupLoaded;
	}
	
	/**
	 * Adds the block paste action to the edit group of the context menu when it is enabled.
	 */
    @Override
	protected void fillContextMenu(IMenuManager menu, IToken selectedToken){
		super.fillContextMenu(menu, selectedToken);
		BlockPasteAction pAction = (BlockPasteAction)getAction(BLOCK_PASTE_ACTION);
		// The action was registered in createActions; it is added to the edit group only while it
		// is enabled.
		if (pAction.isEnabled()){
			menu.appendToGroup("group.edit", pAction); //$NON-NLS-1$
		}
    }
    
    /**
     * Checks to see if a given file has more than one
     * reference among the editors currently assigned the given input
     * @param inFile the file to look for
     * @return true if at least two editors have the file as input
     */
    protected boolean fileIsSplit(IFile inFile) {
    	if (inFile != null) {
	    	int count = 0;
	    	// Counts editor references in the active page whose input is a workspace file equal to
	    	// inFile. Example: the same file in two split editors gives 2 and returns true; a null
	    	// file returns false.
	    	for (IEditorReference editorReference: PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences()) {
	    		try {
	    			// Property group form editors are skipped, so opening one of them on the file
	    			// does not count as a split.
	    			if (!(editorReference.getId().contentEquals(CommonSourceEditor.localPropertyGroupId)
	    					|| editorReference.getId().contentEquals(CommonSourceEditor.remotePropertyGroupId))) {
	    				IEditorInput editorInput = editorReference.getEditorInput();
		    			if (editorInput instanceof IFileEditorInput) {
		    				IFileEditorInput fileEditorInput = (IFileEditorInput)editorInput;
		    				if (fileEditorInput.getFile().equals(inFile)) {
		    					count++;
		    				}
		    			}
	    			}
	    		} catch (PartInitException e) {
					// A reference whose input cannot be restored is printed and skipped; counting
					// goes on with the next reference.
					e.printStackTrace();
				}
	    	}
	    	if (count >= 2) {
	    		return true;
	    	}
    	}
    	return false;
    }
}
