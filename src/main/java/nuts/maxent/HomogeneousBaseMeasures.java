package nuts.maxent;

import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The same labels, uniformly weighted, for every input. Duplicate labels are merged.
 */
public class HomogeneousBaseMeasures<I, L> implements BaseMeasures<I, L> {

	private final SortedSet<L> labels;

	public HomogeneousBaseMeasures(Collection<L> labels) {
		this.labels = Collections.unmodifiableSortedSet(new TreeSet<L>(labels));
	}

	@Override
	public SortedSet<L> support(I input) {
		return labels;
	}

	@Override
	public double logBaseMeasure(I input, L label) {
		return -Math.log(labels.size());
	}
}
