package facto;

/**
 * One factor of a factorised base measure, seen through its exponential family over the shared
 * natural-parameter vector.
 */
public interface Factor {
	/** The factor's moments at these natural parameters (same length). */
	public double[] gradient(double[] naturalParameters);

	public double entropy(double[] naturalParameters);
}
