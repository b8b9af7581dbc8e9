/*
 * Parses a bracketed spec into a tree with one node per language name, and prints the tree back in
 * the same syntax. Round brackets mark a node that shares its parent's parameters and square
 * brackets one that does not. A star after the name marks the node as loaded from file, and a node
 * without a star counts as hidden. recParse numbers nodes in preorder through a static counter
 * that parse resets, and getDesc lists nodes in that same order.
 */
package pepper.editmodel;

import java.util.ArrayList;
import java.util.List;

import nuts.lang.StringUtils;

// A simple phylogenetic tree topology.
// Languages marked with a star (i.e. "lang*") are loaded from file.

public class TreeTopology {

	private List<TreeTopology> children;

	private boolean sharesParentParameters;

	private String nameOfLang;

	private int DFSOrder;

	private boolean isRoot = false;

	private boolean loadFromFile;

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(sharesParentParameters ? "(" : "[");
		builder.append(nameOfLang);
		if (loadFromFile) {
			builder.append("*");
		}
		for (TreeTopology child : children) {
			builder.append(" " + child.toString());
		}
		builder.append(sharesParentParameters ? ")" : "]");

		return builder.toString();
	}

	public boolean isHidden() {
		if (loadFromFile) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Examples: "(lang_a* [lang_b (lang_b1*) (lang_b2*)] [lang_c (lang_c1*)])";
	 * "(it (es))"
	 */
	public static TreeTopology parse(String specs) {
		currentDFSOrder = 0;
		TreeTopology result = recParse(specs);
		result.isRoot = true;
		return result;
	}

	private static int currentDFSOrder = -1;

	private static TreeTopology recParse(String specs) {
		TreeTopology result = new TreeTopology();
		// String.matches needs the whole remaining text, enclosing closers included, to start with
		// '(' and end with ')'.
		result.sharesParentParameters = specs.matches("^\\(.+\\)");
		result.nameOfLang = StringUtils.selectRegex("^.(\\w+)", specs)
				.get(0);
		int starLength = 0;
		if (specs.matches("^.\\w+[*].*")) {
			result.loadFromFile = true;
			starLength = 1;
		}
		// Nodes are numbered in preorder: for "(la* [la_es (es*)] [la_it (it*)])" la gets 0, la_es
		// 1, es 2, la_it 3 and it 4, which leaves the shared counter at 5.
		result.DFSOrder = currentDFSOrder;
		currentDFSOrder++;
		result.children = new ArrayList<>();

		String childSpec = specs.substring(1 + result.nameOfLang.length()
				+ starLength);
		// Each child follows one space, and the loop stops at the closing bracket. Skipping by the
		// length of the child's toString relies on the input having exactly the printed form, with
		// single spaces and no extra text.
		while (childSpec.charAt(0) == ' ') {
			childSpec = childSpec.substring(1);
			TreeTopology child = recParse(childSpec);
			result.children.add(child);
			childSpec = childSpec.substring(child.toString().length());
		}

		return result;
	}

	public static void main(String[] args) {
		String test = "(la* [la_es (es*)] [la_it (it*)])";
		System.out.println(TreeTopology.parse(test));
	}

	public static int getCurrentDFSOrder() {
		return currentDFSOrder;
	}

	public List<TreeTopology> getChildren() {
		List<TreeTopology> result = new ArrayList<>();
		result.addAll(this.children);
		return result;
	}

	public int getDFSOrder() {
		return DFSOrder;
	}

	public String getNameOfLang() {
		return nameOfLang;
	}

	public boolean sharesParentParameters() {
		return sharesParentParameters;
	}

	public boolean isRoot() {
		return isRoot;
	}

	public List<TreeTopology> getDesc() {
		List<TreeTopology> result = new ArrayList<>();
		result.add(this);
		for (TreeTopology child : children) {
			result.addAll(child.getDesc());
		}
		return result;
	}
}
