package infer;

import java.util.List;
import java.util.Random;

import nuts.math.EdgePosteriors;
import nuts.math.Graph;
import nuts.math.Graphs;

/**
 * Instances come only from naiveGibbs and structGibbs, because the constructor is private.
 */
public class GibbsIsing implements InferenceAlgorithm<Integer> {

	private Graphs.Grid baseGraph;
	private int[] state;
	private double[][] symPairwisePotentials;
	private int vStateSize;

	private EdgePosteriors<Integer> unnormPost;
	private double N;
	// which approximation
	private boolean naive;

	public int stateAt(final Integer node) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * D, L and symPairwisePot are passed straight through by both factories' signatures. Only
	 * naive differs in the constructor's argument list.
	 */
	private GibbsIsing(final int D, final int L, final double[][] symPairwisePot,
			final boolean naive) {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe import nuts.math.TreeSumProd.Potentials cannot be resolved\n"
				+ "\tThe constructor EdgePosteriors<Integer>(int) is undefined\n"
				+ "\tThe method increment(Integer, Integer, int, int, double) is undefined for the type EdgePosteriors<Integer>\n"
				+ "\tThe constructor EdgePosteriors<Integer>(int) is undefined\n"
				+ "\tPotentials cannot be resolved to a type\n"
				+ "\tThe method sample(Random) is undefined for the type TreeSumProd<Integer>\n"
				+ "\tThe method edgePosterior(int, int) is undefined for the type Exact2DIsing\n");
	}

	public static GibbsIsing naiveGibbs(final int D, final int L,
			final double[][] symPairwisePot) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public static GibbsIsing structGibbs(final int D, final int L,
			final double[][] symPairwisePot) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public static double[][] pot(final double temperature) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void updateSuffStats() {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe method increment(Integer, Integer, int, int, double) is undefined for the type EdgePosteriors<Integer>\n");
	}

	/**
	 * The arguments are two nodes n1 and n2 and their states s1 and s2, in matching order.
	 */
	public double edgePosterior(final Integer n1, final Integer n2,
			final int s1, final int s2) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public EdgePosteriors<Integer> edgePosteriors() {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor EdgePosteriors<Integer>(int) is undefined\n");
	}

	public void randomInit(final Random rand) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Two separate Random sources are taken, so the sampling stream and the stream named pRand can
	 * be seeded independently.
	 */
	public void naivePass(final Random sRand, final Random pRand,
			final int nBurnin, final int nRounds) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * nBurnin and nRounds are separate counts, so the burn-in length and the number of rounds are
	 * set independently.
	 */
	public void combPass(final Random sRand, final int nBurnin,
			final int nRounds) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void naiveStep(final int position, final Random rand) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void largeStep(final Graph<Integer> subGraph, final Integer root,
			final Random rand) {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tPotentials cannot be resolved to a type\n"
				+ "\tThe method sample(Random) is undefined for the type TreeSumProd<Integer>\n");
	}

	private List<Integer> nhbrStates(final int position) {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public double logZ() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public static void main(final String[] args) {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe method edgePosterior(int, int) is undefined for the type Exact2DIsing\n");
	}

	@Override
	public Graph<Integer> graph() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void iterate(final int iters) {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public void iterate() {
		throw new Error("Unresolved compilation problem: \n");
	}

}
