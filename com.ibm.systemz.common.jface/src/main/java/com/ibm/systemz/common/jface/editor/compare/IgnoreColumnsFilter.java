/*
 * Computes, for each line on one side of a compare, the single column range the compare view
 * should ignore. setInput reads each side's right margin and source encoding through the editor
 * support found for its resource, and stores them per contributor 'A', 'L' or 'R'.
 * getFilteredRegions passes each line to getIgnoredRegions. That method marks either the first
 * leftCodeMargin columns, when ignoreLeft is set, or the trailing whitespace before the right
 * margin plus everything after it. Columns are counted as bytes and mapped to character offsets
 * when the side's encoding has multibyte characters.
 */
package com.ibm.systemz.common.jface.editor.compare;

import com.ibm.systemz.common.editor.cache.CharsetEncoding;
import com.ibm.systemz.common.jface.editor.extension.IEditorSupport;
import com.ibm.systemz.common.jface.editor.extension.IEditorSupportExtension;
import com.ibm.systemz.common.jface.editor.util.SourceViewerUtil;

import java.nio.charset.Charset;
import java.util.HashMap;

import org.eclipse.compare.ICompareFilter;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

/**
 * This ignore filter ignores the columns up to the left code margin if the
 * ignore left property is set true. Otherwise, it returns the region of the
 * trailing whitespace before the right margin together with everything after
 * the right margin.
 */
public class IgnoreColumnsFilter implements ICompareFilter {
	/**
	 * When true, only the left code columns are ignored and the right margin plays no part.
	 */
	protected boolean ignoreLeft = false;

	/**
	 * The source encodings for the ancestor, left and right sections
	 */
	protected CharsetEncoding ancestorEncoding;

	protected CharsetEncoding leftEncoding;

	protected CharsetEncoding rightEncoding;

	//ancestor property variables
	protected Charset ancestorCharset = null;

	protected float ancestorMaxBytesPerChar = 1.0f;

	protected char[] ancestorCharactersToIgnore;

	//left property variables
	protected Charset leftCharset = null;

	protected float leftMaxBytesPerChar = 1.0f;

	protected char[] leftCharactersToIgnore;

	//right property variables
	protected Charset rightCharset = null;

	protected float rightMaxBytesPerChar = 1.0f;

	protected char[] rightCharactersToIgnore;

	/**
	 * Right margin column per side; it is reset to 72 when no editor support is found for that
	 * side.
	 */
	protected int ancestorMarginR = 72;
	protected int leftMarginR = 72;
	protected int rightMarginR = 72;
	
	
	/**
	 * Width of the left columns ignored when ignoreLeft is set; at 0 the region has length zero.
	 */
	protected int leftCodeMargin = 0;

	/**
	 * Every new input reloads all three sides, but a null side keeps its earlier margin and
	 * encoding.
	 */
	public void setInput(Object input, Object ancestor, Object left,
			Object right) {
		refreshResourceProperties(ancestor, 'A');
		refreshResourceProperties(left, 'L');
		refreshResourceProperties(right, 'R');

	}

	public boolean isEnabledInitially() {
		return false;

	}

	public IRegion[] getIgnoredRegions(String text, char contributor) {

		int marginR = 72;
		CharsetEncoding encoding = null;
		IRegion[] regions = null;

		// An unknown contributor falls back to margin 72 and no encoding, so no byte conversion is
		// done.
		switch (contributor) {
		case 'A':
			marginR = ancestorMarginR;
			encoding = ancestorEncoding;
			break;
		case 'L':
			marginR = leftMarginR;
			encoding = leftEncoding;
			break;
		case 'R':
			marginR = rightMarginR;
			encoding = rightEncoding;
			break;
		default:

			break;
		}
		// if not using ignore part, we dont care sequence number
		int offset = ignoreLeft ? 0 : marginR;
		int length = ignoreLeft ? leftCodeMargin : 8;

		if (!ignoreLeft) {
			// Example: an 80-character line with text in columns 0-64 and spaces from 65 on starts
			// at 71, walks back to 65 and yields (65, 15). If column 71 is not whitespace, offset
			// stays 72 and the region is (72, 8).
			int start = text.length() > marginR ? marginR - 1 : text.length() - 1;
			//ignore trailing whitespace
			for (int i = start; i >= 0; i--) {
				if (!Character.isWhitespace(text.charAt(i))) {
					break;
				} else {
					offset = i;
				}
			}

			length = text.length() - offset;
		}

		if (encoding != null && encoding.containsMultipleByteCharacters()) {
			// the offsets above are counted in bytes; convert them to character offsets
			int convertedStartOffset = encoding.convertByteOffsetToCharOffset(
					text.toCharArray(),
					offset);
			// A start that cannot be converted (-1), or that falls at or past the line end, leaves
			// regions null, and null is returned.
			if ((convertedStartOffset > -1) && (convertedStartOffset<text.length()) ) {
				

				int convertedEndOffset = encoding.convertByteOffsetToCharOffset(
						text.toCharArray(),
						offset + length);
				if (convertedEndOffset > -1) {
					regions = new IRegion[] { new Region(convertedStartOffset,

							Math.min(convertedEndOffset - convertedStartOffset, text.length()
									- convertedStartOffset)) };
				} else
					// no end offset could be converted, ignore up to the end of the text
					regions = new IRegion[] { new Region(convertedStartOffset,
							text.length() - convertedStartOffset) };
			}
		} else {
			// A line no longer than the start offset, including an empty one, yields null; for
			// example, a 10-character line with no trailing blanks keeps offset 72.
			if (offset >= text.length())
				return null;
			else
				regions = new IRegion[] { new Region(offset, Math.min(length, text.length()
						- offset)) };
		}

		return regions;
	}

