/*
 * Formats doubles and lists of doubles as short strings with US symbols, so the decimal separator
 * is a point whatever the default locale; the list form joins each element's fmt text.
 */
package nuts.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/** Short number formatting. */
public final class EasyFormat {
	private EasyFormat() {}

	private static final DecimalFormatSymbols SYMBOLS = DecimalFormatSymbols.getInstance(Locale.US);

	/** At most 3 decimals ("0.125", "12"), scientific notation for magnitudes under 0.001. */
	public static String fmt(double d) {
		// Zero is left out so that it prints as "0" rather than in scientific form; 0.0004, for
		// instance, becomes "4E-4".
		if (d != 0.0 && Math.abs(d) < 1e-3)
			return new DecimalFormat("0.##E0", SYMBOLS).format(d);
		return new DecimalFormat("0.###", SYMBOLS).format(d);
	}

	public static String fmt(List<Double> l) {
		StringBuilder result = new StringBuilder("[");
		for (int i = 0; i < l.size(); i++)
			result.append(i == 0 ? "" : ", ").append(fmt(l.get(i)));
		return result.append("]").toString();
	}

	/** Scientific notation with 4 decimals, e.g. "1.2500e-01". */
	public static String std(double d) {
		return String.format(Locale.US, "%.4e", d);
	}
}
