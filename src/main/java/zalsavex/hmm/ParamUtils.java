package zalsavex.hmm;

import fig.basic.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nuts.math.TrMtx;

public class ParamUtils {

	/**
	 * Initial vector, transition rows and emission rows each drawn uniformly from the simplex.
	 */
	public static Param randomUniParam(Random rand, int nStates, int nObs) {
		return new Param(new TrMtx.PrVec(randomUniPrVec(rand, nStates)),
				new TrMtx(randomUniMtx(rand, nStates, nStates)),
				new TrMtx(randomUniMtx(rand, nStates, nObs)));
	}

	/**
	 * Uniformly drawn initial vector and emission rows, with deterministic transitions: state s
	 * always moves to (s + shift) mod nStates.
	 */
	public static Param randomUniEmiDetTrParam(Random rand, int nStates, int nObs, int shift) {
		double[][] trans = new double[nStates][nStates];
		for (int s = 0; s < nStates; s++)
			trans[s][(s + shift) % nStates] = 1.0;
		return new Param(new TrMtx.PrVec(randomUniPrVec(rand, nStates)), new TrMtx(trans),
				new TrMtx(randomUniMtx(rand, nStates, nObs)));
	}

	/**
	 * Samples a path of the given length: first the hidden states, second the observations.
	 */
	public static Pair<List<Integer>, List<Integer>> generateStateObservations(Random rand,
			Param p, int length) {
		List<Integer> states = new ArrayList<Integer>(), obs = new ArrayList<Integer>();
		int s = sample(rand, p.initVec, p.nStates());
		for (int t = 0; t < length; t++) {
			if (t > 0)
				s = sample(rand, p.transMtx, s, p.nStates());
			states.add(s);
			obs.add(sample(rand, p.emiMtx, s, p.nObs()));
		}
		return new Pair<List<Integer>, List<Integer>>(states, obs);
	}

	public static List<Integer> generateObservations(Random rand, Param p, int length) {
		return generateStateObservations(rand, p, length).getSecond();
	}

	private static double[][] randomUniMtx(Random rand, int nRows, int nCols) {
		double[][] result = new double[nRows][];
		for (int r = 0; r < nRows; r++)
			result[r] = randomUniPrVec(rand, nCols);
		return result;
	}

	/** Normalised exponential draws: a uniform point of the simplex. */
	private static double[] randomUniPrVec(Random rand, int size) {
		double[] result = new double[size];
		double sum = 0;
		for (int i = 0; i < size; i++)
			sum += result[i] = -Math.log(1.0 - rand.nextDouble());
		for (int i = 0; i < size; i++)
			result[i] /= sum;
		return result;
	}

	private static int sample(Random rand, TrMtx.PrVec v, int n) {
		double u = rand.nextDouble();
		for (int i = 0; i < n - 1; i++)
			if ((u -= v.p(i)) < 0)
				return i;
		return n - 1;
	}

	private static int sample(Random rand, TrMtx m, int src, int n) {
		double u = rand.nextDouble();
		for (int i = 0; i < n - 1; i++)
			if ((u -= m.p(src, i)) < 0)
				return i;
		return n - 1;
	}
}
