/*
 * Treats a real vector as drawn from independent per-dimension Gaussians. The log-likelihood adds
 * up one Gaussian log density per coordinate, and sampling draws each coordinate on its own from
 * the same per-dimension mean and variance. The dimension is the mean's length, so var and any
 * input vector need at least that many entries.
 */
package slice.likelihood;

import fig.prob.Gaussian;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import nuts.util.EasyFormat;

import slice.stickrep.Location;

/**
 * A class for a Normal distribution with diagonal covariance matrix
 * 
 */
public class NormalLocation implements Location<List<Double>> {

	/**
	 * The mean
	 */
	private List<Double> mean;
	/**
	 * the variance of each dimension. All off-diagonal entries are assumed to
	 * be zero.
	 */
	private List<Double> var;

	/**
	 * Keeps the caller's lists themselves, not copies, so later changes to them change this
	 * location.
	 */
	public NormalLocation(List<Double> mean, List<Double> var) {
		this.mean = mean;
		this.var = var;
	}

	@Override
	public double unnormLoglikelihood(List<Double> x) {
		double sum = 0;
		for (int d = 0; d < dim(); d++) {
			sum += Gaussian.logProb(mean.get(d), var.get(d), x.get(d));
		}
		return sum;
	}

	public int dim() {
		return mean.size();
	}

	@Override
	public List<Double> sample(Random rand) {
		List<Double> result = new ArrayList<Double>();
		for (int i = 0; i < dim(); i++) {
			result.add(Gaussian.sample(rand, mean.get(i), var.get(i)));
		}
		return result;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("N(").append(EasyFormat.fmt(mean))
				.append(", ").append(EasyFormat.fmt(var)).append(")")
				.toString();
	}

	public List<Double> getMean() {
		return Collections.unmodifiableList(mean);
	}

	public List<Double> getVar() {
		return Collections.unmodifiableList(var);
	}

}
