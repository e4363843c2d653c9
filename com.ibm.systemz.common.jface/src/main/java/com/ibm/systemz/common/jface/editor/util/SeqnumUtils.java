package com.ibm.systemz.common.jface.editor.util;

import com.ibm.ftt.common.logging.LogUtil;
import com.ibm.systemz.common.jface.JFacePlugin;

import java.util.ArrayList;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;

public class SeqnumUtils {

	public static final String COPY_RIGHT = "  Licensed Materials - Property of Example Corp, 5724-T07, Copyright Example Corp. 2007, 2010 All rights reserved.  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
	
	/**
	 * Marks a line that has no sequence number.
	 */
	public static final String NO_SEQNUM = "NO_SEQ"; //$NON-NLS-1$
	
	/**
	 * Puts COBOL sequence numbers back in front of each line of the text. The
	 * first entry of the list is put at the start of the text, and each
	 * following entry after each line delimiter. The line delimiter is an
	 * array of 1 to 2 characters.
	 * 
	 * @param text
	 * @param seqnums
	 * @param lineDelimiter
	 * @return the text with the sequence numbers restored
	 */
	public static String restoreCobSeqNums(String text, ArrayList<String> seqnums, char[] lineDelimiter) {
		// An empty or null text is returned unchanged.
		if ((text == null) || (text.length() == 0) || (seqnums == null) || (lineDelimiter.length < 1)) {
			return text;
		}

		char ld1 = lineDelimiter[0];
		// 0 marks a single-character delimiter.
		char ld2 = (lineDelimiter.length > 1)? lineDelimiter[1] : 0;

		// This only sizes the buffer: 6 extra chars per 80-char line plus 12, so 800 chars reserve
		// 72.
		int slen = (text.length() / 80) * 6 + 12;
		StringBuffer buf = new StringBuffer(text.length() + slen);
		String aseqnum;
		int lineCount = 0;
		
		// seqnums must hold at least one entry; the first line always gets get(0).
		aseqnum = seqnums.get(lineCount);
		buf.append(aseqnum);
		for (int i = 0; i < text.length(); i++) {
            buf.append(text.charAt(i));
            if (text.charAt(i) == ld1) {
                // A two-char delimiter such as CR LF is copied whole before the next number. A
                // lone first char still ends a line.
                if (ld2 != 0 && i + 1 < text.length() && text.charAt(i + 1) == ld2) {
                    buf.append(text.charAt(++i));
                }
                
            	lineCount++;
            	
                // Lines beyond the list get no number; the mismatch is logged below.
                if (seqnums.size() > lineCount)
                {
                    aseqnum = seqnums.get(lineCount);
                    buf.append(aseqnum);
                }
            }
		}

		// The list should hold exactly one more entry than there are delimiters. A text ending in
		// a delimiter gets a number after it.
		if (lineCount != seqnums.size() - 1) {
			String errm = "SeqnumUtils#restoreCobSeqNums: lineCount and size don't match."; //$NON-NLS-1$
			LogUtil.log(IStatus.ERROR, errm, JFacePlugin.PLUGIN_ID);
			System.out.println(errm);
		}

		return buf.toString();
	}
	
	
	/**
	 * Make sure that there are no sequence numbers in the collection that are
	 * NO_SEQNUM values (ie, everything has sequence numbers!). If there are, we
	 * will try a low-level resequencing. If that doesn't work, we'll do a full
	 * resequencing.
	 * 
	 * @param seqnums
	 * @param width
	 */
	public static void repairSeqnums(ArrayList<String> seqnums, int width) {
		if(seqnums == null || seqnums.size() == 0) {
			return;
		}

		// Renumbering happens under the list's monitor, so other code locking the same list sees
		// no half-filled state.
		synchronized (seqnums) {
			final int lines = seqnums.size();
			final int increment = computeResequenceIncrement(lines);

			// First try to fill gaps without doing a full resequencing.
			for (int i = 0; i < lines; i++) {
				if (NO_SEQNUM.equals(seqnums.get(i))) {
					final int linesDoneIdx = renumberSegment(seqnums, i,
							increment, width);
					// renumberSegment returns startIdx-1 when it changed nothing.
					if (linesDoneIdx < i) {
						// The segment could not be renumbered; resequence
						// the whole file instead.
						resequence(seqnums, width);
						return;
					}
					// Update the loop counter to the end of the section we
					// handled
					i = linesDoneIdx;
				}
			}
		}
	}


    /**
     * Resequence all lines of the document. Numbering starts at the increment,
     * which is determined from the total number of lines, and wraps back to 1
     * after 999999.
     *
     * @param seqnums The sequence numbers of the lines of the document.
     * @param width The width of the sequence numbers.
     * @return False when there are more than 999999 lines in the document.
     */
    public static boolean resequence(ArrayList<String> seqnums, int width) {
        // 250 lines use increment 100, giving 100, 200, … 25000.
        final int lines = seqnums.size();
        final int increment = computeResequenceIncrement(lines);
        int seqnum = increment;

        // Replace all existing sequence numbers.
        seqnums.clear();

        for (int i = 0; i < lines; i++) {
            seqnums.add(toSeqnumString(seqnum, width));
            seqnum += increment;
            // Numbers wrap to 1, so files above 999999 lines get duplicates.
            if (seqnum > 999999) {
                seqnum = 1;
            }
        }

        return lines <= 999999;
    }


