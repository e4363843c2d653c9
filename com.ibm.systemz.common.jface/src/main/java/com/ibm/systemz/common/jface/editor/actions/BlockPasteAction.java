package com.ibm.systemz.common.jface.editor.actions;

import com.ibm.systemz.common.editor.cache.CharsetEncoding;
import com.ibm.systemz.common.jface.Tracer;
import com.ibm.systemz.common.jface.editor.CommonSourceEditor;

import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BlockTextSelection;
import org.eclipse.jface.text.IBlockTextSelection;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * Pastes the clipboard text as a rectangular block at the block selection.
 */
public class BlockPasteAction extends TextEditorAction {

     /**
      * split() treats this as a regular expression. Clipboard text that uses a different line
      * separator therefore stays one single line.
      */
     private static String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Creates a block paste action.
     * 
     * @param bundle the resource bundle from which translated information should be initialized
     * @param prefix a prefix for bundle keys to avoid collision in the same resource bundle
     * @param editor the editor specified
     */
    public BlockPasteAction(ResourceBundle bundle, String prefix, ITextEditor editor) {

        super(bundle, prefix, editor);
        setEnabled(true);

    }

    @Override
    public boolean isEnabled() {
        // Enabled only for a block selection when the clipboard holds a string whose lines all
        // have the same length.
        ISelection active = getTextEditor().getSelectionProvider().getSelection();
        if (active instanceof IBlockTextSelection) {
            Clipboard clipboard = new Clipboard(Display.getDefault());
            // Get the Text from the clipboard
            TextTransfer textTransfer = TextTransfer.getInstance();
            Object clipContents = clipboard.getContents(textTransfer);

            // Enable if it's a String AND (if it has multiple lines - they are all the same length.)
            if (clipContents != null && clipContents instanceof String) {
                String[] textLines = ((String) clipContents).split(LINE_SEPARATOR);
                int textWidth = 0;
                for (int i = 0; i < textLines.length; i++) {
                    int len = textLines[i].length();
                    // A zero-length line seen before the first non-empty one leaves the width
                    // unset and is skipped. split() also drops trailing empty lines, so a trailing
                    // separator does not disable the action.
                    if (textWidth == 0) {
                        textWidth = len;
                    } else if (len != textWidth) {
                        return false;
                    }
                }
                return true;
            }

        }
        return false;
    }

