package pepper;

import pepper.editmodel.BayesRiskMinimizer;

/**
 * Scores how far apart two words are.
 */
public class CognateDetector {

	/**
	 * The Levenshtein distance.
	 */
	public double cost(String a, String b) {
		return BayesRiskMinimizer.computeDist(a, b);
	}
}
