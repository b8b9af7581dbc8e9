package nuts.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled ordered tree. The children list is live and mutable. Equality is identity, so equal
 * sibling subtrees stay distinct.
 */
public class Tree<L> {
	private final L label;
	private final List<Tree<L>> children;

	public Tree() {
		this(null);
	}

	public Tree(L label) {
		this(label, new ArrayList<Tree<L>>());
	}

	public Tree(L label, List<Tree<L>> children) {
		this.label = label;
		this.children = children;
	}

	public L getLabel() {
		return label;
	}

	public List<Tree<L>> getChildren() {
		return children;
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	/** Every node of this subtree, root first, then each child's subtree in order. */
	public List<Tree<L>> getPreOrderTraversal() {
		List<Tree<L>> result = new ArrayList<Tree<L>>();
		addPreOrder(result);
		return result;
	}

	private void addPreOrder(List<Tree<L>> result) {
		result.add(this);
		for (Tree<L> child : children)
			child.addPreOrder(result);
	}

	/** Every node of this subtree, children's subtrees first, root last. */
	public List<Tree<L>> getPostOrderTraversal() {
		List<Tree<L>> result = new ArrayList<Tree<L>>();
		addPostOrder(result);
		return result;
	}

	private void addPostOrder(List<Tree<L>> result) {
		for (Tree<L> child : children)
			child.addPostOrder(result);
		result.add(this);
	}

	/** The leaf labels, left to right. */
	public List<L> getYield() {
		List<L> result = new ArrayList<L>();
		for (Tree<L> node : getPreOrderTraversal())
			if (node.isLeaf())
				result.add(node.label);
		return result;
	}

	/** Every subtree in pre-order: [0] is this tree, node i's descendants follow it. */
	public List<Tree<L>> toSubTreeList() {
		return getPreOrderTraversal();
	}

	/** A leaf prints as its label, an inner node as (label child1 child2 ...). */
	@Override
	public String toString() {
		if (isLeaf())
			return String.valueOf(label);
		StringBuilder result = new StringBuilder("(").append(label);
		for (Tree<L> child : children)
			result.append(" ").append(child);
		return result.append(")").toString();
	}
}
