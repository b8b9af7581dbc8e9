/*
 * Trains and applies a conditional log-linear classifier. Training turns each weighted instance
 * into a Datum that holds, for each label in the support, the log base measure and sparse feature
 * indices and values. It then minimises Objective with L-BFGS, starting from all-zero weights.
 * logProb rescores labels with the weights, which are tied to features through featureIndex.
 */
package nuts.maxent;

import fig.basic.Option;

import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import nuts.math.MtxUtils;
import nuts.util.CollUtils;
import nuts.util.Counter;

/**
 * Conditional log-linear model p(label | input) proportional to
 * base(input, label) exp(weights . features(label, input)) over the base measure's support.
 */
public class MaxentClassifier<I, L, F> {

	public static class MaxentOptions<F> {
		@Option(gloss = "Standard deviation of the Gaussian prior on the weights (a feature's regularizationFactor scales its variance)")
		public double sigma = 1.0;
		@Option(gloss = "Maximum number of L-BFGS iterations")
		public int maxIterations = 500;
		@Option(gloss = "Stop when no component of the gradient exceeds this in absolute value")
		public double tolerance = 1e-8;
	}

	private final BaseMeasures<I, L> baseMeasures;
	private final FeatureExtractor<LabeledInstance<I, L>, F> extractor;
	/**
	 * Gives each feature its position in weights; a feature absent from it contributes nothing
	 * when a label is scored.
	 */
	private final Map<F, Integer> featureIndex;
	private final double[] weights;

	private MaxentClassifier(BaseMeasures<I, L> baseMeasures, FeatureExtractor<LabeledInstance<I, L>, F> extractor,
			Map<F, Integer> featureIndex, double[] weights) {
		this.baseMeasures = baseMeasures;
		this.extractor = extractor;
		this.featureIndex = featureIndex;
		this.weights = weights;
	}

	public static <I, L, F> MaxentClassifier<I, L, F> createMaxentClassifierFromWeights(BaseMeasures<I, L> baseMeasures,
			Counter<F> weights, FeatureExtractor<LabeledInstance<I, L>, F> extractor) {
		Map<F, Integer> index = CollUtils.map();
		double[] w = new double[weights.keySet().size()];
		for (F f : weights.keySet()) {
			// Reads index.size() before the put, so each feature's position equals its slot in w;
			// with keys f then g, f goes to 0 and g to 1.
			w[index.size()] = weights.getCount(f);
			index.put(f, index.size());
		}
		return new MaxentClassifier<I, L, F>(baseMeasures, extractor, index, w);
	}

	public static <I, L, F> MaxentClassifier<I, L, F> learnMaxentClassifier(BaseMeasures<I, L> baseMeasures,
			Counter<LabeledInstance<I, L>> weightedData, FeatureExtractor<LabeledInstance<I, L>, F> extractor) {
		return learnMaxentClassifier(baseMeasures, weightedData, extractor, new MaxentOptions<F>());
	}

