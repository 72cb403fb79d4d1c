/*
 * Pattern checks of typed input. isMobile reuses PriceFormatter's rule, so both classes accept the
 * same numbers.
 */
package loader;

import android.text.TextUtils;

/**
 * Format checks of what the user types: a mobile number, a QQ number.
 */
public class TrialChecker {

	public static boolean isMobile(String text) {
		return PriceFormatter.isMobile(text);
	}

	/** A QQ number: 5 to 11 digits, not starting with 0. */
	public static boolean isQq(String text) {
		return !TextUtils.isEmpty(text) && text.matches("[1-9][0-9]{4,10}");
	}
}
