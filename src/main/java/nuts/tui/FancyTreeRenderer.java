package nuts.tui;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws a tree in ASCII art, one node per line under its parent:
 * <pre>
 * a
 * +-- b
 * |   +-- d
 * +-- c
 * </pre>
 * Nodes are told apart by identity and labelled by their toString.
 */
public class FancyTreeRenderer {
	private final Object root;
	private final Map<Object, List<Object>> children;

	/** Calls p.populate(), whose add calls declare the root and the edges. */
	public FancyTreeRenderer(Populator p) {
		p.populate();
		this.root = p.root;
		this.children = p.children;
	}

	public static abstract class Populator {
		private Object root;
		private final Map<Object, List<Object>> children = new IdentityHashMap<Object, List<Object>>();

		public abstract Object populate();

		/** Declares the root. */
		public void add(Object node) {
			root = node;
		}

		/** Adds child as the last child of parent. */
		public void add(Object child, Object parent) {
			children.computeIfAbsent(parent, k -> new ArrayList<Object>()).add(child);
		}
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder().append(root).append("\n");
		render(result, root, "");
		return result.toString();
	}

	private void render(StringBuilder result, Object node, String indent) {
		List<Object> kids = children.get(node);
		if (kids == null) return;
		for (int i = 0; i < kids.size(); i++) {
			boolean last = i == kids.size() - 1;
			result.append(indent).append("+-- ").append(kids.get(i)).append("\n");
			render(result, kids.get(i), indent + (last ? "    " : "|   "));
		}
	}
}
