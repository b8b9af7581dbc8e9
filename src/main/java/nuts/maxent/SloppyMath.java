package nuts.maxent;

public final class SloppyMath {

	private SloppyMath() {
	}

	/**
	 * log(sum_i exp(logs[i])), computed without overflow; -Infinity for no or only -Infinity
	 * terms.
	 */
	public static double logAdd(double[] logs) {
		double max = Double.NEGATIVE_INFINITY;
		for (double l : logs)
			if (l > max)
				max = l;
		if (max == Double.NEGATIVE_INFINITY || max == Double.POSITIVE_INFINITY)
			return max;
		double sum = 0.0;
		for (double l : logs)
			sum += Math.exp(l - max);
		return max + Math.log(sum);
	}
}