	/**
	 * Maximises sum_data count log p(label | input) - sum_f w_f^2 / (2 sigma^2 regularizationFactor(f)).
	 */
	public static <I, L, F> MaxentClassifier<I, L, F> learnMaxentClassifier(BaseMeasures<I, L> baseMeasures,
			Counter<LabeledInstance<I, L>> weightedData, FeatureExtractor<LabeledInstance<I, L>, F> extractor,
			MaxentOptions<F> options) {
		Map<F, Integer> index = CollUtils.map();
		List<F> features = CollUtils.list();
		List<Datum> data = CollUtils.list();
		for (LabeledInstance<I, L> instance : weightedData.keySet()) {
			SortedSet<L> labels = baseMeasures.support(instance.getInput());
			Datum datum = new Datum(weightedData.getCount(instance), labels.size());
			int l = 0;
			for (L label : labels) {
				if (label.equals(instance.getLabel()))
					datum.trueLabel = l;
				datum.logBase[l] = baseMeasures.logBaseMeasure(instance.getInput(), label);
				// Features are extracted for every candidate label, not only the true one, because
				// the normaliser and the gradient need all of them.
				Counter<F> feats = extractor.extractFeatures(new LabeledInstance<I, L>(label, instance.getInput()));
				datum.indices[l] = new int[feats.keySet().size()];
				datum.values[l] = new double[datum.indices[l].length];
				int k = 0;
				for (F f : feats) {
					// Assigns the next index the first time a feature is seen, so the features
					// list holds them in index order.
					Integer i = index.get(f);
					if (i == null) {
						i = features.size();
						index.put(f, i);
						features.add(f);
					}
					datum.indices[l][k] = i;
					datum.values[l][k++] = feats.getCount(f);
				}
				l++;
			}
			// trueLabel stays -1 when no support label equals the observed one, and the objective
			// cannot score such an instance.
			if (datum.trueLabel < 0)
				throw new RuntimeException("Label outside the base measure's support: " + instance);
			data.add(datum);
		}
		double[] priorVariances = new double[features.size()];
		for (int i = 0; i < priorVariances.length; i++)
			priorVariances[i] = options.sigma * options.sigma * extractor.regularizationFactor(features.get(i));
		double[] w = minimize(new Objective(data, priorVariances), new double[features.size()], options);
		return new MaxentClassifier<I, L, F>(baseMeasures, extractor, index, w);
	}

	public SortedSet<L> getLabels(I input) {
		return baseMeasures.support(input);
	}

	/**
	 * Normalised log-probabilities, in the iteration order of getLabels(input).
	 */
	public double[] logProb(I input) {
		SortedSet<L> labels = getLabels(input);
		double[] result = new double[labels.size()];
		int l = 0;
		for (L label : labels) {
			Counter<F> feats = extractor.extractFeatures(new LabeledInstance<I, L>(label, input));
			double score = baseMeasures.logBaseMeasure(input, label);
			for (F f : feats) {
				Integer i = featureIndex.get(f);
				if (i != null)
					score += weights[i] * feats.getCount(f);
			}
			result[l++] = score;
		}
		// Subtracting the log of the summed exponentials makes the probabilities sum to 1; e.g.
		// scores 0 and 0 each become log 0.5.
		double logNorm = SloppyMath.logAdd(result);
		for (l = 0; l < result.length; l++)
			result[l] -= logNorm;
		return result;
	}

	public double[] rawWeights() {
		return weights;
	}

	/**
	 * One training instance in compact form: its weight, the true label's position and, for each
	 * label, the log base measure and parallel arrays of feature indices and values.
	 */
	private static class Datum {
		final double count;
		int trueLabel = -1;
		final double[] logBase;
		final int[][] indices;
		final double[][] values;

		Datum(double count, int nLabels) {
			this.count = count;
			logBase = new double[nLabels];
			indices = new int[nLabels][];
			values = new double[nLabels][];
		}
	}

	/** The negated penalised log-likelihood and its gradient. */
	private static class Objective {
		final List<Datum> data;
		final double[] priorVariances;

		Objective(List<Datum> data, double[] priorVariances) {
			this.data = data;
			this.priorVariances = priorVariances;
		}

		double valueAndGradient(double[] w, double[] gradient) {
			double value = 0.0;
			for (int i = 0; i < w.length; i++) {
				// The Gaussian prior term w^2/(2 variance) and its derivative w/variance seed the
				// value and overwrite the gradient, so the caller need not zero the gradient.
				value += w[i] * w[i] / (2.0 * priorVariances[i]);
				gradient[i] = w[i] / priorVariances[i];
			}
			for (Datum d : data) {
				double[] scores = new double[d.logBase.length];
				for (int l = 0; l < scores.length; l++) {
					scores[l] = d.logBase[l];
					for (int k = 0; k < d.indices[l].length; k++)
						scores[l] += w[d.indices[l][k]] * d.values[l][k];
				}
				double logNorm = SloppyMath.logAdd(scores);
				value -= d.count * (scores[d.trueLabel] - logNorm);
				for (int l = 0; l < scores.length; l++) {
					// Derivative with respect to label l's score: count times (model probability
					// minus 1 for the true label, 0 otherwise); e.g. count 2 and probability 0.3
					// on the true label give -1.4.
					double coef = d.count * (Math.exp(scores[l] - logNorm) - (l == d.trueLabel ? 1.0 : 0.0));
					for (int k = 0; k < d.indices[l].length; k++)
						gradient[d.indices[l][k]] += coef * d.values[l][k];
				}
			}
			return value;
		}
	}

