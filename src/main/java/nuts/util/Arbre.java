package nuts.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A tree with parent pointers; each node carries contents. Equality is identity. */
public class Arbre<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private T contents;
	private Arbre<T> parent = null;
	private final List<Arbre<T>> children = new ArrayList<Arbre<T>>();

	public Arbre(T contents) {
		this.contents = contents;
	}

	/** A new root with the given children, in order; their parent becomes this node. */
	public Arbre(T contents, List<Arbre<T>> children) {
		this(contents);
		for (Arbre<T> child : children)
			addLeaves(child);
	}

	public static <T> Arbre<T> arbre(T contents) {
		return new Arbre<T>(contents);
	}

	/** Creates a node holding contents as the last child of parent and returns that child. */
	public static <T> Arbre<T> arbre(T contents, Arbre<T> parent) {
		Arbre<T> child = new Arbre<T>(contents);
		parent.addLeaves(child);
		return child;
	}

	public static <T> Arbre<T> tree2Arbre(Tree<T> tree) {
		Arbre<T> result = new Arbre<T>(tree.getLabel());
		for (Tree<T> child : tree.getChildren())
			result.addLeaves(tree2Arbre(child));
		return result;
	}

	public T getContents() {
		return contents;
	}

	public void setContents(T contents) {
		this.contents = contents;
	}

	public List<Arbre<T>> getChildren() {
		return children;
	}

	/** The parent, null at the root. */
	public Arbre<T> getParent() {
		return parent;
	}

	public boolean isRoot() {
		return parent == null;
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	public Arbre<T> root() {
		Arbre<T> current = this;
		while (!current.isRoot())
			current = current.parent;
		return current;
	}

	/** This node and all its descendants, in pre-order. */
	public List<Arbre<T>> nodes() {
		List<Arbre<T>> result = new ArrayList<Arbre<T>>();
		addNodes(result);
		return result;
	}

	private void addNodes(List<Arbre<T>> result) {
		result.add(this);
		for (Arbre<T> child : children)
			child.addNodes(result);
	}

	/** The leaves under this node, left to right. */
	public List<Arbre<T>> leaves() {
		List<Arbre<T>> result = new ArrayList<Arbre<T>>();
		for (Arbre<T> node : nodes())
			if (node.isLeaf())
				result.add(node);
		return result;
	}

	/** A copy of the subtree rooted here, with new nodes (contents shared); the copy is a root. */
	public Arbre<T> copy() {
		Arbre<T> result = new Arbre<T>(contents);
		for (Arbre<T> child : children)
			result.addLeaves(child.copy());
		return result;
	}

	/** Appends the root subtree child as the last child of this node. */
	public void addLeaves(Arbre<T> child) {
		child.parent = this;
		children.add(child);
	}

	/** One line per node, indented by depth. */
	public String deepToString() {
		StringBuilder result = new StringBuilder();
		deepToString(result, 0);
		return result.toString();
	}

	private void deepToString(StringBuilder result, int depth) {
		for (int i = 0; i < depth; i++)
			result.append("  ");
		result.append(contents).append("\n");
		for (Arbre<T> child : children)
			child.deepToString(result, depth + 1);
	}
}
