/*
 * Adds up the entries of a double array in index order; an empty array gives 0.0.
 */
package nuts.lang;

public final class ArrayUtils {
	private ArrayUtils() {}

	public static double sum(double[] a) {
		double sum = 0.0;
		for (double x : a)
			sum += x;
		return sum;
	}
}
