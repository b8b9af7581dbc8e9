package unnamed;

/**
 * Potentials of a rooted tree, as TreeSumProd(Potentials, Tree) reads them: f is the node's factor
 * times the factor of the edge to its parent (the root gets parent state 0).
 */
public interface Potentials<V> {
	public double f(V node, int stateAtNode, int stateAtParentOfNode);

	public int nStates(V node);
}
