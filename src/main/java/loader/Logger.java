/*
 * Thin wrappers over android.util.Log. Each turns the message into text with String.valueOf, so a
 * null message is logged as "null".
 */
package loader;

import android.util.Log;

/**
 * Log lines of the app.
 */
public class Logger {

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
