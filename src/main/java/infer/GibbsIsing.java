/*
 * Estimates edge marginals of a pairwise grid model by Gibbs sampling, either one vertex at a time
 * or by redrawing whole tree-shaped blocks of a comb partition jointly. The state array holds the
 * current sample. Each pass updates it and, after any burn-in, adds one count per grid edge for
 * the pair of states its endpoints hold. Edge posteriors are those counts divided by the number of
 * recorded rounds. iterate() drives both passes from one seeded generator with no burn-in, and
 * every call adds to the same running counts.
 */
package infer;

import fig.basic.UnorderedPair;
import fig.prob.SampleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import nuts.math.EdgePosteriors;
import nuts.math.Graph;
import nuts.math.Graphs;
import nuts.math.TreeSumProd;

import unnamed.Potentials;

public class GibbsIsing implements InferenceAlgorithm<Integer> {

	private Graphs.Grid baseGraph;
	private int[] state;
	private double[][] symPairwisePotentials;
	private int vStateSize;

	private EdgePosteriors<Integer> unnormPost;
	/**
	 * Number of rounds recorded into unnormPost, the divisor that turns counts into frequencies.
	 */
	private double N;
	// which approximation
	private boolean naive;
	// draws of iterate()
	private final Random rand = new Random(1);

	public int stateAt(final Integer node) {
		return state[node];
	}

	private GibbsIsing(final int D, final int L, final double[][] symPairwisePot,
			final boolean naive) {
		baseGraph = new Graphs.Grid(D, L);
		state = new int[baseGraph.vertexSet().size()];
		symPairwisePotentials = symPairwisePot;
		vStateSize = symPairwisePot.length;
		unnormPost = new EdgePosteriors<Integer>(vStateSize);
		this.naive = naive;
	}

	public static GibbsIsing naiveGibbs(final int D, final int L,
			final double[][] symPairwisePot) {
		return new GibbsIsing(D, L, symPairwisePot, true);
	}

	public static GibbsIsing structGibbs(final int D, final int L,
			final double[][] symPairwisePot) {
		return new GibbsIsing(D, L, symPairwisePot, false);
	}

	/**
	 * For temperature 3, same = e^(1/3) ≈ 1.396 and diff = e^(-1/3) ≈ 0.717, so agreeing
	 * neighbours are favoured by a factor e^(2/3) ≈ 1.95; lower temperatures sharpen this.
	 */
	public static double[][] pot(final double temperature) {
		final double same = Math.exp(1 / temperature), diff = Math.exp(-1 / temperature);
		return new double[][] { { same, diff }, { diff, same } };
	}

	/**
	 * Called once per recorded round, so every edge gets exactly one count per round and the
	 * counts over an edge's state pairs sum to N.
	 */
	private void updateSuffStats() {
		for (final UnorderedPair<Integer, Integer> e : Graphs.edgeSet(baseGraph))
			unnormPost.increment(e.getFirst(), e.getSecond(), state[e.getFirst()],
					state[e.getSecond()], 1);
		N++;
	}

	public double edgePosterior(final Integer n1, final Integer n2,
			final int s1, final int s2) {
		return unnormPost.get(n1, n2, s1, s2) / N;
	}

	public EdgePosteriors<Integer> edgePosteriors() {
		// A new table of frequencies for every state pair of every grid edge; its values are
		// computed now, so later sampling does not change it.
		final EdgePosteriors<Integer> result = new EdgePosteriors<Integer>(vStateSize);
		for (final UnorderedPair<Integer, Integer> e : Graphs.edgeSet(baseGraph))
			for (int s1 = 0; s1 < vStateSize; s1++)
				for (int s2 = 0; s2 < vStateSize; s2++)
					result.increment(e.getFirst(), e.getSecond(), s1, s2,
							edgePosterior(e.getFirst(), e.getSecond(), s1, s2));
		return result;
	}

	public void randomInit(final Random rand) {
		for (int i = 0; i < state.length; i++)
			state[i] = rand.nextInt(vStateSize);
	}

