package nuts.util;

public class ApproxConsistencyCheck {
	/** An element with a distance to other objects: 0 to itself, +infinity to an incomparable one. */
	public static interface MetricElt {
		double d(Object other);
	}
}
