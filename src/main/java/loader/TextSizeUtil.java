/*
 * Reads and writes one int under KEY in the default shared preferences. The getter falls back to
 * DEFAULT_SIZE, so only hasTextSize can tell a stored 16 from no choice at all.
 */
package loader;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The reading text size chosen with the text-size slider, in sp, kept in the default preferences
 * under "textSize" (as TextSizePopup stores it).
 */
public class TextSizeUtil {

	public static final String KEY = "textSize";
	/** The size before any choice. */
	public static final int DEFAULT_SIZE = 16;

	public static int getTextSizeProgress(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY, DEFAULT_SIZE);
	}

	public static void setTextSizeProgress(Context context, int size) {
		// apply writes to disk in the background, but the new value is visible to the getter at
		// once.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY, size).apply();
	}

	/** Whether a size has been chosen. */
	public static boolean hasTextSize(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).contains(KEY);
	}
}
