package ma;

import goblin.DataPrepUtils;
import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;
import goblin.Taxon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ma.AffineGapAlignmentSampler.GapAlignmentParams;

import nuts.math.MeasureZeroException;
import nuts.util.Arbre;

/**
 * Fills in the words of the internal nodes of a tree whose leaves hold words, and the derivation
 * of each branch: either sampled under gap alignment parameters, or read from a multiple alignment
 * of the leaves.
 */
public class ArbreInitializer {
	private final GapAlignmentParams params;
	private final MultiAlignment alignment;
	private final Random rand;

	public ArbreInitializer(GapAlignmentParams params, Random rand) {
		this.params = params;
		this.alignment = null;
		this.rand = rand;
	}

	public ArbreInitializer(MultiAlignment alignment, Random rand) {
		this.params = null;
		this.alignment = alignment;
		this.rand = rand;
	}

	/**
	 * A new tree. With parameters, each internal node without a word gets a copy of a leaf word
	 * below it and each derivation is sampled given its two words. With an alignment, an internal
	 * node has a residue in each column where a leaf below it has one (the residue of its first such
	 * child), and each residue descends from the residue of the same column in the parent, so the
	 * induced alignment of the leaves is the given one. Throws a RuntimeException when the tree
	 * cannot be initialized (a leaf missing from the alignment, residues the parameters do not
	 * know, no possible derivation).
	 */
	public Arbre<DerivationNode> init(Arbre<DerivationNode> tree) {
		Arbre<DerivationNode> result = tree.root().copy();
		if (alignment != null) {
			Map<Arbre<DerivationNode>, String> rows = new HashMap<Arbre<DerivationNode>, String>();
			fillRows(result, rows);
			for (Arbre<DerivationNode> node : result.nodes()) {
				Taxon lang = node.getContents().getLanguage();
				String row = rows.get(node);
				Derivation d = null;
				if (!node.isRoot()) {
					String parentRow = rows.get(node.getParent());
					List<Integer> ancestors = new ArrayList<Integer>();
					for (int c = 0, parentIndex = 0; c < row.length(); c++) {
						if (row.charAt(c) != '-') ancestors.add(parentIndex);
						if (parentRow.charAt(c) != '-') parentIndex++;
					}
					d = new Derivation(toArray(ancestors), parentRow.replace("-", ""), row.replace("-", ""));
				}
				node.setContents(new DerivationNode(lang, row.replace("-", ""), d));
			}
			return result;
		}
		DataPrepUtils.fillInWords(result, rand);
		for (Arbre<DerivationNode> node : result.nodes()) {
			if (node.isRoot()) continue;
			DerivationNode contents = node.getContents();
			try {
				Derivation d = AffineGapAlignmentSampler.createAffineGapAlignmentSampler(
						node.getParent().getContents().getWord(), contents.getWord(), params).sample(rand);
				node.setContents(new DerivationNode(contents.getLanguage(), contents.getWord(), d));
			} catch (MeasureZeroException e) {
				throw new RuntimeException(e);
			}
		}
		return result;
	}

	private void fillRows(Arbre<DerivationNode> node, Map<Arbre<DerivationNode>, String> rows) {
		if (node.isLeaf()) {
			String row = alignment.getRows().get(node.getContents().getLanguage());
			if (row == null)
				throw new RuntimeException("Not in the alignment: " + node.getContents().getLanguage());
			rows.put(node, row);
			return;
		}
		char[] row = null;
		for (Arbre<DerivationNode> child : node.getChildren()) {
			fillRows(child, rows);
			String childRow = rows.get(child);
			if (row == null) row = childRow.replaceAll(".", "-").toCharArray();
			for (int c = 0; c < row.length; c++)
				if (row[c] == '-') row[c] = childRow.charAt(c);
		}
		rows.put(node, new String(row));
	}

	static int[] toArray(List<Integer> list) {
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = list.get(i);
		return result;
	}
}
