package com.ibm.systemz.common.jface.preferences;

import java.util.Arrays;
import java.util.List;

/**
 * Common preference constants.
 */
public interface IPreferenceConstants {

	final static String copyright = "Licensed Materials - Property of Example 5724T07 " //$NON-NLS-1$
			+ "(C) Copyright Example Corp. 2010, 2013 All Rights Reserved. US Government Users " //$NON-NLS-1$
			+ "Restricted Rights - Use, duplication or disclosure restricted by GSA " //$NON-NLS-1$
			+ "ADP Schedule Contract with Example Corp."; //$NON-NLS-1$

	/**
	 * List of problem types that are mapped to the workbench markers
	 */
	List<String> PROBLEM_ANNOTATION_IDS = Arrays.asList(
			"org.eclipse.ui.workbench.texteditor.warning", //$NON-NLS-1$
			"org.eclipse.ui.workbench.texteditor.error"); //$NON-NLS-1$

	/**
	 * Same value as the first entry of PROBLEM_ANNOTATION_IDS, so the default is always one of the
	 * mapped problem types; change both together.
	 */
	final static String DEFAULT_PROBLEM_ID = "org.eclipse.ui.workbench.texteditor.warning"; //$NON-NLS-1$

	/**
	 * Style suffixes begin with a dot, while EDITOR_SYNTAX_COLORING_PREFIX ends with one; keep
	 * that split when adding keys.
	 */
	String C_STYLE_RGB = ".rgb"; //$NON-NLS-1$

	String C_STYLE_UNDERLINE = ".underline"; //$NON-NLS-1$

	String C_STYLE_STRIKETHROUGH = ".strikethrough"; //$NON-NLS-1$

	String C_STYLE_BOLD = ".bold"; //$NON-NLS-1$

	String C_STYLE_ITALIC = ".italic"; //$NON-NLS-1$

	/** Prefix to be used for editors syntax coloring in preference store */
	final static String EDITOR_SYNTAX_COLORING_PREFIX = "syntaxColoring."; //$NON-NLS-1$

	/**
	 * Capitalization modes are compared as plain ints, so each value must stay distinct. NONE is
	 * 0, which is also the int default a preference store reports for an unset key.
	 */
	final static int C_CAPITALIZATION_NONE = 0;
	final static int C_CAPITALIZATION_UPPER = 1;
	final static int C_CAPITALIZATION_LOWER = 2;
	final static int C_CAPITALIZATION_CAMEL = 3;

	/** To determine true/false value of seqnum support */

	String C_ENABLE_SEQNUM_SUPPORT = ".seqnum.enable.support"; //$NON-NLS-1$

	/** To determine whether to drop sequence numbers from copied source */

	String C_ENABLE_SMART_COPY = ".seqnum.smart.copy"; //$NON-NLS-1$

	/**
	 * Like the other seqnum keys, this shares the ".seqnum." group.
	 */
	String C_ENABLE_SMART_JOIN = ".seqnum.smart.join"; //$NON-NLS-1$

	final static String C_INSERT_SEQNUMS = ".seqnum.insert.seqnums"; //$NON-NLS-1$

	/**
	 * To help determine whether or not to re-sequence a source when needed
	 */

	String C_RESEQUENCE_WHEN_NEEDED = ".seqnum.renum.when.needed"; //$NON-NLS-1$

	/**
	 * To determine how many statements to wrap. Input value is an integer.
	 */
	String C_LINE_WRAPPING = ".seqnum.line.wrapping"; //$NON-NLS-1$

	/**
	 * To enable/disable highlighting of matching characters
	 */
	String C_HIGHLIGHT_MATCHING_CHARACTER = ".highlight.matching.character"; //$NON-NLS-1$

	/**
	 * Color for highlighting of matching characters
	 */
	String C_HIGHLIGHT_MATCHING_CHARACTER_RGB = ".highlight.matching.character.rgb"; //$NON-NLS-1$
}
