/*
 * Accumulates the expected counts an HMM M-step needs: initial-state, transition and emission
 * counts. Hard counts come from known state paths through addFromFullObservation, and soft counts
 * from a finished EStep through addFromPosterior. One instance can sum any number of sequences.
 * Getters return copies, and d measures how far apart two instances are for approximate
 * comparison.
 */
package zalsavex.hmm;

import java.util.List;

import nuts.util.ApproxConsistencyCheck;
import nuts.util.MathUtils;

public class SuffStat implements ApproxConsistencyCheck.MetricElt {

	private double[][] sumOfTwoNodesPost;
	private double[] sumOfInitPost;
	private double[][] sumOfEmiPost;

	public SuffStat(int nStates, int nObs) {
		sumOfTwoNodesPost = new double[nStates][nStates];
		sumOfInitPost = new double[nStates];
		sumOfEmiPost = new double[nStates][nObs];
	}

	public void addFromFullObservation(List<Integer> state, List<Integer> obs) {
		if (state.size() != obs.size())
			throw new RuntimeException();

		// Sequences must be non-empty; state.get(0) fails otherwise.
		sumOfInitPost[state.get(0)]++;
		for (int t = 0; t < state.size(); ++t) {
			sumOfEmiPost[state.get(t)][obs.get(t)]++;
			// The final step has an emission but no successor, so it adds no transition count.
			if (t == state.size() - 1)
				break;
			sumOfTwoNodesPost[state.get(t)][state.get(t + 1)]++;
		}
	}

	public void addFromPosterior(EStep eStep) {
		// Steps before the last add emission and transition counts; the last adds only its
		// emission, because twoNodesPosterior reads step t+1.
		addInitial(eStep.oneNodePosterior(0));
		for (int t = 0; t < eStep.length() - 1; ++t)
			add(eStep.oneNodePosterior(t), eStep.observations().get(t), eStep
					.twoNodesPosterior(t));
		add(eStep.oneNodePosterior(eStep.length() - 1), eStep.observations()
				.get(eStep.length() - 1));
	}

	private void addInitial(double[] firstNodePost) {
		for (int s = 0; s < firstNodePost.length; ++s)
			sumOfInitPost[s] += firstNodePost[s];
	}

	private void add(double[] oneNodePost, int obs) {
		for (int s = 0; s < oneNodePost.length; ++s)
			sumOfEmiPost[s][obs] += oneNodePost[s];
	}

	private void add(double[] oneNodePost, int obs, double[][] twoNodePost) {
		add(oneNodePost, obs);
		for (int s1 = 0; s1 < oneNodePost.length; ++s1)
			for (int s2 = 0; s2 < oneNodePost.length; ++s2) {
				sumOfTwoNodesPost[s1][s2] += twoNodePost[s1][s2];
			}
	}

	public int nState() {
		return sumOfTwoNodesPost.length;
	}

	public int nObs() {
		// Reads row 0, so at least one state is needed.
		return sumOfEmiPost[0].length;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Init. node posterior:\n"
				+ MathUtils.toString(sumOfInitPost));
		builder.append("Two nodes posterior:\n"
				+ MathUtils.toString(sumOfTwoNodesPost));
		builder.append("Emission posterior:\n"
				+ MathUtils.toString(sumOfEmiPost));

		return builder.toString();
	}

	@Override
	public double d(Object other) {
		// The distance is the sum of frobeniusInfty over the three tables; an object of another
		// type or with other dimensions counts as infinitely far.
		if (other == this)
			return 0;
		if (! (other instanceof SuffStat) )
			return Double.POSITIVE_INFINITY;
		SuffStat cast = (SuffStat) other;
		if (this.nState() != cast.nState() || this.nObs() != cast.nObs())
			return Double.POSITIVE_INFINITY;
		return MathUtils.frobeniusInfty(
				this.sumOfTwoNodesPost, cast.sumOfTwoNodesPost)
				+ MathUtils.frobeniusInfty(this.sumOfEmiPost, 
						cast.sumOfEmiPost)
				+ MathUtils.frobeniusInfty(this.sumOfInitPost,
						cast.sumOfInitPost);
	}

	public double[][] getSumOfEmiPost() {
		// Returns copies so callers cannot change the accumulated counts.
		return MathUtils.clone(sumOfEmiPost);
	}

	public double[] getSumOfInitPost() {
		return sumOfInitPost.clone();
	}

	public double[][] getSumOfTwoNodesPost() {
		return MathUtils.clone(sumOfTwoNodesPost);
	}

}
