package facto;

import java.util.Random;

/**
 * Matching marginals estimated with Rasmussen's randomised permanent estimator: each run builds a
 * matching row by row, choosing a free column with probability proportional to its potential, and
 * weighs it by the product of the free-column row sums (an unbiased permanent estimate).
 */
public final class Rasmussen {

	/**
	 * Entry (i,j) is the weighted fraction of runs that match row i to column j; NaN if every run
	 * reached a row with no free mass.
	 */
	public static double[][] moments(double[][] pots, Random rand, int nSamples) {
		int N = pots.length;
		double[][] result = new double[N][N];
		double total = 0;
		for (int sample = 0; sample < nSamples; sample++) {
			boolean[] used = new boolean[N];
			int[] match = new int[N];
			double weight = 1;
			for (int row = 0; row < N && weight > 0; row++) {
				double sum = 0;
				for (int col = 0; col < N; col++) {
					if (!used[col]) sum += pots[row][col];
				}
				weight *= sum;
				double u = rand.nextDouble() * sum;
				for (int col = 0; col < N; col++) {
					if (!used[col] && pots[row][col] > 0) {
						match[row] = col;
						u -= pots[row][col];
						if (u < 0) break;
					}
				}
				used[match[row]] = true;
			}
			if (weight == 0) continue;
			for (int row = 0; row < N; row++) {
				result[row][match[row]] += weight;
			}
			total += weight;
		}
		for (int row = 0; row < N; row++) {
			for (int col = 0; col < N; col++) {
				result[row][col] /= total;
			}
		}
		return result;
	}

	private Rasmussen() {
	}
}
