package zalsavex.hmm;

import java.util.List;

/**
 * Posterior computations of an HMM for one observation sequence.
 */
public interface EStep {
	/** Runs inference on the observations under param; the getters below read its result. */
	public void compute(List<Integer> observations, Param param);
	/** log P(observations). */
	public double logll();
	/** P(state at t | observations). */
	public double[] oneNodePosterior(int t);
	/** P(state at t, state at t+1 | observations), for t up to length()-2. */
	public double[][] twoNodesPosterior(int t);
	public int length();
	public List<Integer> observations();
}
