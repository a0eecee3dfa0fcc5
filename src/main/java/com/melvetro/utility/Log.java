package com.melvetro.utility;

/**
 * Writes the SDK's log lines to android.util.Log. The format forms run String.format only when
 * arguments are given, so a message with a '%' and no arguments is written as it is.
 */
public class Log {

	public static void d(String tag, String message) {
		android.util.Log.d(tag, message);
	}

	public static void d(String tag, String format, Object... args) {
		d(tag, format(format, args));
	}

	public static void i(String tag, String message) {
		android.util.Log.i(tag, message);
	}

	public static void i(String tag, String format, Object... args) {
		i(tag, format(format, args));
	}

	public static void w(String tag, String message) {
		android.util.Log.w(tag, message);
	}

	public static void w(String tag, String format, Object... args) {
		w(tag, format(format, args));
	}

	public static void e(String tag, String message) {
		android.util.Log.e(tag, message);
	}

	public static void e(String tag, String format, Object... args) {
		e(tag, format(format, args));
	}

	private static String format(String format, Object[] args) {
		return (args == null || args.length == 0)? format : String.format(format, args);
	}
}
