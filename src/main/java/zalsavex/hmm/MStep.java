/*
 * Turns summed posteriors from a SuffStat into a new Param by normalizing, row by row and in
 * place, the arrays its getters return for initial states, transitions and emissions.
 */
package zalsavex.hmm;

import nuts.math.TrMtx;

/**
 * Maximum-likelihood parameters from expected counts. A row with no counts becomes uniform.
 */
public class MStep {

	public Param compute(SuffStat s) {
		double[][] init = { s.getSumOfInitPost() };
		normalizeRows(init);
		double[][] trans = s.getSumOfTwoNodesPost();
		normalizeRows(trans);
		double[][] emi = s.getSumOfEmiPost();
		normalizeRows(emi);
		return new Param(new TrMtx.PrVec(init[0]), new TrMtx(trans), new TrMtx(emi));
	}

	private static void normalizeRows(double[][] m) {
		for (double[] row : m) {
			double sum = 0;
			for (double v : row)
				sum += v;
			// For example, the row {2, 6} becomes {0.25, 0.75}, and a row whose sum is zero or
			// negative becomes 1/n in each cell.
			for (int i = 0; i < row.length; i++)
				row[i] = sum > 0 ? row[i] / sum : 1.0 / row.length;
		}
	}
}
