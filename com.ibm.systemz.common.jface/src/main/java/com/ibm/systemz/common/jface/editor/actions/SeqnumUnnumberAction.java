package com.ibm.systemz.common.jface.editor.actions;

import com.ibm.ftt.bidi.extensions.Activator;
import com.ibm.ftt.bidi.extensions.IBIDIHandler;
import com.ibm.systemz.common.editor.cache.CharsetEncoding;
import com.ibm.systemz.common.jface.Tracer;
import com.ibm.systemz.common.jface.editor.CommonSourceEditor;

import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * Removes Seqnums starting from position or width and/or double
 */
public class SeqnumUnnumberAction extends TextEditorAction 
{
	/**
	 * Array of Strings containing spaces. Index 0 = 0 spaces, index 1 = 1 space, etc.
	 * This is the maximum number of Strings we need since seqnums can be a max 
	 * of 8 bytes long.
	 */
	private static String[] spacers = {	"", //$NON-NLS-1$
										" ", //$NON-NLS-1$
										"  ", //$NON-NLS-1$
										"   ", //$NON-NLS-1$
										"    ", //$NON-NLS-1$
										"     ", //$NON-NLS-1$
										"      ", //$NON-NLS-1$
										"       ", //$NON-NLS-1$
										"        "}; //$NON-NLS-1$

	/** The starting byte offset */
	private int fStartIndex = 72;
	
	/** The number of bytes to replace. The default is 8. */
	private int fWidth = 8;
	
	/** Whether or not to leave non-numeric text in the sequence number area untouched */
	private boolean fPreserveNonNumericChangeMarkers;
	
	/** Whether or not to check for sequence numbers at Margin R and on columns 1-6 */
	private boolean fCheckSeqNumbersInBothAreas;
	
	/** The starting byte offset of the sequence number area at Margin R. */
	private int fMarginRIndex = 72;	
	/**
	 * Refreshed from the handler at the start of each run. When true, left-to-right marks widen
	 * the replaced range, and the whole document is reset once the edits finish.
	 */
	private boolean isBidi = false;

	private IBIDIHandler _bidiHandler = null;

	
	/**
	 * Creates the action
	 * @param bundle The bundle of the resource. 
	 * @param prefix This prefix is used by the <code>ResourceAction</code> constructor.
	 */
	public SeqnumUnnumberAction (ResourceBundle bundle, String prefix) {
		super(bundle, prefix, null);
		setEnabled(true);
		// May be null, and then bidi handling stays off for every run.
		_bidiHandler = Activator.getBIDIHandler();
	}

