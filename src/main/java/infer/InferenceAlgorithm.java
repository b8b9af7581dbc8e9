package infer;

import nuts.math.Graph;

/**
 * Approximate inference on a pairwise model over graph(); MeanFieldIsing.evaluate compares any of
 * them with exact values.
 */
public interface InferenceAlgorithm<V> {
	public double logZ();

	public Graph<V> graph();

	public void iterate();

	public double edgePosterior(V n1, V n2, int s1, int s2);
}
