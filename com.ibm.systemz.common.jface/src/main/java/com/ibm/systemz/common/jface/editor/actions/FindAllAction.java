package com.ibm.systemz.common.jface.editor.actions;

import com.ibm.ftt.common.logging.LogUtil;
import com.ibm.systemz.common.jface.JFacePlugin;
import com.ibm.systemz.common.jface.Messages;
import com.ibm.systemz.common.jface.Tracer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.search.internal.ui.SearchDialog;
import org.eclipse.search.internal.ui.SearchPlugin;
import org.eclipse.search.internal.ui.text.FileSearchQuery;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search.ui.text.FileTextSearchScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * This class extends the TextEditorAction class to enable a search of the 
 * entire file in the current editor.
 * 
 * It opens a new search window, into which you can enter some text to search
 * for on the current editor page.
 */
public class FindAllAction extends TextEditorAction {
	
    public static final String copyright = 
            "Licensed Materials - Property of Northwind " + //$NON-NLS-1$
            "5724T07 " + //$NON-NLS-1$
            "(C) Copyright Northwind Corp. 2010 " + //$NON-NLS-1$
            "All Rights Reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$
            "Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$
            "Contract with Northwind Corp."; //$NON-NLS-1$

	/* Constants. */
	public static String FILE_SEARCH_PAGE_ID = "org.eclipse.search.internal.ui.text.TextSearchPage"; //$NON-NLS-1$

	public static final String CONTEXT = "com.ibm.etools.zoside.infopop."; //$NON-NLS-1$

	/**
	 * Help context id attached to the search dialog by createDialogArea().
	 */
	public static final String SEARCH_TEXT_IN_FILE_DIALOG_PAGE = CONTEXT + "stif0001"; //$NON-NLS-1$

	/**
	 * Decides whether the column fields are filled from the editor selection when the dialog
	 * opens.
	 */
	private boolean isHighlighted = false;

	/* Fields */
	public String findText;
	public boolean restrictColumnButtonSelection;
	public boolean caseSensitiveButtonSelection;
	public boolean entireTextWithinRangeButtonSelection;
	public int startColValue; // current start column value (1-relative)
	public int endColValue; // current end column value (1-relative)
	private final int defaultStart = 1;
	/**
	 * Integer.MAX_VALUE stands for "no end column". run() replaces it with the longest line length
	 * before it builds the pattern.
	 */
	private final int defaultEnd = Integer.MAX_VALUE;

	/* Controls */
	private Button restrictColumnButton;
	private Button caseSensitiveButton;
	private Button entireTextWithinRangeButton;

	private Text startCol;
	private Text endCol;

	private ControlDecoration startCtrlDecor; // used to display control
												// decoration when start column
												// value is invalid
	private ControlDecoration endCtrlDecor; // used to display control
												// decoration when end column
												// value is invalid

	/** The scope that was selected before we set the scope to the matching file. */
	private Integer _previousSearchScope = null;
	
	public FindAllAction(
			ResourceBundle bundle,
			String prefix) {
		
		// No editor is bound here. run() checks getTextEditor() for null before using it.
		super(bundle, prefix, null);
		setEnabled(true);
	}
	
	/**
	 * Rejects an empty or blank search text.
	 */
	protected class FindAllValidator implements IInputValidator {
		/**
		 * A null or blank text yields an error message, which disables OK through
		 * setErrorMessage().
		 */
		public String isValid(String newText) {
			if( newText == null || newText.trim().length() == 0 )
				return Messages.FindAllAction_VALUE_NOT_SPECIFIED;
			
			return null;
		}
	}
	
