/*
 * Forwards info, warning and error messages to android.util.Log with a level word in front. Debug
 * calls are dropped, and isLogging always reports false.
 */
package com.lantaro.core.base.utils;

import android.util.Log;

@Deprecated
public class VLog {
	private static final boolean Logging = false;

	public static void d(String tag, String string) {
		// debug output is disabled
	}

	public static void i(String tag, String string) {
		Log.i(tag, "Info - " + string);
	}

	public static void w(String tag, String string) {
		Log.w(tag, "Warning - " + string);
	}

	public static void e(String tag, String string) {
		Log.e(tag, "Error - " + string);
	}

	public static boolean isLogging() {
		return Logging;
	}
}
