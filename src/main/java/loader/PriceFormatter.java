/*
 * Static helpers with no shared state: money and time formatting, and a null-tolerant replace. It
 * also has regular-expression checks of typed contact and identity data, with a weighted checksum
 * for the 18-character identity number.
 */
package loader;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Prices and dates as text, and checks of typed contact data.
 */
public class PriceFormatter {

	/** A price with two decimals, e.g. 298.5 gives "298.50". */
	public static String format(double price) {
		// Locale.US keeps a dot as the decimal separator whatever the device's language.
		return String.format(Locale.US, "%.2f", price);
	}

	/** The current time in the given SimpleDateFormat pattern. */
	public static String getCurrentTime(String pattern) {
		// Formatted in the device's default time zone.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date());
	}

	/** Replaces every occurrence of target; a null replacement counts as "". */
	public static String replace(String text, String target, String replacement) {
		if (text == null) {
			return null;
		}
		return text.replace(target, replacement == null ? "" : replacement);
	}

	/** A mainland mobile number: 11 digits starting with 1. */
	public static boolean isMobile(String text) {
		return !TextUtils.isEmpty(text) && text.matches("1[0-9]{10}");
	}

	public static boolean isEmail(String text) {
		return !TextUtils.isEmpty(text) && text.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
	}

	/**
	 * A resident identity card number: 18 characters (17 digits and a check character that
	 * matches the ISO 7064 MOD 11-2 sum) or the old 15 digits.
	 */
	public static boolean isIdCard(String text) {
		if (TextUtils.isEmpty(text)) {
			return false;
		}
		// The 15-digit form has no check character, so it passes on its digits alone.
		if (text.matches("[0-9]{15}")) {
			return true;
		}
		if (!text.matches("[0-9]{17}[0-9Xx]")) {
			return false;
		}
		int[] weights = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		char[] checks = { '1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2' };
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (text.charAt(i) - '0') * weights[i];
		}
		// Example: seventeen 1s give the plain sum of the weights, 100. 100 % 11 = 1 picks '0', so
		// that number ending in 0 passes. A lower-case x is accepted as X.
		return Character.toUpperCase(text.charAt(17)) == checks[sum % 11];
	}

	/**
	 * Whether the question "import the last study record?" is to be left out. Nothing in the
	 * app turns it off, so it is always asked.
	 */
	public static boolean shouldSkipPrompt() {
		return false;
	}
}
