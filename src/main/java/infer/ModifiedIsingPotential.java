package infer;

import nuts.math.Graph;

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
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Unlike the Gibbs factory, this one takes a posterior table and log potentials instead of a
	 * concrete state array.
	 */
	public static ModifiedIsingPotential meanFieldIsingPotential(
			final double[][] pot, final Graph<Integer> baseGraph,
			final Graph<Integer> subGraph, final Integer root,
			final double[][] statePost, final double[][] logPot) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Takes the inputs of both factories together: state is used by the Gibbs form, while
	 * statePost and logPot are used by the mean-field form.
	 */
	private ModifiedIsingPotential(final double[][] pot,
			final Graph<Integer> baseGraph, final Graph<Integer> subGraph,
			final Integer root, final int[] state, final double[][] statePost,
			final double[][] logPot) {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe import nuts.math.TreeSumProd.Potentials cannot be resolved\n"
				+ "\tPotentials cannot be resolved to a type\n");
	}

	public boolean isGibbs() {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * The argument order is the node's own state first, then its parent's state.
	 */
	public double f(final Integer node, final int stateAtNode,
			final int stateAtParentOfNode) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private double interactions(final Integer node,
			final double[] pairwisePotentials,
			final double[] pairwiseLogPotentials) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private double curInteraction(final double[] pairwiseLogPotentials,
			final Integer nbr) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int nStates(final Integer node) {
		throw new Error("Unresolved compilation problem: \n");
	}
}