	public void run() {
		/* Current string to prepopulate textbox with */
		String proposal = ""; //$NON-NLS-1$
		
	 	if (this.getTextEditor() != null &&
		    this.getTextEditor().getSelectionProvider() != null) {
	 		
	 		ITextSelection ts = (ITextSelection)	
	 			this.getTextEditor().getSelectionProvider().getSelection();
	 		
		 	if (ts != null) {
		 		// Only the first line of the selection is offered, escaped. An empty result is
		 		// treated as no selection.
		 		proposal = insertEscapeChars(ts.getText()); // text provided to display in text input
		 															// box
		 		if (proposal.length() > 0) { // if proposal is empty, assume that user didn't have
		 										// text highlighted
		 			
		 			/* If you have a selection on the current view, get the column 
		 			 * position and calculate the width of the column to use as 
		 			 * default value. 
		 			 */
		 			// get document
				 	IDocumentProvider provider = this.getTextEditor().getDocumentProvider();
				 	IDocument document = provider.getDocument(this.getTextEditor().getEditorInput());
				 	// get column number
				 	int line = ts.getStartLine();				 		
				 	int column = 0;
				 	
				 	try {
				 		
				 		// 0-based column within the line. An offset of 105 on a line starting at
				 		// 100 gives column 5. If the lookup fails, the column stays 0.
				 		column = ts.getOffset() - document.getLineOffset(line);
				 		
				 	} catch (BadLocationException e) {
						
						final String msg = "Exception trying to report location within a document model."; //$NON-NLS-1$
						
						LogUtil.log(
								IStatus.ERROR,
								"[FindAllAction#run] " + msg, //$NON-NLS-1$
								JFacePlugin.PLUGIN_ID,
								e);
					}
				 	
					// auto populate start column and end columns with initial
					// selection
					isHighlighted = true; // set boolean flag to true indicating that text is highlighted
					// The fields are 1-based and inclusive. Column 5 with a selection length of 4
					// gives columns 6 to 9.
					setStartColValue(column + 1);
					setEndColValue(column + ts.getLength());
		 		} else {
					isHighlighted = false; // set boolean flag to false indicating that no text is highlighted
		 		}
		 	}
	 	}
		
		// Blocks until the dialog closes. A cancelled dialog leaves the find text empty, so no
		// search runs.
		inputTextToSearch(proposal); // Have user input text to
														// search
		
		// get find text 
		String searchString = getFindText();
		
		// Perform complex search when user input is not null
		if (searchString != null && searchString.length() > 0) {
		
			final ITextEditor feditor = getTextEditor();
			if (feditor != null) {
				final IEditorInput editorInput = feditor.getEditorInput();
				// The cast assumes the editor holds a workspace file.
				IFile currentFile = ((IFileEditorInput) editorInput).getFile();
	
				if (currentFile != null) {
					
	        		// used later for the scope of FileSearchQuery call
	        		final IResource[] resources = new IResource[1];
	        		resources[0] = currentFile;
					
	        		ISearchQuery searchQuery = null;
	        		        		
	        		if( isRestrictColumnButtonSelection() ) {
	        			/*
	        			 * Prefix the quoted find text with a regular expression.
	        			 * ^ indicates that the subsequent parts must start from the beginning of the line
	        			 * (?<=) is a positive look behind assertion.  The find text must be preceded by 
	        			 * 		the pattern enclosed by the parentheses. 
	        			 * .{s-1} skips s-1 characters from the beginning of the line
	        			 * 		when the beginning column is s.
	        			 * .{0,e-s} allows the find text to start anywhere up to the end column.
	        			 * 		When the entire text must lie within the range, the upper bound
	        			 * 		also accounts for the length of the find text.
	        			 */
	        			if( this.endColValue == Integer.MAX_VALUE )
	        				this.endColValue = this.getMaxLineLength( currentFile );
	        				        			 
	        			// The column range must be at least as wide as the text. Start 8 and end
	        			// 12 give 5 columns: "ABCDE" fits, "ABCDEF" gets the never-matching
	        			// pattern.
	        			if( (endColValue - startColValue) + 1 >= searchString.length() ) {
	        				// With start 8, end 12 and a 3-character text, this builds
	        				// (?<=^.{7,9}), so the text starts in columns 8 to 10 and ends by
	        				// column 12. The other branch builds (?<=^.{7}.{0,4}), so the text
	        				// only has to start between columns 8 and 12.
	        				if( isEntireTextWithinRangeButtonSelection() )
	        					searchString = 
	        						"(?<=^.{" + (startColValue - 1) + "," + (endColValue - searchString.length()) + "})" + //$NON-NLS-1$ //$NON-NLS-2$
			        				Pattern.quote( searchString );
	        				else
	        					searchString = 
	        						"(?<=^.{" + (startColValue -1) + "}.{0," + (endColValue - startColValue) + "})" + //$NON-NLS-1$ //$NON-NLS-2$
			        				Pattern.quote( searchString );
	        			} else {
	        				// the find text cannot fit within the column range,
	        				// so a pattern that never matches is used.
	        				 searchString = 
	        						"(?!)" + //$NON-NLS-1$
			        				Pattern.quote( searchString );
	        			}
	        		}
		        			
			        // Regex mode is on exactly when the column restriction is on. Otherwise the
			        // text is searched as a plain file-search pattern.
			        searchQuery = 
			        	new FileSearchQuery(
			        			searchString, 
			        			
			        			// Set true if regular expression
			        			isRestrictColumnButtonSelection(),
			        			
			        			// Set true if case sensitive
			        			isCaseSensitiveButtonSelection(),
			        			
			        			// Set true if whole word
			        			false,
			        			
			        			// Set true to search binary files too
			        			true,
			        			
			        			// File Search Scope
			        			FileTextSearchScope.newSearchScope(resources, new String[] {}, false));		
			        
			         /* Run query immediately. */   
			        if (searchQuery != null) {

			        	IProgressService progressService = 
			        		PlatformUI.getWorkbench().getProgressService();

			        	/* Run directly on foreground thread */
			        	NewSearchUI.runQueryInForeground(progressService, searchQuery);
			        }
				}
			}
		}
	}

