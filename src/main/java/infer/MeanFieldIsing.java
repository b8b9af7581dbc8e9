/*
 * Runs structured mean-field inference on a pairwise grid model. The approximating distribution is
 * a product over the connected components of a chosen subgraph (single vertices, comb blocks or
 * grid rows), each treated as a tree. A sweep refits each component in turn given the other
 * components' current vertex marginals, either by a closed-form vertex update or by tree
 * sum-product. The results go into vertexPosteriors and, for subgraph edges, edgePosteriors. Edge
 * marginals and the logZ lower bound are read from these tables, and the static helpers score any
 * InferenceAlgorithm against exact edge marginals.
 */
package infer;

import fig.basic.UnorderedPair;

import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

import nuts.math.EdgePosteriors;
import nuts.math.Graph;
import nuts.math.Graphs;
import nuts.math.TreeSumProd;
import nuts.util.Tree;

public class MeanFieldIsing implements InferenceAlgorithm<Integer> {

	private Graphs.Grid baseGraph;
	private Graph<Integer> subGraph;
	private double[][] symPairwisePotentials;
	private double[][] logPot;

	/**
	 * One distribution over states per vertex; steps update it in place, so the array passed to
	 * init is the one modified.
	 */
	public double[][] vertexPosteriors;
	/**
	 * Joint tables only for subGraph edges, keyed (vertex, parent) as largeStep writes them; naive
	 * runs never fill it.
	 */
	private EdgePosteriors<Integer> edgePosteriors;

	/**
	 * Sums the entropy of a tree distribution by the chain rule: H(root) plus H(v | parent) for
	 * each other vertex, as tree() visits vertices depth-first. One instance used across every
	 * component gives the entropy of the product distribution.
	 */
	private class EntropyGraphProcessor implements Graphs.GraphProcessor<Integer> {

		private double cEntropy;

		private EntropyGraphProcessor() {
			cEntropy = 0;
		}

		public void process(final Integer vertex, final Integer parent,
				final Set<Integer> visited) {
			cEntropy += parent == null ? entropy(vertexPosteriors[vertex])
					: cEntropy(vertex, parent);
		}

		private double cEntropy(final int node, final int parent) {
			// H(node | parent)
			double result = 0;
			for (int s = 0; s < vStateSize; s++)
				for (int t = 0; t < vStateSize; t++) {
					// Joint q(node = s, parent = t); dividing by the parent marginal gives the
					// conditional inside the log, and zero cells are skipped, taking 0·log 0 as 0.
					final double p = edgePosteriors.get(node, parent, s, t);
					if (p > 0)
						result -= p * Math.log(p / vertexPosteriors[parent][t]);
				}
			return result;
		}

		private double entropy(final double[] nodePosteriorElements) {
			double result = 0;
			for (final double p : nodePosteriorElements)
				if (p > 0)
					result -= p * Math.log(p);
			return result;
		}
	}

	/**
	 * A zero potential becomes negative infinity here.
	 */
	public static double[][] computeLogPot(final double[][] pot) {
		final double[][] result = new double[pot.length][pot.length];
		for (int s = 0; s < pot.length; s++)
			for (int t = 0; t < pot.length; t++)
				result[s][t] = Math.log(pot[s][t]);
		return result;
	}

	private int vStateSize;
	private boolean isNaive;

	@Override
	public double logZ() {
		// Lower bound: expected log potential plus the entropy of the product of the components'
		// tree distributions.
		double result = 0;
		// Expected log potential of every grid edge: the joint for subgraph edges, the product of
		// marginals otherwise.
		for (final UnorderedPair<Integer, Integer> e : Graphs.edgeSet(baseGraph))
			for (int s = 0; s < vStateSize; s++)
				for (int t = 0; t < vStateSize; t++)
					result += edgePosterior(e.getFirst(), e.getSecond(), s, t) * logPot[s][t];
		final EntropyGraphProcessor processor = new EntropyGraphProcessor();
		for (final int root : ccRoots)
			ModifiedIsingPotential.tree(subGraph, root, processor);
		return result + processor.cEntropy;
	}

