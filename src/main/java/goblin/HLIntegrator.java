package goblin;

import goblin.DerivationTree.DerivationNode;

import nuts.util.Arbre;

public class HLIntegrator {
	/**
	 * The number of leaves of the tree.
	 */
	public static int leavesLength(Arbre<DerivationNode> arbre) {
		return arbre.leaves().size();
	}
}
