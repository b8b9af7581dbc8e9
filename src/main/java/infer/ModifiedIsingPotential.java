package infer;

import java.util.HashSet;
import java.util.Set;

import nuts.math.Graph;
import nuts.math.Graphs;
import nuts.math.HashGraph;
import nuts.math.MutableGraph;
import nuts.util.Tree;

import unnamed.Potentials;

/**
 * Instances come only from the two static factories, because the constructor is private.
 */
public final class ModifiedIsingPotential implements Potentials<Integer> {

	private double[][] symPairwisePotentials;

	private double[][] logPot;
	private Integer rootsFirstChild;
	private Integer root;
	private Graph<Integer> baseGraph;
	private Graph<Integer> subGraph;
	private int[] state;
	private double[][] statePosterior;

	public static ModifiedIsingPotential gibbsIsingPotential(
			final double[][] pot, final Graph<Integer> baseGraph,
			final Graph<Integer> subGraph, final Integer root,
			final int[] state) {
		return new ModifiedIsingPotential(pot, baseGraph, subGraph, root, state, null, null);
	}

	/**
	 * Unlike the Gibbs factory, this one takes a posterior table and log potentials instead of a
	 * concrete state array.
	 */
	public static ModifiedIsingPotential meanFieldIsingPotential(
			final double[][] pot, final Graph<Integer> baseGraph,
			final Graph<Integer> subGraph, final Integer root,
			final double[][] statePost, final double[][] logPot) {
		return new ModifiedIsingPotential(pot, baseGraph, subGraph, root, null, statePost,
				logPot);
	}

	/**
	 * Takes the inputs of both factories together: state is used by the Gibbs form, while
	 * statePost and logPot are used by the mean-field form.
	 */
	private ModifiedIsingPotential(final double[][] pot,
			final Graph<Integer> baseGraph, final Graph<Integer> subGraph,
			final Integer root, final int[] state, final double[][] statePost,
			final double[][] logPot) {
		this.symPairwisePotentials = pot;
		this.baseGraph = baseGraph;
		this.subGraph = subGraph;
		this.root = root;
		this.state = state;
		this.statePosterior = statePost;
		this.logPot = logPot;
	}

	public boolean isGibbs() {
		return state != null;
	}

	/**
	 * The argument order is the node's own state first, then its parent's state.
	 */
	public double f(final Integer node, final int stateAtNode,
			final int stateAtParentOfNode) {
		double result = interactions(node, symPairwisePotentials[stateAtNode],
				isGibbs() ? null : logPot[stateAtNode]);
		if (!node.equals(root))
			result *= symPairwisePotentials[stateAtNode][stateAtParentOfNode];
		return result;
	}

	private double interactions(final Integer node,
			final double[] pairwisePotentials,
			final double[] pairwiseLogPotentials) {
		// Edges of the base graph that the subgraph lacks lead out of the block: their far end is
		// held at its state (Gibbs) or averaged over its posterior (mean field).
		double result = 1;
		for (final Integer nbr : baseGraph.nbrs(node))
			if (!subGraph.hasEdge(node, nbr))
				result *= isGibbs() ? pairwisePotentials[state[nbr]] : Math.exp(curInteraction(
						pairwiseLogPotentials, nbr));
		return result;
	}

	private double curInteraction(final double[] pairwiseLogPotentials,
			final Integer nbr) {
		double result = 0;
		for (int s = 0; s < pairwiseLogPotentials.length; s++)
			result += statePosterior[nbr][s] * pairwiseLogPotentials[s];
		return result;
	}

	public int nStates(final Integer node) {
		return symPairwisePotentials.length;
	}

	/**
	 * Subgraph of the L by L grid (vertex x + L * y): the edges along the rows, all of them if
	 * full, else not those into the last column in odd rows, plus the last column's edges if spine.
	 * Full with spine is a spanning comb; without full, its components (the even rows joined by the
	 * last column, and the odd rows) are induced trees; full without spine is the L rows.
	 */
	static Graph<Integer> comb(final int L, final boolean spine, final boolean full) {
		final MutableGraph<Integer> result = new HashGraph<Integer>();
		for (int v = 0; v < L * L; v++) {
			final int x = v % L, y = v / L;
			result.addVertex(v);
			if (x < L - 1 && (full || y % 2 == 0 || x < L - 2))
				result.addEdge(v, v + 1);
			if (spine && x == L - 1 && y < L - 1)
				result.addEdge(v, v + L);
		}
		return result;
	}

	/**
	 * Depth-first tree of root's component of g; each vertex is passed to processor (if not null)
	 * with its parent.
	 */
	static Tree<Integer> tree(final Graph<Integer> g, final Integer root,
			final Graphs.GraphProcessor<Integer> processor) {
		return tree(g, root, null, new HashSet<Integer>(), processor);
	}

	private static Tree<Integer> tree(final Graph<Integer> g, final Integer v,
			final Integer parent, final Set<Integer> visited,
			final Graphs.GraphProcessor<Integer> processor) {
		visited.add(v);
		if (processor != null)
			processor.process(v, parent, visited);
		final Tree<Integer> result = new Tree<Integer>(v);
		for (final Integer nbr : g.nbrs(v))
			if (!visited.contains(nbr))
				result.getChildren().add(tree(g, nbr, v, visited, processor));
		return result;
	}
}
