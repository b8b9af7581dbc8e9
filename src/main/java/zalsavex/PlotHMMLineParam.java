/*
 * Fits a two-state, two-symbol hidden Markov model to sampled data by expectation-maximisation,
 * then prints the log-likelihood over grids of parameters around the fit. main draws a true
 * parameter and generates 500 sequences of length 500 from it. Starting from a random guess, it
 * runs 20 iterations that combine RescaledBaumWelch posteriors into a SuffStat and re-estimate
 * through MStep. It then scores every grid point from multiVary and multiVaryTrans on the same
 * sequences. The fixed seed makes runs repeatable.
 */
package zalsavex;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nuts.math.TrMtx;

import zalsavex.hmm.MStep;
import zalsavex.hmm.Param;
import zalsavex.hmm.ParamUtils;
import zalsavex.hmm.RescaledBaumWelch;
import zalsavex.hmm.SuffStat;

public class PlotHMMLineParam {

	public static void main(String[] args) {
		Random rand = new Random(2);
		int nState = 2;
		int nObs = 2;
		Param param = ParamUtils.randomUniEmiDetTrParam(rand, nState, nObs, 0);
		System.out.println("TRUE PARAMS:\n" + param.toString());
		// The sequences are drawn once and reused for fitting and for every grid point, so all
		// printed likelihoods refer to the same data.
		List<List<Integer>> observations = observations(param, 500, 500, rand);
		Param currentParam = ParamUtils.randomUniParam(rand, nState, nObs);
		System.out.println("INIT PARAMS:\n" + currentParam.toString());

		for (int iter = 0; iter < 20; ++iter) {
			RescaledBaumWelch e;
			// Statistics are rebuilt each iteration so the M step sees only expected counts under
			// the current parameters.
			SuffStat suffStat = new SuffStat(nState, nObs);
			double ll = 0;
			for (List<Integer> observation : observations) {
				e = new RescaledBaumWelch();
				e.compute(observation, currentParam);
				suffStat.addFromPosterior(e);
				// Sequences are scored independently, so their log-likelihoods add up to the
				// total.
				ll += e.logll();
			}
			System.out.println("LL: " + ll);
			MStep m = new MStep();
			currentParam = m.compute(suffStat);
		}
		System.out.println("PARAMS FOUND:\n" + currentParam.toString());

		List<Param> xs = multiVary(currentParam, 20);
		for (Param x : xs) {
			double y = 0;
			RescaledBaumWelch e;
			for (List<Integer> observation : observations) {
				e = new RescaledBaumWelch();
				e.compute(observation, x);
				y += e.logll();
			}
			// Each line gives the probability of symbol 0 from state 0, the same from state 1, and
			// the total log-likelihood: points for a surface plot.
			System.out.println(x.emiMtx.p(0, 0) + " " + x.emiMtx.p(1, 0) + " "
					+ y);
		}

		List<Param> xs1 = multiVaryTrans(currentParam, 20);
		for (Param x : xs1) {
			double y = 0;
			RescaledBaumWelch e;
			for (List<Integer> observation : observations) {
				e = new RescaledBaumWelch();
				e.compute(observation, x);
				y += e.logll();
			}
			System.out.println(x.transMtx.p(0, 0) + " " + x.transMtx.p(1, 0)
					+ " " + y);
		}

	}

	/**
	 * Draws n sequences of length l from param, all from the one shared rand.
	 */
	public static List<List<Integer>> observations(Param param, int n, int l,
			Random rand) {
		List<List<Integer>> result = new ArrayList<>();
		for (int i = 0; i < n; ++i)
			result.add(ParamUtils.generateObservations(rand, param, l));
		return result;
	}

	/**
	 * Sweeps emission row 0 from (0, total) towards (total, 0) in steps of total/numberOfIncr,
	 * keeping the row sum and all other parameters; with total 1 and 20 steps the values are 0,
	 * 0.05, 0.10, and so on.
	 */
	public static List<Param> varyEmi(Param base, int numberOfIncr) {
		List<Param> result = new ArrayList<>();
		final double total = base.emiMtx.p(0, 0) + base.emiMtx.p(0, 1);
		final double incr = total / numberOfIncr;
		for (double value = 0; value <= total; value += incr) {
			double[][] baseAr = base.emiMtx.arrayCopy();
			baseAr[0][0] = value;
			baseAr[0][1] = total - value;

			result.add(new Param(base.initVec, base.transMtx, new TrMtx(baseAr)));

		}
		return result;
	}

	/**
	 * The same sweep applied to both emission rows at once, giving a grid of roughly
	 * (numberOfIncr+1)^2 parameters; each row keeps its original sum, so a row summing to 1 stays
	 * a distribution.
	 */
	public static List<Param> multiVary(Param base, int numberOfIncr) {
		List<Param> result = new ArrayList<>();
		final double total1 = base.emiMtx.p(0, 0) + base.emiMtx.p(0, 1);
		final double total2 = base.emiMtx.p(1, 0) + base.emiMtx.p(1, 1);
		final double incr1 = total1 / numberOfIncr;
		final double incr2 = total2 / numberOfIncr;
		for (double value1 = 0; value1 <= total1; value1 += incr1) {
			for (double value2 = 0; value2 <= total2; value2 += incr2) {
				double[][] baseAr = base.emiMtx.arrayCopy();
				baseAr[0][0] = value1;
				baseAr[0][1] = total1 - value1;
				baseAr[1][0] = value2;
				baseAr[1][1] = total2 - value2;
				result.add(new Param(base.initVec, base.transMtx, new TrMtx(
						baseAr)));
			}
		}
		return result;
	}

	/**
	 * The same grid over the two transition rows, with the initial vector and the emission matrix
	 * left unchanged.
	 */
	public static List<Param> multiVaryTrans(Param base, int numberOfIncr) {
		List<Param> result = new ArrayList<>();
		final double total1 = base.transMtx.p(0, 0) + base.transMtx.p(0, 1);
		final double total2 = base.transMtx.p(1, 0) + base.transMtx.p(1, 1);
		final double incr1 = total1 / numberOfIncr;
		final double incr2 = total2 / numberOfIncr;
		for (double value1 = 0; value1 <= total1; value1 += incr1) {
			for (double value2 = 0; value2 <= total2; value2 += incr2) {
				double[][] baseAr = base.transMtx.arrayCopy();
				baseAr[0][0] = value1;
				baseAr[0][1] = total1 - value1;
				baseAr[1][0] = value2;
				baseAr[1][1] = total2 - value2;
				result.add(new Param(base.initVec,
						new TrMtx(baseAr), base.emiMtx));
			}
		}
		return result;
	}

}
