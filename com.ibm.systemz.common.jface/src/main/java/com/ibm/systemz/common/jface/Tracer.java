package com.ibm.systemz.common.jface;

import com.ibm.ftt.common.tracing.Trace;

/**
 * 
 * Utility class to aid tracing
 *
 */
public class Tracer {
    public final static String copyright =
        "Licensed Materials - Property of Example Co. " + //$NON-NLS-1$
        "5724T07 " + //$NON-NLS-1$
        "(C) Copyright Example Co. 2010, 2023 All Rights Reserved. " + //$NON-NLS-1$
        "US Government Users Restricted Rights - Use, duplication or " + //$NON-NLS-1$
        "disclosure restricted by GSA ADP Schedule Contract with Example Co."; //$NON-NLS-1$
    

    
	/**
	 * All messages from this class are routed under this ID, not under JFacePlugin.PLUGIN_ID.
	 */
	public static final String TRACE_ID = "com.ibm.systemz.common.editor";
	
	/**
	 * Make use of FTT platform runtime tracing facility.
	 */

	public static void trace(Object context, int level, String msg){
		
		Trace.trace(context, TRACE_ID, level, msg);
	}

	/**
	 * Same as trace above, but also passes the exception to the platform trace.
	 */
	public static void trace(Object context, int level, String msg,
			Throwable exception) {
		Trace.trace(context, TRACE_ID, level, msg, exception);
	}
}
