/*
 * Runs forward-backward for a hidden Markov model, rescaling at each step to avoid underflow on
 * long sequences. compute must be called before any query: it stores the sequence and the
 * parameters, then fills normalised forward vectors from left to right, recording each step's
 * normaliser in resc. It then fills backward vectors from right to left, dividing by the same
 * normalisers. The log-likelihood and the one- and two-node posteriors are read from these arrays.
 * main times compute on a long random sequence.
 */
package zalsavex.hmm;

import fig.basic.NumUtils;
import fig.basic.Pair;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import nuts.util.MathUtils;

public class RescaledBaumWelch implements EStep {

	@Override
	public void compute(List<Integer> observations, Param param) {
		init(observations, param);
		// The forward pass must finish first, because the backward pass divides by the resc values
		// it sets.
		for (int t = 0; t < length; ++t)
			forw(t);
		for (int t = length - 1; t >= 0; --t)
			back(t);
	}

	private void init(List<Integer> observations, Param param) {
		this.observations = observations;
		this.length = observations.size();
		this.param = param;

		back = new double[length][param.nStates()];
		forw = new double[length][param.nStates()];
		resc = new double[length];

	}

	@Override
	public double logll() {
		double sum = 0;
		for (int t = 0; t < length; ++t)
			sum += Math.log(resc[t]);
		return sum;
	}

	@Override
	public double[] oneNodePosterior(int t) {
		// With this scaling, forward times backward at step t is already the normalised state
		// posterior at t.
		return MathUtils.pointwiseMultiply(back[t], forw[t]);
	}

	@Override
	public double[][] twoNodesPosterior(int t) {
		double[][] result = new double[param.nStates()][param.nStates()];
		for (int s1 = 0; s1 < param.nStates(); ++s1)
			for (int s2 = 0; s2 < param.nStates(); ++s2) {
				// Joint posterior of the states at t and t+1; it reads index t+1, so t must be at
				// most length - 2.
				result[s1][s2] = forw[t][s1] * back[t + 1][s2]
						* param.transMtx.p(s1, s2) * param.emiMtx.p(s2, obs(t + 1)) / resc[t + 1];
			}
		return result;
	}

	private void forw(int t) {
		double norm = 0;
		for (int s = 0; s < param.nStates(); ++s) {
			forw[t][s] = unscaledForw(t, s);
			norm += forw[t][s];
		}
		// resc[t] is the probability of the observation at t given the earlier observations;
		// normalising makes forw[t] sum to 1.
		resc[t] = norm;
		NumUtils.normalize(forw[t]);
	}

	private final double unscaledForw(int t, int s) {
		double trScore;
		if (t == 0)
			trScore = param.initVec.p(s);
		else {
			trScore = 0;
			for (int ps = 0; ps < param.nStates(); ++ps)
				trScore += param.transMtx.p(ps, s) * forw[t - 1][ps];
		}
		return trScore * param.emiMtx.p(s, obs(t));
	}

	private void back(int t) {
		for (int s = 0; s < param.nStates(); ++s)
			back[t][s] = back(t, s);
	}

	private double back(int t, int s) {
		if (t == length - 1)
			return 1;
		double sum = 0;
		for (int ns = 0; ns < param.nStates(); ++ns)
			sum += param.transMtx.p(s, ns) * param.emiMtx.p(ns, obs(t + 1))
					* back[t + 1][ns];
		// Dividing by the next step's normaliser keeps the backward values on the scale the
		// forward values were rescaled to.
		return sum / resc[t + 1];
	}

	private int obs(int t) {
		return observations.get(t);
	}

	private List<Integer> observations;
	private int length;

	private Param param;

	private double[][] back;
	private double[][] forw;
	private double[] resc;

	@Override
	public int length() {
		return length;
	}

	@Override
	public List<Integer> observations() {
		return Collections.unmodifiableList(observations);
	}
	
	
	public static void main(String[] args) {
		Random rand = new Random(2);
		Param params = ParamUtils.randomUniParam(rand, 60, 40);
		final int length = 20000;

		Pair<List<Integer>, List<Integer>> pair = 
				ParamUtils.generateStateObservations(rand, params, length);

		EStep e = new RescaledBaumWelch();
		double sum = 0;
		double N = 0;
		for (int i = 0; i < 10; ++i) {
			long t1 = System.currentTimeMillis();
			e.compute(pair.getSecond(), params);
			long t2 = System.currentTimeMillis();
			sum += t2 - t1;
			++N;
		}
		System.out.println("time: " + sum / N);
	}

}
