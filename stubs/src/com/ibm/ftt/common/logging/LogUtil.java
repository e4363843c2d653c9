/*
 * Stand-in for com.ibm.ftt.common.logging.LogUtil (IBM's logging bundle, not available here),
 * written from its callers: hands the message to the platform's log.
 */
package com.ibm.ftt.common.logging;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Status;

/**
 * Writes messages to the Eclipse log of the plug-in that reports them.
 */
public class LogUtil {

	/**
	 * Log a message.
	 * 
	 * @param severity an IStatus severity
	 * @param message the message
	 * @param pluginId the reporting plug-in
	 */
	public static void log(int severity, String message, String pluginId) {
		log(severity, message, pluginId, null);
	}

	/**
	 * Log a message with an exception.
	 * 
	 * @param severity an IStatus severity
	 * @param message the message
	 * @param pluginId the reporting plug-in
	 * @param exception the exception, or null
	 */
	public static void log(int severity, String message, String pluginId, Throwable exception) {
		ILog.get().log(new Status(severity, pluginId, message, exception));
	}
}