	public static MeanFieldIsing naiveMF(final int D, final int L,
			final double[][] pot) {
		// L^D isolated vertices, so every component is a single vertex and only naiveStep runs.
		final Graph<Integer> subGraph = Graphs.discon((int) Math.pow(L, D));
		return new MeanFieldIsing(D, L, pot, subGraph, roots(subGraph), true);
	}

	public static MeanFieldIsing combMF(final int D, final int L,
			final double[][] pot) {
		// comb always builds the L by L grid, so this and factMF match the base graph only when D
		// is 2.
		final Graph<Integer> subGraph = ModifiedIsingPotential.comb(L, true, false);
		return new MeanFieldIsing(D, L, pot, subGraph, roots(subGraph), false);
	}

	public static MeanFieldIsing factMF(final int D, final int L,
			final double[][] pot) {
		// Without a spine and with all row edges, the components are the L rows as chains.
		final Graph<Integer> subGraph = ModifiedIsingPotential.comb(L, false, true);
		return new MeanFieldIsing(D, L, pot, subGraph, roots(subGraph), false);
	}

	public void init(final Random rand) {
		this.rand = rand;
		// Random positive weights normalized per vertex, so each start is a proper distribution
		// determined by the seed.
		final double[][] vertexPost = new double[baseGraph.vertexSet().size()][vStateSize];
		for (final double[] post : vertexPost) {
			for (int s = 0; s < vStateSize; s++)
				post[s] = rand.nextDouble();
			TreeSumProd.normalize(post);
		}
		init(vertexPost);
	}

	public void init(final double[][] vertexPost) {
		vertexPosteriors = vertexPost;
	}

	public static void main(final String[] args) {
		final int L = 4;
		final double[][] pot = GibbsIsing.pot(3);
		final Exact2DIsing exact = new Exact2DIsing(L, pot);
		final double[][] truth = edgeTruth(exact);
		System.out.println("Exact logZ=" + exact.logZ());
		final String[] names = { "Naive MF", "Comb MF", "Chain MF" };
		final MeanFieldIsing[] mfs = { naiveMF(2, L, pot), combMF(2, L, pot), factMF(2, L, pot) };
		for (int i = 0; i < mfs.length; i++) {
			System.out.println(names[i]);
			mfs[i].init(new Random(1));
			evaluate(mfs[i], 20, 5, truth, exact.logZ());
		}
	}

	public static <T> double evaluate(final InferenceAlgorithm<T> algo,
			final int nIters, final int evalInterval,
			final double[][] edgeTruth, final double trueLogZ) {
		// evalInterval must be positive, since iter % 0 throws ArithmeticException.
		for (int iter = 1; iter <= nIters; iter++) {
			algo.iterate();
			if (iter % evalInterval == 0)
				System.out.println("iter=" + iter + tryLogZ(algo, trueLogZ) + "\tL1 edge error="
						+ l1EdgeError(algo, edgeTruth));
		}
		return l1EdgeError(algo, edgeTruth);
	}

	private static <V> String tryLogZ(final InferenceAlgorithm<V> algo,
			final double truth) {
		try {
			// Samplers throw UnsupportedOperationException here, so their report lines leave logZ
			// out.
			return "\tlogZ=" + algo.logZ() + " (exact " + truth + ")";
		} catch (final UnsupportedOperationException e) {
			return "";
		}
	}

	/** Exact posterior table of the edge l1EdgeErrors reads, for binary states. */
	static double[][] edgeTruth(final Exact2DIsing exact) {
		final double[][] result = new double[2][2];
		for (int s1 = 0; s1 < 2; s1++)
			for (int s2 = 0; s2 < 2; s2++)
				result[s1][s2] = exact.edgePosterior(s1, s2);
		return result;
	}

	private static <V> double l1EdgeError(final InferenceAlgorithm<V> algo,
			final double[][] truth) {
		double result = 0;
		for (final double[] row : l1EdgeErrors(algo, truth))
			for (final double error : row)
				result += error;
		return result;
	}

	public static <V> double[][] l1EdgeErrors(final InferenceAlgorithm<V> algo,
			final double[][] truth) {
		// The edge between the first vertex and its first neighbour: 0 and 1 on a grid.
		final V n1 = algo.graph().vertexSet().iterator().next();
		final V n2 = algo.graph().nbrs(n1).iterator().next();
		final double[][] result = new double[truth.length][truth.length];
		for (int s1 = 0; s1 < truth.length; s1++)
			for (int s2 = 0; s2 < truth.length; s2++)
				result[s1][s2] = Math.abs(algo.edgePosterior(n1, n2, s1, s2) - truth[s1][s2]);
		return result;
	}

