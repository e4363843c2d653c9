/*
 * Stand-in for com.ibm.ftt.common.tracing.Trace (IBM's tracing bundle, not available here),
 * written from its callers: hands the trace message to the platform's debug trace.
 */
package com.ibm.ftt.common.tracing;

import org.eclipse.core.runtime.Platform;

/**
 * Writes trace messages through the platform's debug trace.
 */
public class Trace {

	/**
	 * Trace a message.
	 * 
	 * @param context the object or class that traces
	 * @param traceId the plug-in id whose debug option turns tracing on
	 * @param level the trace level
	 * @param msg the message
	 */
	public static void trace(Object context, String traceId, int level, String msg) {
		trace(context, traceId, level, msg, null);
	}

	/**
	 * Trace a message with an exception.
	 * 
	 * @param context the object or class that traces
	 * @param traceId the plug-in id whose debug option turns tracing on
	 * @param level the trace level
	 * @param msg the message
	 * @param exception the exception, or null
	 */
	public static void trace(Object context, String traceId, int level, String msg, Throwable exception) {
		if (!Platform.inDebugMode() || !"true".equalsIgnoreCase(Platform.getDebugOption(traceId + "/debug"))) { //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		String name = context instanceof Class ? ((Class<?>) context).getName() : context == null ? "" : context.getClass().getName(); //$NON-NLS-1$
		System.out.println("[" + traceId + " " + level + "] " + name + ": " + msg); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		if (exception != null) {
			exception.printStackTrace(System.out);
		}
	}
}
