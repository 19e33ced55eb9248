/*
 * Writes verbose Android log lines under a fixed tag, prefixed with the caller's file and line;
 * callers check enabled before logging.
 */
package com.jalreto.lib.InAppBilling;

import android.util.Log;

final class BillingLog {

	protected static boolean enabled = false;

	private static final String getCallerLocation() {
		// A fixed frame index picks the reported caller, so adding or removing a call level
		// between the caller and this method shifts which frame appears.
		StackTraceElement element = Thread.currentThread().getStackTrace()[4];
		String fileName = element.getFileName();
		if (fileName == null) {
			return "";
		} else {
			return "[" + fileName + ":" + element.getLineNumber() + "] ";
		}
	}

	public static final void log(String message) {
		Log.v("-= Billing =-", getCallerLocation() + message);
	}
}
