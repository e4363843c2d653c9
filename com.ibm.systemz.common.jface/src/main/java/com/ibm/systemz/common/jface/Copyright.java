/*
 * Holds one license notice as a compile-time string constant built by concatenating literal
 * pieces; the class has no behavior.
 */
package com.ibm.systemz.common.jface;

public class Copyright {
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Co. " + //$NON-NLS-1$
			"5724T07 " + //$NON-NLS-1$
			"(C) Copyright Example Co. 2010, 2023 All Rights Reserved. " + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or " + //$NON-NLS-1$
			"disclosure restricted by GSA ADP Schedule Contract with Example Co."; //$NON-NLS-1$
}