	/*
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		
		
		//some quick and dirty error handling
		if (isEnabled() && validateEditorInputState() && getTextEditor()!=null && getTextEditor().isEditable())
		{
			final IDocument document = getTextEditor().getDocumentProvider().getDocument(getTextEditor().getEditorInput());

			if (_bidiHandler != null) {
				isBidi = _bidiHandler.isBidiEnabled();
			}

			// The editor must be a CommonSourceEditor. A null encoding cache means offsets are
			// used as character offsets unchanged.
			final CharsetEncoding encodingCache = ((CommonSourceEditor) getTextEditor()).getEncodingCache();
			IRewriteTarget target = getTextEditor().getAdapter(IRewriteTarget.class);
			if (target != null) {
			   // Groups every replacement into one undo step. It is closed in the finally block so
			   // that a cancel or error still ends the group.
			   target.beginCompoundChange();
			}

			try
			{
				((CommonSourceEditor) getTextEditor()).setRedraw(false);
				IWorkbench workbench = PlatformUI.getWorkbench();
				IProgressService progressService = workbench.getProgressService();
				IRunnableWithProgress rwp = new IRunnableWithProgress()
				{
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException 
					{
						int numberOfLines = document.getNumberOfLines();
						// One unit of work per block of 100 lines. For example, 250 lines gives a
						// total of 2 but runs 3 blocks (starting at 0, 100 and 200).
						monitor.beginTask(null, numberOfLines/100);
						int increment = 100;
						for (int h = 0; h < numberOfLines; h+=increment)
						{
							final int start = h;
							// The runnable runs off the UI thread, so document edits are pushed to
							// the UI thread. Batching 100 lines per call lets cancel be checked
							// between blocks.
							Display.getDefault().syncExec(new Runnable(){
								public void run()
								{
								 for(int i = start; i<numberOfLines && i<(start+increment); i++){
								 	try {
										// The last line may have no delimiter, and then its
										// delimiter length counts as 0.
										int lineDelimiterLength = document.getLineDelimiter(i) == null ? 0 : document.getLineDelimiter(i).length();
										int lineLength = document.getLineLength(i) -lineDelimiterLength;
										int byteStart = fStartIndex;
										int byteWidth = fWidth;
										int lineByteLength = lineLength;
										int countLRM = 0;
										String line = document.get(document.getLineOffset(i), lineLength);
										if (isBidi) {
											// Every mark in the line is counted, not only marks in
											// the sequence number area. Each replacement that runs
											// consumes one.
											countLRM = countLRMs(line);	
										}
										if (encodingCache != null && encodingCache.containsMultipleByteCharacters())
										{
											// DBCS
					                        byteStart = encodingCache.convertByteOffsetToCharOffset(document, i, fStartIndex); 
											// -1 means the byte offset could not be mapped, so the
											// byte offset is used as a character offset.
											byteStart = byteStart == -1 ? fStartIndex : byteStart;
											
											// use the byte length instead of character length to compare column range
											lineByteLength = encodingCache.getByteLength(document, i);
											
											// if we start at column 0, treat as a special case
											if (fStartIndex == 0)
					                        {
					                          // Starting at column 0, the width is itself an
					                          // offset from the line start, so it is converted to
					                          // a character count too.
					                          byteWidth = encodingCache.convertByteOffsetToCharOffset(document, i, fWidth); 
					                          byteWidth = byteWidth > -1 ? byteWidth : fWidth;
					                        }
										}
										// Compares bytes against the byte start column. A line no
										// longer than the start column has no sequence number area
										// and is left alone.
										if (lineByteLength > fStartIndex)
										{			
											// don't try to replace text past end of line
											int amountOfTextPastStart = lineLength - byteStart;
                                                                                        
											// The spaces inserted follow the byte width, while the
											// text removed follows the character count. For
											// example, a 76-character line with start 72 and width
											// 8 has 4 characters replaced by 4 spaces.
											int amountToInsert = Math.min(fWidth, amountOfTextPastStart);
											int amountToReplace = Math.min(byteWidth, amountOfTextPastStart);

											// If an LRM mark exists at the left position, then we need to
											// remove more characters than just the defined width. This will
											// cause the seqnum to be entirely shifted to the left.
											if (countLRM > 0){
												// With one mark, the range starts at byteStart and
												// takes one extra character. Each further mark left
												// in countLRM shifts the start one character to the
												// right.
												amountToReplace+=1;
												countLRM -=1;	
											}

											if (fPreserveNonNumericChangeMarkers)
											{
												String textToBeReplaced = document.get(document.getLineOffset(i) + byteStart + countLRM, amountToReplace);
											
												// An empty range also counts as numeric and is
												// replaced.
												if (containsOnlyNumbers(textToBeReplaced))
												{
													Tracer.trace(SeqnumUnnumberAction.class, 3, "SeqnumUnnumberAction#run() - PreserveNonNumericChangeMarkers Seqnumber Number == "+textToBeReplaced);
													// amountToInsert indexes spacers, so it must stay
													// within 0..8.
													document.replace(document.getLineOffset(i) + byteStart + countLRM, amountToReplace,	spacers[amountToInsert]);
												} else{
													Tracer.trace(SeqnumUnnumberAction.class, 3, "SeqnumUnnumberAction#run() - PreserveNonNumericChangeMarkers Seqnumber Number == "+textToBeReplaced+" is non-numeric.");
												}
											} else {
												document.replace(document.getLineOffset(i) + byteStart + countLRM, amountToReplace,	spacers[amountToInsert]);								    
											}
										}
										if(fCheckSeqNumbersInBothAreas){
										  // the first replacement may have changed the length of the line
										  lineByteLength = lineLength = document.getLineLength(i) - lineDelimiterLength;
										  // If the primary area was columns 1-6 (start 0), the
										  // second pass clears Margin R with width 8. Otherwise it
										  // clears columns 1-6 with width 6.
										  if(fStartIndex == 0){
										          byteStart = fMarginRIndex;
												  byteWidth  = 8;
												  if (encodingCache != null && encodingCache.containsMultipleByteCharacters())
												    {
													    // DBCS
								                        byteStart = encodingCache.convertByteOffsetToCharOffset(document, i, fMarginRIndex); 
														byteStart = byteStart == -1 ? fMarginRIndex : byteStart;
														// use the byte length instead of character length to compare column range
														lineByteLength = encodingCache.getByteLength(document, i);
														// if we start at column 0, treat as a special case
														if (fMarginRIndex == 0)
								                        {
								                          byteWidth = encodingCache.convertByteOffsetToCharOffset(document, i, 8); 
								                          byteWidth = byteWidth > -1 ? byteWidth : 8;
								                        }
												    }

											       if (lineByteLength > fMarginRIndex)
											       {
													  // don't try to replace text past end of line
													  int amountOfTextPastStart = lineLength - byteStart;
					
		                                              int amountToInsert = Math.min(8, amountOfTextPastStart);
													  int amountToReplace = Math.min(byteWidth, amountOfTextPastStart);

													  if (countLRM > 0){
														  amountToReplace+=1;
														  countLRM -=1;
													  }
													
												      if (fPreserveNonNumericChangeMarkers)
												      {
													    String textToBeReplaced = document.get(document.getLineOffset(i) + byteStart + countLRM, amountToReplace);
					                                    
	                                                    if (containsOnlyNumbers(textToBeReplaced))
													    {
														  Tracer.trace(SeqnumUnnumberAction.class, 3, "SeqnumUnnumberAction#run() - CheckSeqNumbersInBothAreas and PreserveNonNumericChangeMarkers Seqnumber Number == "+textToBeReplaced);
														  document.replace(document.getLineOffset(i) + byteStart + countLRM, amountToReplace,	spacers[amountToInsert]);
													    } else{
	                                                   	
														  Tracer.trace(SeqnumUnnumberAction.class, 3, "SeqnumUnnumberAction#run() - CheckSeqNumbersInBothAreas and PreserveNonNumericChangeMarkers Seqnumber Number == "+textToBeReplaced+" is non-numeric.");
													    }
								                      } else {
											            document.replace(document.getLineOffset(i) + byteStart + countLRM, amountToReplace, spacers[amountToInsert]);								    
											          }
										       }
										   }
                                         else{
										          byteStart = 0;
												  byteWidth  = 6;
												  if (encodingCache != null && encodingCache.containsMultipleByteCharacters())
												    {
													    // DBCS
								                        byteStart = encodingCache.convertByteOffsetToCharOffset(document, i, 0); 
														byteStart = byteStart == -1 ? 0 : byteStart;
														// use the byte length instead of character length to compare column range
														lineByteLength = encodingCache.getByteLength(document, i);
														// if we start at column 0, treat as a special case
														if (byteStart == 0)
								                        {
								                          byteWidth = encodingCache.convertByteOffsetToCharOffset(document, i, 6); 
								                          byteWidth = byteWidth > -1 ? byteWidth : 6;
								                        }
												    }
												  // Here byteStart is a character offset even for
												  // multi-byte content, unlike the byte comparisons of
												  // the other two passes.
												  if (lineByteLength > byteStart)
											      {
													// don't try to replace text past end of line
													int amountOfTextPastStart = lineLength - byteStart;
		                                            int amountToInsert = Math.min(6, amountOfTextPastStart);
													int amountToReplace = Math.min(byteWidth, amountOfTextPastStart);

													if (countLRM > 0){
														amountToReplace+=1;
														countLRM -=1;
													}
												
													if (fPreserveNonNumericChangeMarkers)
													{
														String textToBeReplaced = document.get(document.getLineOffset(i) + byteStart + countLRM, amountToReplace);
														
												    	if (containsOnlyNumbers(textToBeReplaced))
			                                            {
														  Tracer.trace(SeqnumUnnumberAction.class, 3, "SeqnumUnnumberAction#run() - Do not CheckSeqNumbersInBothAreas but PreserveNonNumericChangeMarkers Seqnumber Number == "+textToBeReplaced);
														  document.replace(document.getLineOffset(i) + byteStart + countLRM, amountToReplace,	spacers[amountToInsert]);
														} else{	
															
														  Tracer.trace(SeqnumUnnumberAction.class, 3, "SeqnumUnnumberAction#run() - Do not CheckSeqNumbersInBothAreas but PreserveNonNumericChangeMarkers Seqnumber Number == "+textToBeReplaced+" is non-numeric.");
														}
													}
											        else {
											            document.replace(document.getLineOffset(i) + byteStart + countLRM, amountToReplace,	spacers[amountToInsert]);								    
											        }
											      }
										}
									}
								} catch (BadLocationException ble) {
									// Only the current line is abandoned. The loop carries on with
									// the next line.
									Tracer.trace(SeqnumUnnumberAction.class, 1, ble.getLocalizedMessage(), ble);
									ble.printStackTrace();
								}
							   }
						    }  
						  });
						  monitor.worked(1);
						  if (monitor.isCanceled())
						    throw new InterruptedException();
					 }
				}
			};
			// Runs rwp in a separate thread, with a busy cursor and then a progress dialog while
			// it lasts.
			progressService.busyCursorWhile(rwp);
	} catch (InvocationTargetException ite) {
		Tracer.trace(SeqnumUnnumberAction.class, 1, ite.getLocalizedMessage(), ite);
		ite.printStackTrace();
	} catch (InterruptedException ie) {
		// User cancelled. Nothing to do.
	} finally {

		if (target != null) {
		   target.endCompoundChange();
		}
		
		if (isBidi) {
            // Replaces the content with itself so that listeners see the whole document changed
            // after the mark-shifted edits.
            document.set(document.get());
		}
		((CommonSourceEditor) getTextEditor()).setRedraw(true);
	}
  }
}

	/**
	 * Sets the start index (byte offset)
	 * @param startIndex
	 */
	public void setStartIndex(int startIndex){
		// A start of 0 selects the columns 1-6 handling, including the Margin R second pass.
		this.fStartIndex = startIndex;
	}
	
