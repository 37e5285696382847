/*
 * Trims the decimal tail of already formatted number text, working in place on the caller's
 * StringBuilder.
 */
package app.core;

/**
 * Number text helpers.
 */
public final class Numbers {
	private Numbers() {}

	/**
	 * Drops trailing zeros after the decimal separator of a formatted number, and the separator
	 * itself when nothing follows it: "1.50000" gives "1.5", "12,000" gives "12" and "150" stays.
	 */
	public static void localizeDecimal(StringBuilder sb) {
		// Takes whichever separator comes last, so "1,234.50" trims after the '.' and gives
		// "1,234.5".
		int sep = Math.max(sb.lastIndexOf("."), sb.lastIndexOf(","));
		if (sep < 0)
			return;
		int end = sb.length();
		while (end > sep + 1 && sb.charAt(end - 1) == '0')
			end--;
		if (end == sep + 1)
			end = sep;
		sb.setLength(end);
	}
}