    /*
     * @see TextEditorAction#run()
     */
    @Override
    public void run() {
        if (validateEditorInputState() && (getTextEditor() != null) && (getTextEditor().isEditable())) {

            IDocument document = getTextEditor().getDocumentProvider().getDocument(getTextEditor().getEditorInput());
            String replacementText = null;
            final Clipboard clipboard = new Clipboard(Display.getDefault());
            synchronized (clipboard) {
                TextTransfer textTransfer = TextTransfer.getInstance();
                replacementText = (String) clipboard.getContents(textTransfer);
            }

            final ISelection selection = getTextEditor().getSelectionProvider().getSelection();
            final String blockTextReplacement = replacementText;
            final CharsetEncoding encodingCache = ((CommonSourceEditor) getTextEditor()).getEncodingCache();

            // Get the selection information.
            if (replacementText != null && selection instanceof IBlockTextSelection) {
                final IBlockTextSelection textSelection = (IBlockTextSelection) selection;
                // A one-slot holder lets the inner runnable publish the new selection. It is
                // applied in the finally block, after redraw is back on.
                final ISelection[] pasted = new ISelection[1]; // set once the widget shows the pasted lines
                IRewriteTarget target = getTextEditor().getAdapter(IRewriteTarget.class);
                if (target != null) {
                    // One compound change makes the whole block paste a single undo step.
                    target.beginCompoundChange();
                }
                try {
                    ((CommonSourceEditor) getTextEditor()).setRedraw(false);
                    // Top left of the paste location.
                    final int startLine = textSelection.getStartLine();
                    final int columnStart = textSelection.getStartColumn();

                    // Put up the progress Dialog
                    IWorkbench wb = PlatformUI.getWorkbench();
                    IProgressService ps = wb.getProgressService();
                    ps.busyCursorWhile(new IRunnableWithProgress() {
                        public void run(IProgressMonitor pm) throws InvocationTargetException, InterruptedException {

                            // busyCursorWhile runs this runnable off the UI thread, so the
                            // document edits are pushed back onto the display thread.
                            Display.getDefault().syncExec(new Runnable() {
                                public void run() {
                                    try {
                                        // Do the Paste
                                        // Convert the clipboard contents into String Array of lines to replace
                                        String[] textLines = blockTextReplacement.split(LINE_SEPARATOR);

                                        // Loop through the strings, replacing as we go.
                                        int noLines = textLines.length;
                                        int startCol = 0;
                                        int numLinesInDocument = document.getNumberOfLines();
                                        // The selection width comes from the first line.
                                        // isEnabled() only allows clipboards whose lines are all
                                        // this long.
                                        int width = textLines[0].length();

                                        for (int i = 0; i < noLines; i++) {

                                            // If we're at the end make a new line, add the Line Separator
                                            if (numLinesInDocument <= i + startLine) {
                                                int lastLineOffset = document.getLineOffset(startLine + i - 1);
                                                int lastLineEnd = lastLineOffset + encodingCache.getByteLength(document, i - 1 + startLine);
                                                document.replace(lastLineEnd, 0, LINE_SEPARATOR);

                                            }

                                            //  Get the offset of the line we're on                      
                                            int lineOffset = document.getLineOffset(i + startLine);

                                            //  Get the length of the line (in bytes)                      
                                            int lineByteLength = encodingCache.getByteLength(document, i + startLine);

                                            // length of 0 unless it's an overwrite
                                            int replaceLength = 0;

                                            int padding = 0;

                                            int insertOffset = lineOffset + columnStart;

                                            // grab the text line from the clipboard rows array 
                                            String textLine = textLines[i];

                                            // If the line is not long enough, pad the text with spaces up to the start column
                                            if (lineByteLength < columnStart) {
                                                insertOffset = lineOffset + lineByteLength;

                                                while (lineByteLength < columnStart) {
                                                    // Add a single space (not DBCS aware)
                                                    textLine = ' ' + textLine;
                                                    lineByteLength++;
                                                    padding++;
                                                }
                                            } else {
                                                //See if it's longer than the text
                                                if (columnStart < lineByteLength) {
                                                    int textLen = textLine.length();
                                                    if (lineByteLength > columnStart + textLen) {
                                                        //Replace all of it
                                                        replaceLength = textLen;
                                                    } else {
                                                        //Extend it
                                                        replaceLength = (lineByteLength - columnStart);
                                                    }
                                                }
                                            }

                                            document.replace(insertOffset, replaceLength, textLine);

                                            if (i == 0) {
                                                // The selection's left edge is taken from the first
                                                // row only, minus any padding added to that row.
                                                startCol = columnStart - padding;
                                            }
                                        }

                                        // Set new selection
                                        pasted[0] = new BlockTextSelection(document, startLine, startCol, (startLine + noLines - 1),
                                                (startCol + width), 0);

                                    } catch (BadLocationException ble) {
                                        Tracer.trace(BlockPasteAction.class, 1, ble.getLocalizedMessage(), ble);
                                        ble.printStackTrace();
                                    }

                                }
                            });

                            // Some progress
                            pm.worked(1);

                            // Respond to cancel
                            if (pm.isCanceled()) {
                                // Cancel is checked only after the whole paste has run inside
                                // syncExec, so it never stops a paste part way through.
                                throw new InterruptedException();
                            }

                        }
                    });

                } catch (InvocationTargetException ite) {
                    Tracer.trace(BlockPasteAction.class, 1, ite.getLocalizedMessage(), ite);
                    ite.printStackTrace();
                } catch (InterruptedException ine) {
                    // User cancelled it.                
                } finally {
                    // Closing the compound change and turning redraw back on happen in finally, so
                    // an exception or a cancel still leaves the editor usable.
                    if (target != null) {
                        target.endCompoundChange();
                    }
                    ((CommonSourceEditor) getTextEditor()).setRedraw(true);
                    // This stays null when a BadLocationException ended the loop, so the old
                    // selection is kept.
                    if (pasted[0] != null) {
                        getTextEditor().getSelectionProvider().setSelection(pasted[0]);
                    }
                }

            }
        }
    }

 }