	/**
	 * Set the length of the strings to replace 
	 * @param width the number of bytes
	 */
	public void setWidth(int width){
		// Must not exceed 8, because the width also indexes spacers.
		this.fWidth = width;
	}
	
	/**
	 * Set whether or not to leave non-numeric text in the sequence number area untouched
	 * @param preserveNonNumericChangeMarkers
	 */
	public void setPreserveNonNumericChangeMarkers(boolean preserveNonNumericChangeMarkers){
		this.fPreserveNonNumericChangeMarkers = preserveNonNumericChangeMarkers;
	}
	
	/**
	 * Set whether or not to do an additional removal of the numbers on columns 1-6
	 * @param checkSeqNumbersInBothAreas
	 */
    public void setCheckSeqNumbersInBothAreas(boolean checkSeqNumbersInBothAreas){
       this.fCheckSeqNumbersInBothAreas = checkSeqNumbersInBothAreas;
    }
	
	/**
	 * Set the position where we start looking for sequence number to remove.
	 * @param marginRIndex
	 */
	public void setMarginRIndex(int marginRIndex) {
		this.fMarginRIndex = marginRIndex;
	}

	/**
	 * Utility which determines if <code>String text</code>
	 * contains only digits.
	 * @param text The text to check. 
	 * @return boolean <code>true</code> if the
	 * text contains only 0-9, otherwise <code>false</code>.
	 */
	public boolean containsOnlyNumbers(String text)
	{
		// Character.isDigit accepts any Unicode decimal digit, not only 0-9. Empty text returns
		// true.
		for (int i = 0; i < text.length(); i++)
		{
			if (!Character.isDigit(text.charAt(i)))
				return false;
		}
		return true;
	}
	/**
	 * Matches the left-to-right mark, U+200E.
	 */
	private final static String containedLrmMarkerBidiEnabledPattern = "\\u200e"; //$NON-NLS-1$
	private static final Pattern LRM_COUNT_PATTERN = Pattern.compile(containedLrmMarkerBidiEnabledPattern);
	private static int countLRMs(String text) {
		int lrmCount = 0;
		Matcher lrmCountMatcher = LRM_COUNT_PATTERN.matcher(text);
		while(lrmCountMatcher.find()) {
			lrmCount++;
		}
		return lrmCount;
	}
}
