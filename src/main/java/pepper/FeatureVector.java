package pepper;

/**
 * A map from feature names to values; iterating gives the feature names.
 */
public interface FeatureVector extends Iterable<String> {

	public double getValue(String feature);

	public void setValue(String feature, double value);

	public void incrValue(String feature, double value);

	public void add(FeatureVector v2, double scalingFactor);
}