	/**
	 * Get the width of the longest column in the specified file.
	 * Length is determined by looking at the Document of the file.
	 * 
	 * @param file		The file on which to find the longest column length.
	 * @return			The length of the longest column.
	 */
	private int getMaxLineLength(IFile file) {
		
		// Returns 0 when the file has no connected buffer. Line lengths from IDocument include the
		// line delimiter.
		int maxLength = 0;
		IDocument document = getDocument(file);
		if (document != null) {
			
			int numberOfLines = document.getNumberOfLines();
			try {
				
			    for (int i = 0; i < numberOfLines; i++) {
					maxLength = 
							maxLength < document.getLineLength(i) ? 
									document.getLineLength(i) : maxLength;
			    }
			    
			    return maxLength;
			    
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return maxLength;
	}

	/**
	 * Retrieve the document for the specified file.
	 * @param file		The file the document model is needed for.
	 * @return			A document representing the file.
	 */
	private IDocument getDocument(IFile file) {
		IDocument document = null;
		// getTextFileBuffer only finds a buffer that is already connected, for example one held by
		// an open editor. Otherwise it returns null.
		ITextFileBufferManager bufferManager = FileBuffers.getTextFileBufferManager();
        ITextFileBuffer textFileBuffer

        	= bufferManager.getTextFileBuffer(file.getFullPath(), LocationKind.IFILE);
        
        if (textFileBuffer != null) {
        	document = textFileBuffer.getDocument();
        }
        
		return document;
	}

	/**
	 * Allow users to enter search keyword into this input text box.
	 * @param proposal	the initial text of the input field
	 */
	protected void inputTextToSearch(final String proposal) {
		
		final FindAllAction fa = this;
		
		IInputValidator validator = new FindAllValidator();
		
		// create dialog object
		final SearchTextInputDialog dialog = new SearchTextInputDialog(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
				Messages.FindAllAction_Title,
				Messages.FindAllAction_Label,
				proposal, validator);
		
		
		final Runnable handleInputDialog = new Runnable() {
			public void run() {
				// OK can only be pressed while the validator accepts the text, so inputFieldString
				// holds the current input.
				if (dialog.open() == Window.OK) {
					fa.setFindText(dialog.inputFieldString); // the last valid text the user typed
				} else
					fa.setFindText(""); //$NON-NLS-1$
			}
		};
		
		// syncExec used to show the input dialog on the UI thread
		Display.getDefault().syncExec(handleInputDialog);
		
	}
	
	protected void setFindText(String findText) {
		this.findText = findText;
	}
	
	protected String getFindText() {
		return findText;
	}

	protected boolean isRestrictColumnButtonSelection() {
		return restrictColumnButtonSelection;
	}

	protected void setRestrictColumnButtonSelection(
			boolean restrictColumnButtonSelection) {
		this.restrictColumnButtonSelection = restrictColumnButtonSelection;
	}

	protected boolean isEntireTextWithinRangeButtonSelection() {
		return entireTextWithinRangeButtonSelection;
	}

	protected void setEntireTextWithinRangeButtonSelection(
			boolean entireTextWithinRangeButtonSelection) {
		this.entireTextWithinRangeButtonSelection = entireTextWithinRangeButtonSelection;
	}

	protected boolean isCaseSensitiveButtonSelection() {
		return caseSensitiveButtonSelection;
	}

	protected void setCaseSensitiveButtonSelection(
			boolean caseSensitiveButtonSelection) {
		this.caseSensitiveButtonSelection = caseSensitiveButtonSelection;
	}

	protected int getStartColValue() {
		return startColValue;
	}

	protected void setStartColValue(int startColValue) {
		this.startColValue = startColValue;
	}

	protected int getEndColValue() {
		return endColValue;
	}

	protected void setEndColValue(int endColValue) {
		this.endColValue = endColValue;
	}
	
	/**
	 * Returns the help context id for this search input dialog
	 * 
	 * @return the help context id
	 */
	protected String getHelpContextId() {
		return SEARCH_TEXT_IN_FILE_DIALOG_PAGE;
	}

	/**
	 * Checks for message validity. Start and end column must be entered
	 * correctly. Start column number must not be greater than end column number. Start
	 * and end column can not be zero.
	 * 
	 * @return true if all fields entered correctly. false otherwise.
	 */
	private boolean validatePage() {
		StringBuffer startSb = new StringBuffer();
		StringBuffer endSb = new StringBuffer();

		boolean valid = true;

		/* Start and end column can not be zero */
		if (Integer.parseInt(startCol.getText()) == 0) {
			startSb.append(Messages.FindAllAction_Col_Zero_Error_Msg + "\n"); //$NON-NLS-1$
			valid = false;
		}
		// parseInt throws on an empty field. okPressed() fills empty fields with defaults before
		// calling this.
		if (Integer.parseInt(endCol.getText()) == 0) {
			endSb.append(Messages.FindAllAction_Col_Zero_Error_Msg + "\n"); //$NON-NLS-1$
			valid = false;
		}

		/* Start column must not be greater than end column */
		if (Integer.parseInt(startCol.getText()) > Integer
				.parseInt(endCol.getText())) {
			startSb.append(Messages.FindAllAction_StartEndCol_Error_Msg);
			endSb.append(Messages.FindAllAction_StartEndCol_Error_Msg);
			valid = false;
		}

		// Both decorations always carry the error image. They are shown or hidden below, depending
		// on validity.
		startCtrlDecor.setImage(FieldDecorationRegistry.getDefault()
				.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
				.getImage());
		startCtrlDecor.setDescriptionText(startSb.toString().trim());

		endCtrlDecor.setImage(FieldDecorationRegistry.getDefault()
				.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
				.getImage());
		endCtrlDecor.setDescriptionText(endSb.toString().trim());

		if (!valid) {
			startCtrlDecor.show();
			endCtrlDecor.show();
			return valid;
		} // one or more field contain invalid values

		// Hide control decoration indicating invalidity if values are valid
		startCtrlDecor.hide();
		endCtrlDecor.hide();

		return valid;
	}

	/**
	 * 
	 * Inner class that extends TrayDialog to show the search text input field
	 * together with the column and case options.
	 * 
	 */
	public class SearchTextInputDialog extends TrayDialog implements Listener {

		/**
		 * Lets the link listener reach this dialog, since this inside the anonymous class refers
		 * to the listener.
		 */
		public SearchTextInputDialog currentDialog = this;
		public InputDialog oldDialog;
		/** used to store the find text */
		public String value;
		public String inputFieldString;
		
		/** used to set the shell title */
		public String dialogTitle;
		/** used to display the message above the input field */
		public String dialogMessage;
		/** initial input value */
		public String initialValue;
		/** error message to display, if any */
		public String errorMessage;
		/** the current validator */
		public IInputValidator validator;
		
		/** the input field */
		private Text inputField;

		/** the error message text widget */
		private Label errorMessageText;

		public SearchTextInputDialog(Shell parentShell, String dialogTitle,
				String dialogMessage, String initialValue,
				IInputValidator validator) {

			super(parentShell);
			this.dialogMessage = dialogMessage;
			this.dialogTitle = dialogTitle;
			if (initialValue != null) {
				value = initialValue;
			} else {
				value = ""; //$NON-NLS-1$
			}
			this.validator = validator;
		}

		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText(dialogTitle); // set dialog title in shell
										// title bar
			shell.setRedraw(true);
		}

		protected boolean isResizable() {
			return true;
		}

		protected Control createDialogArea(Composite parent) {
			Composite composite = new Composite((Composite) super.createDialogArea(parent), SWT.RESIZE);
			
			composite.setLayout(new GridLayout(1,true));
			
			setupTopComposite(composite);
			Composite middle = new Composite(composite, SWT.NONE);
			middle.setLayout(new GridLayout(1, true));
			
			Group optionGroup = new Group(middle, SWT.NONE);
			optionGroup.setText(Messages.FindAllAction_Options);
			GridLayout groupLayout = new GridLayout();
			// Five columns: row one holds the restrict checkbox and the start and end fields with
			// their labels. Row two holds the entire-text checkbox and four fillers, so case
			// sensitivity starts row three.
			groupLayout.numColumns = 5;
			optionGroup.setLayout(groupLayout);
			GridData groupData = new GridData(SWT.FILL,
					GridData.CENTER, true, false);
			optionGroup.setLayoutData(groupData);
			
			restrictColumnButton = new Button(optionGroup, SWT.CHECK);
			restrictColumnButton
					.setText(Messages.FindAllAction_RestrictSearchLabel);
			restrictColumnButton.addListener(SWT.Selection,
					this);
			
			GridData gridData = new GridData();
			gridData.widthHint = 35; // width of the column number fields
			(new Label(optionGroup, SWT.NONE))
					.setText(Messages.FindAllAction_StartColumn);
			
			startCol = new Text(optionGroup, SWT.BORDER);
			// The column fields start read-only and disabled. handleEvent() enables them when the
			// restrict checkbox is ticked.
			startCol.setText(isHighlighted ? Integer.toString(startColValue) : ""); //$NON-NLS-1$
			startCol.setEditable(false);
			startCol.addListener(SWT.Verify, this);
			startCol.setTextLimit(9);
			startCtrlDecor = new ControlDecoration(startCol,
					SWT.LEFT | SWT.BOTTOM);
			startCol.setLayoutData(gridData);
			startCol.setEnabled(false);
			
			(new Label(optionGroup, SWT.NONE))
					.setText(Messages.FindAllAction_EndColumn);
			
			endCol = new Text(optionGroup, SWT.BORDER);
			endCol.setText(isHighlighted ? Integer.toString(endColValue) : ""); //$NON-NLS-1$
			endCol.setEditable(false);
			endCol.addListener(SWT.Verify, this);
			// Ten digits are allowed so that the default end value 2147483647 fits.
			endCol.setTextLimit(10);
			endCtrlDecor = new ControlDecoration(endCol, SWT.LEFT
					| SWT.BOTTOM);
			endCol.setLayoutData(gridData);
			endCol.setEnabled(false);
			
			entireTextWithinRangeButton = new Button(optionGroup,
					SWT.CHECK);
			entireTextWithinRangeButton
					.setText(Messages.FindAllAction_EntireTextWithinRange);
			entireTextWithinRangeButton.setSelection(false);
			entireTextWithinRangeButton.setEnabled(false);
		
			// Empty fillers for Group
			(new Label(optionGroup, SWT.NONE)).setText(""); //$NON-NLS-1$
			(new Label(optionGroup, SWT.NONE)).setText(""); //$NON-NLS-1$
			(new Label(optionGroup, SWT.NONE)).setText(""); //$NON-NLS-1$
			(new Label(optionGroup, SWT.NONE)).setText(""); //$NON-NLS-1$
			
			caseSensitiveButton = new Button(optionGroup, SWT.CHECK);
			caseSensitiveButton
					.setText(Messages.FindAllAction_Case_Sensitive);
			caseSensitiveButton.setSelection(false);

			Link link = new Link(middle, SWT.NONE);
			link
					.setText(Messages.FindAllAction_AdvancedFileSearchLabel);
			link.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Cancelling runs close() right away, so a scope saved by an earlier dialog is
					// restored before the new one is saved below. The scope saved here is restored
					// by a later close().
					currentDialog.cancelPressed();
					SearchDialog dialog = new SearchDialog(
							PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow(),
							FILE_SEARCH_PAGE_ID);
					
					IDialogSettings settings = SearchPlugin.getDefault()
							.getDialogSettingsSection("SearchDialog.ScopePart"); //$NON-NLS-1$
					
					if (settings != null) {
						Integer tempSearchScope = null;
						
						try {
							// getInt throws NumberFormatException when the stored value is missing
							// or not a number. The earlier saved scope is then kept.
							tempSearchScope = settings.getInt(
									"scope"); //$NON-NLS-1$
						} catch (NumberFormatException nfe) {
								Tracer.trace(FindAllAction.class, 1,
										"tempSearchScope is " + tempSearchScope);
						}
						
						_previousSearchScope = 
							tempSearchScope == null ? _previousSearchScope : tempSearchScope;
						
						// The previous settings are restored when the dialog closes.
						// See close().
						settings.put("scope", ISearchPageContainer.SELECTION_SCOPE); //$NON-NLS-1$
					}
					
					dialog.open();
				}
			});
			link.setToolTipText(Messages.FindAllAction_AdvancedFileSearchLinkToolTip);
			link.setLayoutData(new GridData());

