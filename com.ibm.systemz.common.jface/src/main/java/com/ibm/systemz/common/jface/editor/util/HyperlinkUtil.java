package com.ibm.systemz.common.jface.editor.util;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;

public class HyperlinkUtil {
        
        private static final char[] SEPARATOR_CHARS = {' ', ':', '\'', '"', ':', ')', '(', '=' };
        private static final char[] VALID_PATH_CHARS = {'.','\\', '/', '-', '_'};
        
        public static IRegion detectUNIXPath(ITextViewer textViewer, IRegion region) throws BadLocationException {


			// Scans backwards from the hover offset to a separator, then forwards to the path end,
			// staying within the hovered line.
			IDocument document = textViewer.getDocument();
			IRegion lineInfo = document.getLineInformation(document.getLineOfOffset(region.getOffset()));

			// Look backwards for beginning of linkable region. 
			// First hyperlink region found is the path.

			int start = region.getOffset();
			boolean foundSlash = false;
			boolean foundStart = false;
			boolean foundEnd = false;

			// A separator marks the start. Any other non-path character means the hover is not on
			// a path.
			for (; start >= lineInfo.getOffset(); --start) {
				final char c = document.getChar(start);
				if (isSeparator(c)) {
					foundStart = true;
					break;
				}
				if (!isValidPathChar(c)) {
					foundSlash = false;
					foundStart = false;
					break;
				}
			}

			// a path may begin at the start of the line
			foundStart |= start < lineInfo.getOffset();
			// +1 steps past the separator. min keeps start at the hover offset when the hovered
			// char is itself a separator, which then yields a zero-length scan.
			start = Math.min(start + 1, region.getOffset());

			IRegion linkRegion = null;
			if (foundStart || foundSlash) {
				char c;
				int end;
				// end is exclusive. The scan stops at a separator, a non-path character or the
				// line end.
				for (end = start; end < lineInfo.getOffset()
						+ lineInfo.getLength(); end++) {

					c = document.getChar(end);
					if (isSeparator(c)) {
						foundEnd = true;
						break;
					}

					if (c == '\\' || c == '/') {
						foundSlash = true;
					} else if (!isValidPathChar(c)) {
						break;
					}

				}

				// A region is returned only when the forward scan met a '/' or '\'.
				if ((foundStart && foundEnd && foundSlash) || foundSlash) {
					linkRegion = new Region(start, end - start);
				}
			}

			return linkRegion;
		}
        
    /**
     * Letters, digits and . \ / - _ may appear inside a path.
     */
    private static boolean isValidPathChar(char c) {
		if (Character.isLetterOrDigit(c)) {
			return true;
		}
		for (int i = 0; i < VALID_PATH_CHARS.length; i++) {
			final char v = VALID_PATH_CHARS[i];
			if (v == c) {
				return true;
			}
		}
		return false;
    }
    
    private static boolean isSeparator(char c) {
        for (int i = 0; i < SEPARATOR_CHARS.length; i++) {
            final char s = SEPARATOR_CHARS[i];
            if(s == c ) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * 
	 * Check if the text at the start of the hovered line matches the pattern of a message ID.
	 * 
	 * The rules for a message ID, scanning from the start of the line :
	 * 
	 * 1) The first three characters have to be uppercase letters.
	 * 2) Each character after the first three can be a digit or a letter but no punctuation.
	 * 3) A white space ends the token; if it comes before index 7 the text isn't a message ID.
	 * 4) At most 11 characters are scanned.
	 * 
	 * @param textViewer
	 * @param region
	 * @return the region of the message ID, or null if there is none
	 * @throws BadLocationException
	 */
	public static IRegion detectMessageID(ITextViewer textViewer, IRegion region) throws BadLocationException {
		// Only the start of the hovered line is checked, whatever column is hovered.
		IDocument document = textViewer.getDocument();
        boolean isMessageID = true;
        
        int start = region.getOffset();
        int line = document.getLineOfOffset(start);
        int offset = document.getLineOffset(line); // offset for the first character on the line
        
        int count = 0;
        boolean endOfToken = false; // Only want to check for white space WITHIN the tokens so we have a new flag for that 
        // Reads run from the line start and may pass the line end. Past the document end, getChar
        // throws BadLocationException to the caller.
        while(count < 11 && isMessageID && !endOfToken ) { // loop through the message validating it against the rules above

        	char c = document.getChar(offset+count);
        	if( count < 3 ) { // The first 3 have to be uppercase alphabetic
        		if( Character.isLetter(c) && Character.isUpperCase(c) ) {
        			// valid
        		} else {
        			isMessageID = false; // set flag to false and stop processing.
        		}       		
        	} else {
         		if( Character.isLetterOrDigit(c) ) { // every character from index 3 on can be a digit or a letter
        			// valid
        		} else {
        			if( Character.isWhitespace(c) ) {  // a white space ends the token
        				// At least 7 non-blank characters are required: "ABC1234 " is accepted,
        				// while "ABC123 " is not.
        				if(count < 7 )  {// token too short to be a message ID
        					isMessageID = false;
        				} else { // stop matching at the white space
        				    endOfToken = true;
        				}
        			} else {
        				isMessageID = false;
        			}
        		}
        	}
        	
        	++count;	
        }
        Region linkRegion = null;
        
 
        // return Region length of the token
        
        // The matching can still be true if the input region is still within the token
        if( (offset + count) > start && isMessageID ) {
        	// "ABC1234 " leaves count 8, giving length 7. Eleven valid characters give length 11,
        	// even if the word continues.
        	linkRegion = new Region(offset, endOfToken ? count - 1 : count); // after a white space, count has moved one past it
        }
        return linkRegion;
        
    }


}
