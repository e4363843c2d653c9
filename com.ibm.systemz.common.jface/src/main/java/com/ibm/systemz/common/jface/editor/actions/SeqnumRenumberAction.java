/*
 * Numbers every record of the editor's document by writing a sequence number into a fixed column
 * area, either at a start column or, in both-areas mode, at columns 72–79 and then 0–5. addSeqnums
 * builds one placeholder per record, sizes them with SeqnumUtils.resequence, and applies them
 * bottom-up to a copy of the text, in 100-line chunks on the UI thread. The whole document is then
 * replaced in one set call, inside a compound change. Byte columns are mapped to character offsets
 * through the editor's encoding cache for multi-byte text, and left-to-right marks are handled
 * when bidi is enabled.
 */
package com.ibm.systemz.common.jface.editor.actions;

import com.ibm.ftt.bidi.extensions.Activator;
import com.ibm.ftt.bidi.extensions.IBIDIHandler;
import com.ibm.systemz.common.editor.cache.CharsetEncoding;
import com.ibm.systemz.common.jface.Tracer;
import com.ibm.systemz.common.jface.editor.CommonSourceEditor;
import com.ibm.systemz.common.jface.editor.util.SeqnumUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * Creates Seqnums starting from position or width and/or double
 */
public class SeqnumRenumberAction extends TextEditorAction 
{
	/**
	 * Column of the number area, in bytes; with the default 8-byte width it covers columns 72–79.
	 */
	private int fStartIndex = 72;
	private int fWidth = 8;
	/**
	 * Refreshed at the start of each run from the bidi handler; it stays false when there is no
	 * handler.
	 */
	private boolean isBidi = false;
	
	/**
	 * When true, run numbers both areas in sequence and then restores the configured start and
	 * width.
	 */
	private boolean fCheckSeqNumbersInBothAreas;
	private IBIDIHandler _bidiHandler = null;
	
	/**
	 * Creates the action
	 * @param bundle The bundle of the resource. 
	 * @param prefix This prefix is used by the <code>ResourceAction</code> constructor.
	 */
	public SeqnumRenumberAction (ResourceBundle bundle, String prefix) {
		super(bundle, prefix, null);
		setEnabled(true);
		// May be null, in which case bidi handling is never enabled.
		_bidiHandler = Activator.getBIDIHandler();
	}

