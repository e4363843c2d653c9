/*
 * Turns the range covered by a document range node into comparison text. In ignore-whitespace mode
 * every whitespace run is removed. Otherwise a range that holds no line delimiter gets the
 * delimiter of the line it ends on, so single-line ranges compare the same way as multi-line ones.
 * Subclasses build the structure; this class also stores column restriction settings.
 */
package com.ibm.systemz.common.jface.editor.compare;

import com.ibm.systemz.common.jface.Tracer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.compare.structuremergeviewer.DocumentRangeNode;
import org.eclipse.compare.structuremergeviewer.StructureCreator;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.BadLocationException;

/**
 * Base structure creator that returns the text of document range nodes,
 * optionally with whitespace removed, and holds column restriction settings.
 */

public abstract class CommonStructureCreator extends StructureCreator {

	public static final String copyright = "Licensed Materials - Property of Example Vendor Ltd. 5724T07 (C) Copyright Example Vendor Ltd. 2010, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd.";

	/**
	 * Restrictions are off by default, with columns 1 to 80 as the initial bounds.
	 */
	private boolean columnRestrictionsEnabled = false;
	private int leftColumnRestriction = 1;
	private int rightColumnRestriction = 80;
	/**
	 * One compiled pattern is shared by all instances; each instance creates its own matcher on
	 * the first whitespace-ignoring call and resets it for later texts.
	 */
	private static Pattern whitespace = Pattern.compile("\\s+"); //$NON-NLS-1$
	private Matcher matcher = null;

	public CommonStructureCreator() {
	}
	
	/**
	 * Returns null for any node that is not a DocumentRangeNode, and also when reading the range
	 * fails.
	 */
	@Override
	public String getContents(Object node, boolean ignoreWhiteSpace) {
		String retval = null;
		if(node instanceof DocumentRangeNode) {
			DocumentRangeNode drn = (DocumentRangeNode) node;
			try {
				retval = drn.getDocument().get(drn.getRange().getOffset(), drn.getRange().getLength());
				if (ignoreWhiteSpace){
					if (matcher == null) {
						matcher = whitespace.matcher(retval);
					}
					else {
						matcher.reset(retval);
					}
					// For example, "  MOVE A  TO B" becomes "MOVEATOB".
					retval = matcher.replaceAll(""); //$NON-NLS-1$
				}
				// If the range contains no line delimiter, append the delimiter of the line it ends on
				else if (drn.getDocument().computeNumberOfLines(retval) == 0) {
					// Uses the line containing the range's end offset. For example, a range "ABC"
					// that stops just before a newline gains that newline and becomes "ABC\n".
					int line = drn.getDocument().getLineOfOffset(drn.getRange().getOffset() + drn.getRange().getLength());
					String delim = drn.getDocument().getLineDelimiter(line);
					// The document's last line has no delimiter, so a range ending there is
					// returned unchanged.
					if (delim != null) retval = retval + delim;
				}
			} catch (BadLocationException ble){
				// If the text was already read before the failure, that text is returned; if the
				// read itself failed, the result is null.
				Tracer.trace(CommonStructureCreator.class,1,"getContents():"+ble.getLocalizedMessage(),ble);
				ble.printStackTrace();
			}
		}
		return retval;		
	}
	
	/**
	 * When restrictions are enabled, both columns must be positive, so a call like (true, 0, 80)
	 * fails the assertion. When disabled, any values are stored as given.
	 */
	public void setColumnRestrictions(boolean enabled, int leftColumn, int rightColumn) {
		Assert.isTrue(!enabled || (leftColumn > 0 && rightColumn > 0));
		columnRestrictionsEnabled = enabled;
		leftColumnRestriction = leftColumn;
		rightColumnRestriction = rightColumn;
	}

}
