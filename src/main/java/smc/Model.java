package smc;

import java.util.List;

/**
 * Transition and weight of an SMC model. xprev is the ancestor path for times 0..t-1.
 */
public interface Model<S>
{
	S generateSample(long seed, int t, List<S> xprev);

	double evaluateWeight(int t, List<S> xprev, S xcurr);
}