	/*
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		if (_bidiHandler != null) {
			isBidi = _bidiHandler.isBidiEnabled();
		}
		if(fCheckSeqNumbersInBothAreas){
			int startIndex = fStartIndex;
			int width = fWidth;
			// addSeqnums reads the fields rather than taking parameters, so the areas are selected
			// by rewriting them. Each pass opens its own compound change, and the second pass
			// reads the text that the first pass has set.
			setStartIndex(72);
			setWidth(8);
			addSeqnums();
			setStartIndex(0);
			setWidth(6);
			addSeqnums();
			setStartIndex(startIndex);
			setWidth(width);			
		}
		else{
			addSeqnums();
		}
	}

	public void addSeqnums(){
		
		// The editor must be a CommonSourceEditor, because it is cast to one below to get the
		// encoding cache and to control redraw.
		if (isEnabled() && validateEditorInputState() && getTextEditor()!=null && getTextEditor().isEditable())
		{
			final IDocument document = getTextEditor().getDocumentProvider().getDocument(getTextEditor().getEditorInput());
			final CharsetEncoding encodingCache = ((CommonSourceEditor) getTextEditor()).getEncodingCache();

			// Grouping the single document.set call into a compound change lets the renumbering be
			// undone as one step.
			IRewriteTarget target = getTextEditor().getAdapter(IRewriteTarget.class);
			if (target != null) {
			   target.beginCompoundChange();
			}

			try {
				
				((CommonSourceEditor) getTextEditor()).setRedraw(false);
				IWorkbench workbench = PlatformUI.getWorkbench();
				IProgressService progressService = workbench.getProgressService();
				IRunnableWithProgress rwp = new IRunnableWithProgress()
				{
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException 
					{
						String text = document.get();
						// the empty text after the last delimiter is no record
						int numberOfLines = document.getNumberOfLines()
								- (TextUtilities.endsWith(document.getLegalLineDelimiters(), text) == -1 ? 0 : 1);
						// One work unit is reported for each 100-line chunk, so fewer than 100
						// records give a total of zero.
						monitor.beginTask(null, numberOfLines/100);
						String dummy = "";
						// There is one placeholder per record, so index i in the list matches
						// document line i.
						ArrayList<String> seqnums = new ArrayList<String>(numberOfLines);
						for (int i = 0; i < numberOfLines; i++)
						{
							seqnums.add(dummy);
						}
						SeqnumUtils.resequence(seqnums, fWidth);
						final ArrayList<String> fSeqnums= seqnums;
						StringBuffer replaceBuffer = new StringBuffer();
						replaceBuffer.append(text);
						int increment = 100;
						// Lines are edited from last to first because offsets come from the
						// unchanged document. An edit at a higher offset in the buffer never
						// shifts a lower line. For 250 records the chunks are 249–150, 149–50 and
						// 49–0.
						for (int h = numberOfLines-1; h >= 0 ; h-=increment)
						{
							final int start = h;
							// Document reads run on the UI thread, one chunk at a time, so the UI
							// can stay responsive between chunks.
							Display.getDefault().syncExec(new Runnable(){
								
								public void run()
								{	
							
		                         for(int i = start; i>=0 && i > (start-increment); i--){
									try {
										// Delimiter length is removed so that lineLength counts
										// only the record's own characters.
										int lineDelimiterLength = document.getLineDelimiter(i) == null ? 0 : document.getLineDelimiter(i).length();
										int lineLength = document.getLineLength(i) -lineDelimiterLength;
										int byteStart = fStartIndex;
										int byteWidth = fWidth;
										int lineByteLength = lineLength;
										int countLRM = 0;
										
										String seqnum = fSeqnums.get(i);
										// With bidi on, the new number is prefixed with a
										// left-to-right mark, and the line's existing marks are
										// counted so they can be excluded from the column
										// arithmetic.
										if (isBidi) {
											StringBuffer seqnumBuffer = new StringBuffer(seqnum);
											seqnum = seqnumBuffer.insert(0, '\u200e').toString(); 
											String line = document.get(document.getLineOffset(i), lineLength);
											countLRM = countLRMs(line);
                                                                            
										}
										if (encodingCache != null && encodingCache.containsMultipleByteCharacters())
										{
											// DBCS
					                        byteStart = encodingCache.convertByteOffsetToCharOffset(document, i, fStartIndex);
											// A result of -1 from the conversion falls back to
											// treating byte offsets as character offsets.
											byteStart = byteStart == -1 ? fStartIndex : byteStart;
											lineByteLength = encodingCache.getByteLength(document, i);
											
											// if we start at column 0, treat as a special case
											if (fStartIndex == 0)
											{
					                            byteWidth = encodingCache.convertByteOffsetToCharOffset(document, i, fWidth); 
					                            byteWidth = byteWidth > -1 ? byteWidth : fWidth;
											}
										}
										// Lines that end at or before the start column get padding
										// plus the number appended. For example, a 10-byte line
										// with start 72 gets 62 spaces and then the number.
										if (lineByteLength - countLRM <= fStartIndex)
										{	// pad up to start char for renumbering
											int amountOfSpacesToAdd = fStartIndex - lineByteLength + countLRM;
											StringBuffer replacementBuffer = new StringBuffer(amountOfSpacesToAdd);
											for (int j = 0; j < amountOfSpacesToAdd; j++)
											{
												replacementBuffer.append(" ");
											}
											replacementBuffer.append(seqnum);
											// The insert point is the end of the line's text,
											// before its delimiter.
											int replaceLoc = document.getLineOffset(i) + lineLength;
											
											replaceBuffer.replace(replaceLoc, replaceLoc, replacementBuffer.toString()) ;
										}
										else
										{	// Already at start character for renumbering
											// don't try to replace text past end of line
											int amountOfTextPastStart = lineByteLength - countLRM - fStartIndex;
											
											// get offset to start processing
											int replaceLoc = document.getLineOffset(i) + byteStart + countLRM;
											
											// get offset to end of region that we need to replace
											int endReplaceLoc = replaceLoc + Math.min(byteWidth, amountOfTextPastStart);
										
											// detects when there's an LRM before seqnum and starts searching for seqnums from LRM char
											if (countLRM > 0 && LRM_NUMBERING_PATTERN.matcher(document.get(document.getLineOffset(i), lineLength)).find()) {
											    // When the line ends in a mark followed by 4–8
											    // digits, the region is widened by one character on
											    // each side so that the old mark is replaced too.
											    replaceLoc = replaceLoc -1;
											    endReplaceLoc = endReplaceLoc+1;    
                                            }   
											// Only the text that exists past the start is
											// replaced. For example, a 76-byte line with start 72
											// and width 8 has 4 characters replaced by the full
											// number.
											replaceBuffer.replace(replaceLoc,
													endReplaceLoc, seqnum);
										}
									} catch (BadLocationException ble){
										// A failing line is traced and skipped; the remaining
										// lines are still numbered.
										Tracer.trace(SeqnumRenumberAction.class, 1, ble.getLocalizedMessage(), ble);
										ble.printStackTrace();
									}
								  }								}
							});			
							monitor.worked(1);
							// Cancelling throws before document.set runs, so the document keeps
							// its previous text.
							if (monitor.isCanceled())
								throw new InterruptedException();
						}
						// The whole buffer replaces the document in one call on the UI thread.
						Display.getDefault().syncExec(() -> document.set(replaceBuffer.toString()));
					}
				};
				progressService.busyCursorWhile(rwp);
			} catch (InvocationTargetException ite){
				Tracer.trace(SeqnumRenumberAction.class, 1, ite.getLocalizedMessage(), ite);
				ite.printStackTrace();
			} catch (InterruptedException ie){
				// User cancelled. Nothing to do.
			} finally
			{
				if (target != null) {
				   target.endCompoundChange();
				}
				
				// With bidi enabled, the document is re-set with its own current text after the
				// compound change ends.
				if (isBidi) {
                    document.set(document.get());
				}
				((CommonSourceEditor) getTextEditor()).setRedraw(true);
			}
		}
	}
	
	/**
	 * Set the index where the number should be inserted
	 * @param startIndex
	 */
	public void setStartIndex(int startIndex){
		this.fStartIndex = startIndex;
	}
	/**
	 * Set whether or not to do an additional insert of the numbers on columns 1-6
	 * @param checkSeqNumbersInBothAreas
	 */
    public void setCheckSeqNumbersInBothAreas(boolean checkSeqNumbersInBothAreas){
       this.fCheckSeqNumbersInBothAreas = checkSeqNumbersInBothAreas;
    }	
	/**
	 * Set the length of the number
	 * @param width
	 */
	public void setWidth(int width){
		this.fWidth = width;
	}
	private final static String containedLrmMarkerBidiEnabledPattern = "\\u200e"; //$NON-NLS-1$
	/**
	 * Counts every left-to-right mark in the text, wherever it appears in the line.
	 */
	private static int countLRMs(String text) {
		int lrmCount = 0;
		Pattern lrmCountPattern = Pattern.compile(containedLrmMarkerBidiEnabledPattern); //$NON-NLS-1$
		Matcher lrmCountMatcher = lrmCountPattern.matcher(text);
		while(lrmCountMatcher.find()) {
			lrmCount++;
		}
		return lrmCount;
	}
	/**
	 * Matches a left-to-right mark followed by 4 to 8 digits at the end of the line text.
	 */
	private static final Pattern LRM_NUMBERING_PATTERN = Pattern.compile("\\u200e\\d{4,8}$"); //$NON-NLS-1$
}
