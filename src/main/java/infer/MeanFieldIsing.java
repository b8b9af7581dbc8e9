package infer;

import java.util.Random;
import java.util.Set;

import nuts.math.EdgePosteriors;
import nuts.math.Graph;
import nuts.math.Graphs;

/**
 * Instances come only from naiveMF, combMF and factMF, because the constructor is private.
 */
public class MeanFieldIsing implements InferenceAlgorithm<Integer> {

	private Graphs.Grid baseGraph;
	private Graph<Integer> subGraph;
	private double[][] symPairwisePotentials;
	private double[][] logPot;

	/**
	 * This field is public and mutable, so code outside the class can read or overwrite the
	 * per-vertex arrays directly.
	 */
	public double[][] vertexPosteriors;
	private EdgePosteriors<Integer> edgePosteriors;

	private class EntropyGraphProcessor implements Graphs.GraphProcessor<Integer> {

		private double cEntropy;

		/**
		 * The constructor is private, so only MeanFieldIsing can create this processor.
		 */
		private EntropyGraphProcessor() {
			throw new Error("Unresolved compilation problems: \n"
					+ "\tThe import nuts.math.TreeSumProd.Potentials cannot be resolved\n"
					+ "\tThe constructor EdgePosteriors<Integer>(int) is undefined\n"
					+ "\tGraph.ChainDecomp cannot be resolved to a type\n"
					+ "\tThe method edgePosterior(int, int) is undefined for the type Exact2DIsing\n"
					+ "\tPotentials cannot be resolved to a type\n"
					+ "\tThe method parent(Integer) is undefined for the type TreeSumProd<Integer>\n"
					+ "\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n");
		}

		/**
		 * Called once per vertex with its parent and the set of vertices already visited.
		 */
		public void process(final Integer vertex, final Integer parent,
				final Set<Integer> visited) {
			throw new Error("Unresolved compilation problem: \n");
		}

		private double cEntropy(final int node, final int parent) {
			throw new Error("Unresolved compilation problem: \n");
		}

		private double entropy(final double[] nodePosteriorElements) {
			throw new Error("Unresolved compilation problem: \n");
		}
	}

	public static double[][] computeLogPot(final double[][] pot) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private int vStateSize;
	private boolean isNaive;

	@Override
	public double logZ() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public static MeanFieldIsing naiveMF(final int D, final int L,
			final double[][] pot) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public static MeanFieldIsing combMF(final int D, final int L,
			final double[][] pot) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public static MeanFieldIsing factMF(final int D, final int L,
			final double[][] pot) {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tGraph.ChainDecomp cannot be resolved to a type\n");
	}

	public void init(final Random rand) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * The alternative to init(Random): starts from caller-given vertex posteriors instead of a
	 * random start.
	 */
	public void init(final double[][] vertexPost) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public static void main(final String[] args) {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe method edgePosterior(int, int) is undefined for the type Exact2DIsing\n");
	}

	/**
	 * This method is generic over any InferenceAlgorithm, so other algorithms, not just mean
	 * field, can be compared against the same edge truth and true logZ.
	 */
	public static <T> double evaluate(final InferenceAlgorithm<T> algo,
			final int nIters, final int evalInterval,
			final double[][] edgeTruth, final double trueLogZ) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private static <V> String tryLogZ(final InferenceAlgorithm<V> algo,
			final double truth) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Private single-number variant; l1EdgeErrors is the public one that returns a table.
	 */
	private static <V> double l1EdgeError(final InferenceAlgorithm<V> algo,
			final double[][] truth) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public static <V> double[][] l1EdgeErrors(final InferenceAlgorithm<V> algo,
			final double[][] truth) {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public void iterate() {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * One root per connected component of subGraph. naiveStep and largeStep pick the component by
	 * index into this array.
	 */
	private int ccRoots[];
	private void naiveStep(final int ccIndex) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private Random rand;

	private int next;

	private void largeStep(final Integer ccIndex) {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tPotentials cannot be resolved to a type\n"
				+ "\tThe method parent(Integer) is undefined for the type TreeSumProd<Integer>\n"
				+ "\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n");
	}

	public double edgePosterior(final Integer n1, final Integer n2,
			final int s1, final int s2) {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public Graph<Integer> graph() {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * The factories take only D, L and pot, so each must supply subGraph, ccRoots and isNaive on
	 * its own. Those three arguments are what tell the variants apart.
	 */
	private MeanFieldIsing(final int D, final int L, final double[][] pot,
			final Graph<Integer> subGraph, final int[] ccRoots,
			final boolean isNaive) {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe import nuts.math.TreeSumProd.Potentials cannot be resolved\n"
				+ "\tThe constructor EdgePosteriors<Integer>(int) is undefined\n"
				+ "\tGraph.ChainDecomp cannot be resolved to a type\n"
				+ "\tThe method edgePosterior(int, int) is undefined for the type Exact2DIsing\n"
				+ "\tPotentials cannot be resolved to a type\n"
				+ "\tThe method parent(Integer) is undefined for the type TreeSumProd<Integer>\n"
				+ "\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n");
	}

}
