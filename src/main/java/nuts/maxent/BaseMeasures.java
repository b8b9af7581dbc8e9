package nuts.maxent;

import java.util.SortedSet;

/**
 * The labels an input can take and the base measure the maxent model multiplies by
 * exp(weights . features).
 */
public interface BaseMeasures<I, L> {

	public SortedSet<L> support(I input);

	public double logBaseMeasure(I input, L label);
}
