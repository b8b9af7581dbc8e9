package nuts.maxent;

import nuts.util.Counter;

public interface FeatureExtractor<I, F> {

	public Counter<F> extractFeatures(I instance);

	/**
	 * Scales the prior variance of the feature's weight: a smaller factor shrinks the weight more.
	 */
	public double regularizationFactor(F feature);
}