	public static String toSeqnumString(int seqnum, int width) {
		//Utility function to convert seqnum to a string padded to width with leading 0s
		//The resulting string must not exceed 8 characters. We'll assert that this doesn't happen.
		Assert.isTrue(width <= 8, "SeqnumUtils#toSeqnumString width is invalid. Please contact Example Corp support to report this problem."); //$NON-NLS-1$
		String seqnumString = Integer.toString(seqnum);
		Assert.isTrue(seqnumString.length() <= 8, "SeqnumUtils#toSeqnumString number is invalid. Please contact Example Corp support to report this problem."); //$NON-NLS-1$
		String paddedNumber = "00000000"; //$NON-NLS-1$
		// The digits must not outnumber width, or the substring index is negative. 42 with width 6
		// gives "000042".
		return paddedNumber.substring(0,width-seqnumString.length()) + seqnumString;
	}
	

	/**
	 * As documents get larger, it makes sense to decrease the size of the
	 * increments in the Resequence action to avoid hitting the top sequence
	 * number of 999999 when resequencing. This method returns the appropriate
	 * increment to use based on the number of lines passed to it.
	 * 
	 * @param lines
	 * @return the increment
	 */
	public static int computeResequenceIncrement(final int lines) {
		// Under 10000 lines, step 100 stays within 999900. Under 100000 lines, step 10 stays
		// within 999990.
		if (lines < 10000) {
			return 100;
		} else if (lines < 100000) {
			return 10;
		} else {
			return 1;
		}
	}
	
	/**
	 * The sequence numbers, at the specified index, starting with NO_SEQNUM
	 * values should be assigned proper numbers by finding a gap between the
	 * previous sequence number (or 0 if index is 0) and the next non-NO_SEQNUM
	 * value.
	 * 
	 * The increment will create the largest gap as possible as long as there is
	 * room to put all the lines in the gap without exceeding the next
	 * sequenced-line.
	 * 
	 * @param seqnums
	 * @param startIdx
	 * @param increment
	 * @param width
	 * 
	 * @return The index of the last line in the doc that was given a sequence
	 *         number. If no action was taken, and startIdx was given, startIdx
	 *         - 1 will be returned.
	 */
	public static int renumberSegment(ArrayList<String> seqnums, int startIdx, int increment,
			int width) {
		// This default result means nothing was renumbered.
		int lastLineNumbered = startIdx - 1;

		final int size = seqnums.size();

		// Find the sequence numbers bounding the gap.
		final int prevNum = startIdx <= 0 ? 0 : Integer.parseInt(seqnums.get(startIdx - 1));
		// With no numbered line after the gap, 999999 is the ceiling.
		int nextNum = 999999;
		int nextNumIdx;
		for (nextNumIdx = startIdx; nextNumIdx < size; nextNumIdx++) {
			if (!seqnums.get(nextNumIdx).equals(NO_SEQNUM)) {
				nextNum = Integer.parseInt(seqnums.get(nextNumIdx));
				break;
			}
		}
		// The number of lines between startIdx and the found nextNum index.
		final int segmentSize = nextNumIdx - startIdx;
	
		int inc = increment;
		
		for (; inc > 0; inc /= 10) {
			// Choose a sequence number that is a multiple of the increment
			int newSeqnum = prevNum + inc;
			// Rounds up to the next multiple of inc above prevNum: prevNum 1234 with inc 100 gives
			// 1300.
			newSeqnum -=  newSeqnum % inc;
			// If the last sequence number in the segment does not exceed the
			// next useable number then we'll renumber the segment.
			if (newSeqnum + (inc * (segmentSize - 1)) < nextNum) {
				int i;
				for (i = 0; i < segmentSize; i++) {
					seqnums.set(startIdx + i, toSeqnumString(newSeqnum, width));
					newSeqnum += inc;
				}

				lastLineNumbered = startIdx + i - 1;
				break;
			}
		}
			// This runs when no step fits the gap. Lines are numbered by 1 and the following lines
			// are bumped, provided the remaining lines fit below 999999.
			if (lastLineNumbered < startIdx && size - startIdx <= 999999 - prevNum) {
				inc = 1;
				// Fill in a new number for every linecount, but readjust it if we
				// find a number that exceeds the new guessed number.
				int newSeqnum = prevNum + inc;
				int i;
				for (i = 0; i < segmentSize; i++) {
					seqnums.set(startIdx + i, toSeqnumString(newSeqnum, width));
					newSeqnum += inc;
				}
				// Finish checking all lines after the found nextNum to see if the
				// renumbering is ok. If it isn't ok, we need to set it. A line
				// without a number ends the check: it starts a gap of its own.
				for (; i + startIdx < size && !NO_SEQNUM.equals(seqnums.get(startIdx + i))
						&& Integer.parseInt(seqnums.get(startIdx + i)) < newSeqnum; newSeqnum += inc, i++) {
					seqnums.set(startIdx + i, toSeqnumString(newSeqnum, width));
				}
				// The result may lie beyond the original gap when following lines were bumped.
				lastLineNumbered = startIdx + i - 1;
			}

		return lastLineNumbered;

	}

}
