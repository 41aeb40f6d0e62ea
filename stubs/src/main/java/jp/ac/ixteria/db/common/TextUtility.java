// Stand-in for the common utility library (the real library is not available): small text checks and conversions.
package jp.ac.ixteria.db.common;

import java.util.Locale;

public class TextUtility {
	/** False for null, empty or blank text. */
	public static boolean textIsValid(CharSequence s) { return s != null && !s.toString().isBlank(); }

	/** The trimmed text as an int; 0 for null or garbage. */
	public static int textToInteger(String s) {
		try {
			return s == null ? 0 : Integer.parseInt(s.trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/** v with the given number of decimals, e.g. (1, 10.0) gives "10.0". */
	public static String textFromReal(int digits, double v) {
		return String.format(Locale.ROOT, "%." + Math.max(0, digits) + "f", v);
	}
}
