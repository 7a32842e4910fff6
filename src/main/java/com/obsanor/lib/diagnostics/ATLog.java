/*
 * Static wrappers around android.util.Log at debug, info and error level that format the message
 * with String.format before logging it, some with a Throwable.
 */
package com.obsanor.lib.diagnostics;

import android.util.Log;

import java.util.Locale;

/**
 * Log wrapper taking String.format patterns.
 */
public class ATLog {

	public static void d(String tag, String format, Object... args) {
		Log.d(tag, format(format, args));
	}

	public static void d(String tag, Throwable tr, String format, Object... args) {
		Log.d(tag, format(format, args), tr);
	}

	public static void i(String tag, String format, Object... args) {
		Log.i(tag, format(format, args));
	}

	public static void e(String tag, String format, Object... args) {
		Log.e(tag, format(format, args));
	}

	public static void e(String tag, Throwable tr, String format, Object... args) {
		Log.e(tag, format(format, args), tr);
	}

	/**
	 * A pattern that does not fit its arguments is logged as it is.
	 */
	private static String format(String format, Object... args) {
		// With no arguments the text is used as it is, so a literal '%' in a plain message is not
		// read as a pattern.
		if (args == null || args.length == 0) {
			return format;
		}
		try {
			// Locale.US keeps numbers the same on every device, for example 1.5 never becomes 1,5.
			return String.format(Locale.US, format, args);
		} catch (Exception e) {
			return format;
		}
	}
}
