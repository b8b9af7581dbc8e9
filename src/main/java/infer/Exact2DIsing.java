package infer;

import nuts.math.GMFct;
import nuts.math.Graph;
import nuts.math.Graphs;
import nuts.math.TreeSumProd;
import nuts.util.Tree;

public final class Exact2DIsing {

	private final int L;
	private final double[][] pot;

	/**
	 * Views the grid as a chain of L columns. Each column is one chain node whose state packs the
	 * states of its L vertices.
	 */
	private final class Pot2DIsing implements GMFct<Integer> {

		// Product of pairwise potentials between matching rows of two adjacent columns
		private double interactions(final int[] fro, final int[] to) {
			double result = 1;
			// Loops over fro's length only, so to must be at least as long.
			for (int i = 0; i < fro.length; i++) {
				result *= pot[fro[i]][to[i]];
			}
			return result;
		}

		// Product of pairwise potentials between consecutive rows within one column
		private double singleton(final int[] val) {
			double result = 1;
			// Stops one short of the end because there are val.length - 1 vertical edges. A column
			// of one vertex gets the empty product, 1.
			for (int i = 0; i < val.length - 1; i++) {
				result *= pot[val[i]][val[i + 1]];
			}
			return result;
		}

		@Override
		public int nStates(Integer node) {
			// The per-column state count grows as vStateSize^L. A 2x2 pot with L = 10 already
			// gives 1024 states per column.
			return (int) Math.pow(vStateSize(), L);
		}

		@Override
		public double get(Integer fro, Integer to, int frSt, int toSt) {
			// The column indices are ignored, so every pair of adjacent columns shares one
			// potential table.
			return interactions(convert(frSt), convert(toSt));
		}

		@Override
		public double get(Integer node, int val) {
			// The column index is ignored, so every column gets the same within-column factor.
			return singleton(convert(val));
		}

		@Override
		public Graph<Integer> graph() {
			// Builds a chain of L columns of L vertices each, which makes the grid L by L.
			return Graphs.chainGraph(L);
		}
	}

	private final Pot2DIsing isingPot = new Pot2DIsing();

	// Decodes a column state into the states of its L vertices
	private int[] convert(final int i) {
		return Graphs.Grid.int2coord(i, L, vStateSize());
	}

	public Exact2DIsing(final int L, final double[][] pot) {
		this.L = L;
		this.pot = pot;
		// Must come after L and pot are assigned, because isingPot, handed to TreeSumProd here,
		// reads both fields.
		tsp = compute();
	}

	public static void main(String[] argv) {
		// With all-one potentials, each of the 2^4 configurations of the 2x2 grid weighs 1, so the
		// partition function is 16.
		double[][] pot = new double[][] { { 1, 1 }, { 1, 1 } };
		new Exact2DIsing(2, pot);
	}

	public double logZ() {
		return tsp.logZ();
	}

	/**
	 * Exact posterior of the edge between the first two vertices of column 0 in states s1 and s2
	 * (by the grid's symmetry, also that of the edge between grid vertices 0 and 1).
	 */
	public double edgePosterior(final int s1, final int s2) {
		double result = 0;
		for (int c = 0; c < isingPot.nStates(0); c++) {
			final int[] column = convert(c);
			if (column[0] == s1 && column[1] == s2)
				result += tsp.vertexPosterior(0, c);
		}
		return result;
	}

	public int vStateSize() {
		// The number of vertex states is the row count of pot, so pot must be at least that many
		// entries wide in every row.
		return pot.length;
	}

	public Graph<Integer> graph() {
		// Returns the chain of columns, not the L by L vertex grid.
		return tsp.moments().graph();
	}

	private final TreeSumProd<Integer> tsp;

	private TreeSumProd<Integer> compute() {
		return new TreeSumProd<Integer>(isingPot);
	}

	private static Tree<Integer> chainTree(final int L) {
		Tree<Integer> result = new Tree<Integer>(0);
		Tree<Integer> current = result;
		for (int l = 0; l < L - 1; l++) {
			Tree<Integer> newTree = new Tree<Integer>(current.getLabel() + 1);
			current.getChildren().add(newTree);
			current = newTree;
		}
		return result;
	}
}
