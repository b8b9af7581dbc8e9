package goblin;

import nuts.util.Counter;

/**
 * Picks, among weighted candidates, the one with the least expected loss against all of them.
 */
public class BayesRiskMinimizer<T> {

	public static interface LossFct<T> {
		public double loss(T a, T b);
	}

	public static final LossFct<String> levenshteinLoss = new LossFct<String>() {
		public double loss(String a, String b) {
			return pepper.editmodel.BayesRiskMinimizer.computeDist(a, b);
		}
	};

	private final LossFct<T> loss;

	/**
	 * useFrank has no effect: the search is always over the candidates themselves.
	 */
	public BayesRiskMinimizer(LossFct<T> loss, boolean useFrank) {
		this.loss = loss;
	}

	/**
	 * Ties keep the first candidate in the counter's order; an empty counter gives null.
	 */
	public T findMin(Counter<T> weightedCandidates) {
		T result = null;
		double min = Double.POSITIVE_INFINITY;
		for (T candidate : weightedCandidates) {
			double risk = 0.0;
			for (T other : weightedCandidates)
				risk += weightedCandidates.getCount(other) * loss.loss(candidate, other);
			if (risk < min) {
				min = risk;
				result = candidate;
			}
		}
		return result;
	}
}