			PlatformUI.getWorkbench().getHelpSystem().
				setHelp(parent, getHelpContextId());
			
			return composite;
		}

		public void createButtonsForButtonBar(Composite parent) {
			super.createButtonsForButtonBar(parent);
			// Runs after the buttons exist, so the OK button state reflects the initial text.
			if (validator != null)
				validateInput();
		}

		private void setupTopComposite(Composite composite) {

			/* Dialog label at top */
			if (dialogMessage != null) {
				Label label = new Label(composite, SWT.WRAP);
				label.setText(dialogMessage);
				GridData data = new GridData(GridData.GRAB_HORIZONTAL
						| GridData.GRAB_VERTICAL
						| GridData.HORIZONTAL_ALIGN_FILL
						| GridData.VERTICAL_ALIGN_CENTER);
				data.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);
				label.setLayoutData(data);
				label.setFont(composite.getParent().getFont());
			}

			/* Findtext text box */
			inputField = new Text(composite, SWT.SINGLE | SWT.BORDER);
			inputField.setLayoutData(new GridData(
					GridData.FILL_HORIZONTAL));
			inputField.setText(value);
			inputField.selectAll();
			inputField.addModifyListener( e -> validateInput() );

			errorMessageText = new Label(composite, SWT.WRAP | SWT.READ_ONLY);
			errorMessageText.setLayoutData(new GridData(
					GridData.FILL_HORIZONTAL));
			errorMessageText.setBackground(errorMessageText.getDisplay()
					.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

			// Set the error message text
			setErrorMessage(errorMessage);
		}

		protected void buttonPressed(int buttonId) {
			if (buttonId == OK) {
				// value is kept for the dialog, but run() reads inputFieldString.
				value = inputField.getText();
			} else {
				value = null;
			}
			super.buttonPressed(buttonId);
		}
		
		/**
		 * Enables the column options when the restrict search button is
		 * toggled and limits the column text boxes to digits.
		 */
		public void handleEvent(Event e) {
			Widget widget = null;
			if (e.widget != null) {
				widget = e.widget;
					
					if (widget.equals(restrictColumnButton)) {// if restrict search
															// to column button is
															// selected
						startCol.setEditable(restrictColumnButton
								.getSelection());
						startCol.setEnabled(restrictColumnButton
								.getSelection());
						endCol.setEditable(restrictColumnButton
								.getSelection());
						endCol.setEnabled(restrictColumnButton
								.getSelection());
						entireTextWithinRangeButton
								.setEnabled(restrictColumnButton
										.getSelection());
					} else if (widget.equals(startCol)) {// if the start column text
														// box is modified
						limitToInt(e);
					} else if (widget.equals(endCol)) { // if the end column text
														// box is modified
						limitToInt(e);
					}
			}
		}

		/**
		 * Vetoes any insertion that contains a non-digit. An empty insertion, such as a deletion,
		 * passes.
		 */
		private void limitToInt(Event e) {
			String string = e.text;
			char[] chars = new char[string.length()];
			string.getChars(0, chars.length, chars, 0);
			for (int i = 0; i < chars.length; i++) {
				if (!('0' <= chars[i] && chars[i] <= '9')) {
					e.doit = false;
					return;
				}
			}
		}

		protected void okPressed() {

			// if the user doesn't specify start and
			// end column then start column and end column 
			// needs to be initialized to initial 
			// values.
			if( startCol.getText().isEmpty() || startCol.getText() == null )
				startCol.setText( Integer.toString( defaultStart ) );
			
			if( endCol.getText().isEmpty() || endCol.getText() == null )
				endCol.setText( Integer.toString( defaultEnd ) );
			
			// An invalid page keeps the dialog open, and the decorations explain why.
			if (!validatePage()) // if page is invalid, exit.
			{
				return;
			}

			// set up corresponding booleans and ints
			setEntireTextWithinRangeButtonSelection(entireTextWithinRangeButton
					.getSelection());
			setRestrictColumnButtonSelection(restrictColumnButton
					.getSelection());
			setCaseSensitiveButtonSelection(caseSensitiveButton.getSelection());
			setStartColValue(Integer.parseInt(startCol.getText()));
			setEndColValue(Integer.parseInt(endCol.getText()));

			super.okPressed();

		}
		
		@Override
		public boolean close() {
			// If we saved the previous search scope, restore it.
			if (_previousSearchScope != null) {
				IDialogSettings settings = SearchPlugin.getDefault()
						.getDialogSettingsSection("SearchDialog.ScopePart"); //$NON-NLS-1$
				settings.put("scope", _previousSearchScope);
			}
			return super.close();
		}
		
	    /**
	     * Sets or clears the error message.
	     * If not <code>null</code>, the OK button is disabled.
	     * 
	     * @param errorMessage the error message, or <code>null</code> to clear
	     */
	    public void setErrorMessage(String errorMessage) {
	        this.errorMessage = errorMessage;
	        if (errorMessageText != null && !errorMessageText.isDisposed()) {
	            // A blank two-line placeholder keeps room for the message while there is no error.
	            errorMessageText.setText(
	                    errorMessage == null ? " \n " : errorMessage); //$NON-NLS-1$
	            boolean hasError = errorMessage != null && StringConverter
	                    .removeWhiteSpaces(errorMessage).length() > 0;
	            errorMessageText.setEnabled(hasError);
	            errorMessageText.setVisible(hasError);
	            errorMessageText.getParent().update();
	            //Access the ok button by id, in case clients have overridden button creation.
	            Button okButton = getButton(IDialogConstants.OK_ID);
	            if (okButton != null) {
	                // OK is enabled only while there is no error message.
	                okButton.setEnabled(errorMessage == null);
	            }
	        }
	    }

	    /**
		 * Validates the input field and remembers its text when valid.
		 */
		protected void validateInput() {
			String errorMessage = null;
			
			if (validator != null && inputField != null) {
				errorMessage = validator.isValid(inputField.getText());
				
				if( errorMessage == null )
					inputFieldString = inputField.getText();
			}
	
			setErrorMessage(errorMessage);
		}

	}
	
	/**
	 * Takes the first line of the input and escapes the characters
	 * ?, * and \ with a backslash.
	 * 
	 * @param s	the text to escape
	 * @return	the escaped first line, or an empty string
	 */
	protected String insertEscapeChars(String s) {
		String oneLine;

		if (s == null || s.equals("")) { //$NON-NLS-1$
			return ""; //$NON-NLS-1$
		}

		StringBuffer sbIn = new StringBuffer(s);
		BufferedReader reader = new BufferedReader(new StringReader(s));

		try {
			// For text that begins with a line break this returns an empty first line, and the
			// result is then empty.
			oneLine = reader.readLine();
		} catch (IOException ex) {
			return ""; //$NON-NLS-1$
		}
		StringBuffer sbOut = new StringBuffer(5 + oneLine.length());
		for (int i = 0; i < oneLine.length(); i++) {
			// Indexing the whole input is valid because its first line is a prefix of it.
			char ch = sbIn.charAt(i);
			// These characters are escaped because the plain, non-regex file search treats * and ?
			// as wildcards and \ as its escape character.
			if (ch == '*' || ch == '?' || ch == '\\') {
				sbOut.append("\\"); //$NON-NLS-1$
			}
			sbOut.append(ch);
		}
		return sbOut.toString();
	}

}
