package com.ibm.systemz.common.jface.editor;

import com.ibm.systemz.common.jface.Tracer;
import com.ibm.systemz.common.jface.Messages;
import com.ibm.systemz.common.jface.hexwidget.TextToHexConversionUtility;

import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.Region;

public class CommonFindReplaceDocumentAdapter extends FindReplaceDocumentAdapter {
    IDocument                             document;
    SequenceNumberAutoEditStrategy        sequenceNumberAutoEditStrategy;
    IRewriteTarget                        rewriteTarget;
    IRegion                               lastFind = null;
    Pattern                               remoteCharacterCode = Pattern.compile("\\\\x[\\da-fA-F][\\da-fA-F]"); //$NON-NLS-1$
    TextToHexConversionUtility            conversionUtility;

    public CommonFindReplaceDocumentAdapter(IDocument document, SequenceNumberAutoEditStrategy sequenceNumberAutoEditStrategy, IRewriteTarget rewriteTarget, TextToHexConversionUtility conversionUtility) {
        super(document);
        this.document = document;
        this.rewriteTarget = rewriteTarget;
        this.sequenceNumberAutoEditStrategy = sequenceNumberAutoEditStrategy;
        this.conversionUtility = conversionUtility;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.text.FindReplaceDocumentAdapter#find(int, java.lang.String, boolean, boolean, boolean, boolean)
     */
    public IRegion find(int position, String findString, boolean forwardSearch, boolean caseSensitive, boolean wholeWord, boolean regExSearch) throws BadLocationException {
		if(regExSearch) {
			findString = escapeRegex(findString);
		}
        lastFind = super.find(position, findString, forwardSearch, caseSensitive, wholeWord, regExSearch);
        
        return lastFind;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.text.FindReplaceDocumentAdapter#replace(java.lang.String, boolean)
     */
    public IRegion replace(String text, boolean regExReplace) throws BadLocationException {
        IRegion retval = null;
        if (!regExReplace && lastFind != null) { // use CommonFindReplaceDocumentAdapter replace only if regExReplace == false and a find occurred
            Stack<DocumentCommand> commandStack = sequenceNumberAutoEditStrategy.createSequenceOfDocumentCommands(document, lastFind.getOffset(), lastFind.getLength(), text);
            try {
                rewriteTarget.beginCompoundChange();
                String selectedReplacementText = ""; //$NON-NLS-1$
                while (!commandStack.isEmpty()) {
                    DocumentCommand poppedDc = commandStack.pop();
                    document.replace(poppedDc.offset, poppedDc.length, poppedDc.text);
                    if (commandStack.isEmpty()) { // the last dc has the replacement text
                        selectedReplacementText = poppedDc.text;
                        retval = new Region(poppedDc.offset, selectedReplacementText.length());
                    }
                }
            } catch (Exception ex) {
                Tracer.trace(CommonFindReplaceDocumentAdapter.class, 1, ex.getLocalizedMessage(), ex);
                ex.printStackTrace();
            } finally {
                rewriteTarget.endCompoundChange();
                String stringToNotFind = "<ZEUS_STRINGTOCLEARLASTFINDAFTERREPLACE_ZEUS>"; //$NON-NLS-1$
                try {
                    lastFind = super.find(0, stringToNotFind, true, true, true, false); // searches for a string that is not expected to occur, to clear the last find
                } catch (BadLocationException ble) {
                    lastFind = null;
                }

            }
        } else {
        	if(regExReplace) {
				text = escapeRegex(text);
			}
			retval = super.replace(text, regExReplace);
		}
        return retval;
    }
    
    /* (non-Javadoc)
     * If possible, this resets any \\xXY values to a valid unicode character equivalent
     * according to the active code page for this editor.
     */
    private String escapeRegex(String findString) {
    	if(conversionUtility != null) {
	    	Matcher m = remoteCharacterCode.matcher(findString);
			while(m.find()) {
				String hit = m.group();
				int hitStart = m.start();
				int hitEnd = m.end();
				
				String number = hit.substring(2, 4);
				String localText = conversionUtility.getTextFromHex(number, 2);
				if(localText != null && localText.length() == 1) {					
					String escapedText = Integer.toHexString(localText.charAt(0));
					switch(escapedText.length()) {
                    case 1:
                    	escapedText = "\\u000"+escapedText; //$NON-NLS-1$
                    	break;
                    case 2:
                    	escapedText = "\\u00"+escapedText; //$NON-NLS-1$
                    	break;
                    case 3:
                    	escapedText = "\\u0"+escapedText; //$NON-NLS-1$
                    	break;
                    case 4:
                    	escapedText = "\\u"+escapedText; //$NON-NLS-1$
                    	break;
                    }
					findString = findString.substring(0, hitStart) + escapedText + findString.substring(hitEnd);
					m = remoteCharacterCode.matcher(findString);
					m.region(hitStart+escapedText.length(), findString.length());
				} else {
					throw new PatternSyntaxException(Messages.CommonFindReplaceDocumentAdapter_UNABLE_TO_TRANSLATE_HEX_CODEPAGE, hit, 0);
				}
			}
    	}
		return findString;
    }
}