	public boolean isIgnoreLeft() {
		return ignoreLeft;
	}

	public void setIgnoreLeft(boolean ignoreLeft) {
		this.ignoreLeft = ignoreLeft;
	}

	/**
	 * A side with no resource or no editor support is reset to margin 72 and a null encoding.
	 */
	public void refreshResourceProperties(Object input, char contributor) {

		IResource newResource = null;
		if (input != null) {
			IEditorSupport support = null;
			newResource = SourceViewerUtil
					.loadFileReferenceForCompareElement(input);
			if (newResource != null) {
				support = SourceViewerUtil.loadEditorSupport(newResource, null);
			}
			CharsetEncoding encodingCache = null;
			
			int marginR = 72;
			
			if (support != null) {
				marginR = support.getMarginR();
				
				// Extension supports also supply characters to skip when counting bytes, which
				// CharsetEncoding receives along with the codepage.
				if (support instanceof IEditorSupportExtension) {
					encodingCache = new CharsetEncoding(
							support.getSourceEncoding(),
							((IEditorSupportExtension) support).charactersToIgnoreWhenCountingBytes());
				} else
					encodingCache = new CharsetEncoding(support.getSourceEncoding());

			}

			switch (contributor) {
			case 'A':
				ancestorEncoding = encodingCache;
				ancestorMarginR = marginR;
				break;
			case 'L':
				leftEncoding = encodingCache;
				leftMarginR = marginR;
				break;
			case 'R':
				rightMarginR = marginR;
				rightEncoding = encodingCache;
				break;
			default:
				break;
			}

			// The support is disposed once its margin and encoding have been copied into the
			// fields.
			if (support != null) {
				support.dispose();
			}

		}

	}

	public String getLeftCodepage() {
		return leftCharset == null ? null : leftCharset.name();
	}

	public String getRightCodepage() {
		return rightCharset == null ? null : rightCharset.name();
	}

	public String getAncestorCodepage() {
		return ancestorCharset == null ? null : ancestorCharset.name();
	}

	public int getAncestorMarginR() {
		return ancestorMarginR;
	}

	public int getLeftMarginR() {
		return leftMarginR;
	}

	public int getRightMarginR() {
		return rightMarginR;
	}
	
	
	
	public void setLeftCodeMargin(int leftCodeMargin) {
		this.leftCodeMargin = leftCodeMargin;
	}

	public String toString() {
		StringBuilder buffer = new StringBuilder();

		buffer.append("ignoreLeft: ").append(ignoreLeft).append(//$NON-NLS-1$
				" ancestorMarginR: ").append(ancestorMarginR).append(//$NON-NLS-1$
				" leftMarginR: ").append(leftMarginR).append(//$NON-NLS-1$
				" rightMarginR: ").append(rightMarginR).append(//$NON-NLS-1$
				" ancestorCodepage: ").append(getAncestorCodepage()).append(//$NON-NLS-1$ 
				" leftCodepage: ").append(getLeftCodepage()).append(//$NON-NLS-1$
				" rightCodepage: ").append(getRightCodepage());//$NON-NLS-1$ 

		return buffer.toString();

	}

	/**
	 * The map must hold the line text under THIS_LINE and a Character under THIS_CONTRIBUTOR; if
	 * the contributor is missing, unboxing it throws NullPointerException.
	 */
	public IRegion[] getFilteredRegions(HashMap lineComparison) {

		return getIgnoredRegions(
				(String) lineComparison.get(ICompareFilter.THIS_LINE),
				((Character) lineComparison.get(ICompareFilter.THIS_CONTRIBUTOR)).charValue());

	}

	public boolean canCacheFilteredRegions() {
		return false;
	}


}
