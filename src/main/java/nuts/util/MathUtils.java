/*
 * Static numeric helpers: probability checks, tolerant comparison, elementwise array maps, binary
 * entropy, largest-difference distances, angle wrapping and a bootstrap interval for a mean. The
 * vector probability checks rest on close, and the check methods turn a failed test into a
 * RuntimeException.
 */
package nuts.util;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public final class MathUtils {
	private MathUtils() {}

	private static final double DEFAULT_TOLERANCE = 1e-6;

	public static boolean isProb(double p) {
		return p >= 0.0 && p <= 1.0;
	}

	/** Non-negative entries summing to 1 within DEFAULT_TOLERANCE. */
	public static boolean isProb(double[] p) {
		double sum = 0.0;
		for (double x : p) {
			// Written as a negation so that a NaN entry also fails, since every comparison with
			// NaN is false.
			if (!(x >= 0.0)) return false;
			sum += x;
		}
		// Three entries of 0.3333333 sum to 0.9999999, which is within the tolerance, so the
		// vector is accepted.
		return close(sum, 1.0);
	}

	public static boolean isProb(float[] p) {
		double[] d = new double[p.length];
		for (int i = 0; i < p.length; i++) d[i] = p[i];
		return isProb(d);
	}

	public static void checkIsProb(double[] p) {
		if (!isProb(p))
			throw new RuntimeException("Not a probability vector: " + Arrays.toString(p));
	}

	/** |a-b| within DEFAULT_TOLERANCE, relative to the larger magnitude when it exceeds 1. */
	public static boolean close(double a, double b) {
		return close(a, b, DEFAULT_TOLERANCE);
	}

	public static boolean close(double a, double b, double tol) {
		// Testing equality first makes equal infinities close, where a - b would be NaN. Below
		// magnitude 1 the bound is absolute; above it, it is relative: for 1000 and 1000.0005 the
		// bound is about 0.001, so they count as close.
		return a == b || Math.abs(a - b) <= tol * Math.max(1.0, Math.max(Math.abs(a), Math.abs(b)));
	}

	public static void checkClose(double a, double b) {
		if (!close(a, b))
			throw new RuntimeException("Not close: " + a + " vs " + b);
	}

	public static double[] exp(double[] v) {
		double[] result = new double[v.length];
		for (int i = 0; i < v.length; i++) result[i] = Math.exp(v[i]);
		return result;
	}

	public static double logit(double p) {
		// p = 0.5 gives 0, p = 0 gives -infinity and p = 1 divides by zero, which gives +infinity.
		return Math.log(p / (1.0 - p));
	}

	public static double[] logistic(double[] v) {
		double[] result = new double[v.length];
		for (int i = 0; i < v.length; i++) result[i] = 1.0 / (1.0 + Math.exp(-v[i]));
		return result;
	}

	/** Binary entropy (natural log) of a coin with success probability p; 0 at p=0 and p=1. */
	public static double entropy(double p) {
		return -xlogx(p) - xlogx(1.0 - p);
	}

	private static double xlogx(double x) {
		// Math.log(0) is -infinity and 0 times that is NaN, so x = 0 is mapped to its limit 0.
		return x == 0.0 ? 0.0 : x * Math.log(x);
	}

	public static double[] pointwiseMultiply(double[] a, double[] b) {
		double[] result = new double[a.length];
		for (int i = 0; i < a.length; i++) result[i] = a[i] * b[i];
		return result;
	}

	/** max |a-b| over the entries; +infinity when the shapes differ. */
	public static double frobeniusInfty(double[][] a, double[][] b) {
		// Rows are compared by the one-dimensional version, which returns infinity on a length
		// mismatch, so that result carries through the max.
		if (a.length != b.length) return Double.POSITIVE_INFINITY;
		double max = 0.0;
		for (int i = 0; i < a.length; i++)
			max = Math.max(max, frobeniusInfty(a[i], b[i]));
		return max;
	}

	public static double frobeniusInfty(double[] a, double[] b) {
		if (a.length != b.length) return Double.POSITIVE_INFINITY;
		double max = 0.0;
		for (int i = 0; i < a.length; i++)
			max = Math.max(max, Math.abs(a[i] - b[i]));
		return max;
	}

	public static double[][] clone(double[][] m) {
		double[][] result = new double[m.length][];
		for (int i = 0; i < m.length; i++) result[i] = m[i].clone();
		return result;
	}

	public static String toString(double[] v) {
		return Arrays.toString(v) + "\n";
	}

	public static String toString(double[][] m) {
		StringBuilder result = new StringBuilder();
		for (double[] row : m) result.append(toString(row));
		return result.toString();
	}

	/** The angle mapped into [0, 2 pi). */
	public static float normalizeRad(float angle) {
		float twoPi = (float) (2 * Math.PI);
		// The remainder keeps the sign of the angle, so -1 stays -1 and the next step turns it
		// into about 5.283.
		angle %= twoPi;
		if (angle < 0) angle += twoPi;
		// A tiny negative angle plus twoPi can round up to twoPi in float, which is mapped to 0
		// here.
		return angle >= twoPi ? 0f : angle;
	}

	/**
	 * The mean of values with a 95% percentile bootstrap interval, "mean [lo, hi]", from 1000
	 * resamples (fixed seed, so a run repeats exactly).
	 */
	public static String bootstrapMean(List<Double> values) {
		if (values.isEmpty()) throw new IllegalArgumentException("no values");
		final int nResamples = 1000;
		Random rand = new Random(1);
		double[] means = new double[nResamples];
		for (int r = 0; r < nResamples; r++) {
			double sum = 0.0;
			for (int i = 0; i < values.size(); i++)
				sum += values.get(rand.nextInt(values.size()));
			means[r] = sum / values.size();
		}
		Arrays.sort(means);
		double sum = 0.0;
		for (double v : values) sum += v;
		// With 1000 sorted means, the lower end is taken at index 25 and the upper end just below
		// the 97.5% position, leaving about 25 means outside on each side.
		return (sum / values.size()) + " [" + means[(int) (0.025 * nResamples)] + ", "
				+ means[(int) (0.975 * nResamples) - 1] + "]";
	}
}