	@Override
	public void iterate() {
		// One sweep over the components.
		for (int i = 0; i < ccRoots.length; i++) {
			if (isNaive)
				naiveStep(next);
			else
				largeStep(next);
			// Exactly ccRoots.length steps per call, so next returns to its starting value, which
			// stays 0; each call is one full sweep in component order.
			next = (next + 1) % ccRoots.length;
		}
	}

	private int ccRoots[];
	/**
	 * In the naive subgraph the vertex has no edges and is its own root, so f(v, s, 0) ignores the
	 * parent state. For each grid neighbour it multiplies in exp of the expected log potential
	 * under that neighbour's marginal. With pot(3), a neighbour sure of state 0 contributes
	 * e^(1/3) to s = 0 and e^(-1/3) to s = 1, while one at (0.5, 0.5) contributes 1 to both.
	 */
	private void naiveStep(final int ccIndex) {
		final int v = ccRoots[ccIndex];
		final ModifiedIsingPotential pot = ModifiedIsingPotential.meanFieldIsingPotential(
				symPairwisePotentials, baseGraph, subGraph, v, vertexPosteriors, logPot);
		for (int s = 0; s < vStateSize; s++)
			vertexPosteriors[v][s] = pot.f(v, s, 0);
		TreeSumProd.normalize(vertexPosteriors[v]);
	}

	private Random rand;

	private int next;

	/**
	 * Neighbours outside the component enter as expected-log-potential factors, and sum-product
	 * over the component's tree then gives its new marginals and (vertex, parent) joints, which
	 * replace the old ones.
	 */
	private void largeStep(final Integer ccIndex) {
		final Integer root = ccRoots[ccIndex];
		final Tree<Integer> tree = ModifiedIsingPotential.tree(subGraph, root, null);
		final TreeSumProd<Integer> tsp = new TreeSumProd<Integer>(
				ModifiedIsingPotential.meanFieldIsingPotential(symPairwisePotentials, baseGraph,
						subGraph, root, vertexPosteriors, logPot), tree);
		for (final Tree<Integer> node : tree.getPreOrderTraversal()) {
			final Integer v = node.getLabel(), parent = tsp.parent(v);
			for (int s = 0; s < vStateSize; s++) {
				vertexPosteriors[v][s] = tsp.vertexPosterior(v, s);
				// The root has no parent, so only the tree's edges receive joints.
				if (parent != null)
					for (int t = 0; t < vStateSize; t++)
						edgePosteriors.set(v, parent, s, t, tsp.edgePosterior(v, s, t));
			}
		}
	}

	public double edgePosterior(final Integer n1, final Integer n2,
			final int s1, final int s2) {
		// Endpoints not joined in subGraph are treated as independent, so their joint is the
		// product of their marginals.
		if (subGraph.hasEdge(n1, n2))
			return edgePosteriors.get(n1, n2, s1, s2);
		return vertexPosteriors[n1][s1] * vertexPosteriors[n2][s2];
	}

	@Override
	public Graph<Integer> graph() {
		return baseGraph;
	}

	/**
	 * logPot is computed once here and passed to every potential the steps build.
	 */
	private MeanFieldIsing(final int D, final int L, final double[][] pot,
			final Graph<Integer> subGraph, final int[] ccRoots,
			final boolean isNaive) {
		baseGraph = new Graphs.Grid(D, L);
		this.subGraph = subGraph;
		symPairwisePotentials = pot;
		logPot = computeLogPot(pot);
		vStateSize = pot.length;
		edgePosteriors = new EdgePosteriors<Integer>(vStateSize);
		this.ccRoots = ccRoots;
		this.isNaive = isNaive;
	}

	// the smallest vertex of each connected component
	private static int[] roots(final Graph<Integer> subGraph) {
		final List<Set<Integer>> components = Graphs.components(subGraph);
		final int[] result = new int[components.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = Collections.min(components.get(i));
		return result;
	}
}