	public void naivePass(final Random sRand, final Random pRand,
			final int nBurnin, final int nRounds) {
		// A round is one update per vertex, at positions drawn from pRand; statistics are taken
		// after each round past the burn-in.
		for (int round = 0; round < nBurnin + nRounds; round++) {
			// Positions are drawn with replacement, so within one round some vertices may be
			// updated several times and others not at all.
			for (int i = 0; i < state.length; i++)
				naiveStep(pRand.nextInt(state.length), sRand);
			if (round >= nBurnin)
				updateSuffStats();
		}
	}

	public void combPass(final Random sRand, final int nBurnin,
			final int nRounds) {
		// A round redraws each block of the comb partition (the even rows joined by the last
		// column, then each odd row) given the rest; it needs D = 2.
		final Graph<Integer> comb = ModifiedIsingPotential.comb(baseGraph.L, true, false);
		for (int round = 0; round < nBurnin + nRounds; round++) {
			// Each block's smallest vertex is the root of the tree the block is sampled over.
			for (final Set<Integer> block : Graphs.components(comb))
				largeStep(comb, Collections.min(block), sRand);
			if (round >= nBurnin)
				updateSuffStats();
		}
	}

	/**
	 * Conditional of one vertex given its grid neighbours: a neighbour in state t multiplies the
	 * weight of state s by pot[s][t]. With pot(3) and neighbours in states 0, 0, 1, state 0 gets
	 * same·same·diff and state 1 gets diff·diff·same, a ratio of e^(2/3) ≈ 1.95.
	 */
	private void naiveStep(final int position, final Random rand) {
		final double[] pr = new double[vStateSize];
		for (int s = 0; s < vStateSize; s++) {
			pr[s] = 1;
			for (final int nbrState : nhbrStates(position))
				pr[s] *= symPairwisePotentials[s][nbrState];
		}
		TreeSumProd.normalize(pr);
		state[position] = SampleUtils.sampleMultinomial(rand, pr);
	}

	private void largeStep(final Graph<Integer> subGraph, final Integer root,
			final Random rand) {
		// Vertices outside the block are held at their current states, so the tree sampler draws
		// the block from its conditional; every sampled entry then overwrites state.
		final Potentials<Integer> pot = ModifiedIsingPotential.gibbsIsingPotential(
				symPairwisePotentials, baseGraph, subGraph, root, state);
		final Map<Integer, Integer> sample = new TreeSumProd<Integer>(pot,
				ModifiedIsingPotential.tree(subGraph, root, null)).sample(rand);
		for (final Map.Entry<Integer, Integer> e : sample.entrySet())
			state[e.getKey()] = e.getValue();
	}

	private List<Integer> nhbrStates(final int position) {
		final List<Integer> result = new ArrayList<Integer>();
		for (final Integer nbr : baseGraph.nbrs(position))
			result.add(state[nbr]);
		return result;
	}

	@Override
	public double logZ() {
		// Sampling gives edge posteriors, not the partition function.
		throw new UnsupportedOperationException();
	}

	public static void main(final String[] args) {
		final int L = 4;
		final double[][] pot = pot(3);
		final Exact2DIsing exact = new Exact2DIsing(L, pot);
		final double[][] truth = MeanFieldIsing.edgeTruth(exact);
		System.out.println("Exact edge posterior=" + Arrays.deepToString(truth));
		for (final GibbsIsing gibbs : new GibbsIsing[] { naiveGibbs(2, L, pot),
				structGibbs(2, L, pot) }) {
			System.out.println(gibbs.naive ? "Naive Gibbs" : "Structured Gibbs");
			gibbs.randomInit(new Random(1));
			// Runs 5000 single-round iterations and reports the edge error every 1000.
			MeanFieldIsing.evaluate(gibbs, 5000, 1000, truth, exact.logZ());
		}
	}

	@Override
	public Graph<Integer> graph() {
		return baseGraph;
	}

	/**
	 * Positions and states come from the same seeded Random, so runs repeat exactly, and no
	 * burn-in is discarded.
	 */
	public void iterate(final int iters) {
		if (naive)
			naivePass(rand, rand, 0, iters);
		else
			combPass(rand, 0, iters);
	}

	@Override
	public void iterate() {
		iterate(1);
	}

}