	/** L-BFGS with a backtracking (Armijo) line search. */
	private static double[] minimize(Objective objective, double[] x, MaxentOptions<?> options) {
		final int memory = 10;
		int n = x.length;
		double[] g = new double[n];
		double value = objective.valueAndGradient(x, g);
		List<double[]> ss = CollUtils.list(), ys = CollUtils.list();
		// With no features there is nothing to optimise, and the zero vector is returned.
		for (int iter = 0; iter < options.maxIterations && n > 0; iter++) {
			// Two-loop recursion for the direction -H g.
			double[] dir = g.clone();
			double[] alphas = new double[ss.size()];
			for (int j = ss.size() - 1; j >= 0; j--) {
				alphas[j] = dot(ss.get(j), dir) / dot(ys.get(j), ss.get(j));
				MtxUtils.plusEqual(dir, ys.get(j), -alphas[j]);
			}
			// Initial Hessian scale: s.y/y.y from the latest pair; before any pair it keeps the
			// first step's length at most 1, e.g. a gradient norm of 4 gives 0.25.
			double gamma = ss.isEmpty() ? 1.0 / Math.max(1.0, Math.sqrt(dot(g, g)))
					: dot(ss.get(ss.size() - 1), ys.get(ys.size() - 1)) / dot(ys.get(ys.size() - 1), ys.get(ys.size() - 1));
			for (int i = 0; i < n; i++)
				dir[i] *= -gamma;
			for (int j = 0; j < ss.size(); j++) {
				double beta = dot(ys.get(j), dir) / dot(ys.get(j), ss.get(j));
				MtxUtils.plusEqual(dir, ss.get(j), alphas[j] - beta);
			}
			double slope = dot(g, dir);
			if (slope >= 0) {
				// Not a descent direction: restart from steepest descent.
				ss.clear();
				ys.clear();
				dir = g.clone();
				for (int i = 0; i < n; i++)
					dir[i] = -dir[i];
				slope = dot(g, dir);
			}
			if (slope == 0.0)
				break;
			double step = 1.0, newValue;
			double[] newX = new double[n], newG = new double[n];
			while (true) {
				for (int i = 0; i < n; i++)
					newX[i] = x[i] + step * dir[i];
				newValue = objective.valueAndGradient(newX, newG);
				// Armijo test: a step is accepted when the value drops by at least 1e-4 times the
				// predicted decrease, and is halved otherwise; below 1e-20 the last trial ends the
				// loop.
				if (newValue <= value + 1e-4 * step * slope || step < 1e-20)
					break;
				step /= 2.0;
			}
			// Stops without moving when even the smallest step failed to lower the value; the
			// negated test also stops on NaN.
			if (!(newValue <= value))
				break;
			double[] s = new double[n], y = new double[n];
			for (int i = 0; i < n; i++) {
				s[i] = newX[i] - x[i];
				y[i] = newG[i] - g[i];
			}
			// Stores the pair only under positive curvature, which keeps the implied inverse
			// Hessian positive definite.
			if (dot(s, y) > 0) {
				ss.add(s);
				ys.add(y);
				if (ss.size() > memory) {
					ss.remove(0);
					ys.remove(0);
				}
			}
			// Converged once every gradient component at the new point is within tolerance; x is
			// still advanced to that point before the loop exits.
			boolean converged = true;
			for (double gi : newG)
				converged &= Math.abs(gi) <= options.tolerance;
			x = newX;
			g = newG;
			value = newValue;
			if (converged)
				break;
		}
		return x;
	}

	private static double dot(double[] a, double[] b) {
		double result = 0.0;
		for (int i = 0; i < a.length; i++)
			result += a[i] * b[i];
		return result;
	}
}
