// Stand-in for the outside TKF alignment sampler program that ma.YAM runs through ma.Baselines (no registry serves it).
package handel;

import goblin.Taxon;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import ma.AffineGapAlignmentSampler.CompiledTKFParams;
import ma.BalibaseCorpus;
import ma.MSAPoset;
import ma.SequenceType;

import nuts.io.IO;
import nuts.util.Tree;

/**
 * Stand-in for Handel's tkfalign, the outside TKF alignment sampler YAM runs (no registry serves
 * it): a plain Metropolis sampler, not the real program.
 * 
 * Usage: -s nSamples treeFile msfFile. The tree is a rooted Newick tree with branch lengths, the
 * leaves named as the rows of the MSF alignment. Starting from that alignment, it makes nSamples
 * Metropolis moves (one residue of one row moved into an adjacent gap, or into a new column) with
 * the score log P = sum over the pairs of rows of the TKF91 log probability (the parameters of
 * SequenceType.PROTEIN at the pair's distance in the tree) of the second row and their pairwise
 * alignment given the first. It prints the last alignment in Stockholm format and the line
 * "LgP(alignment|tree)= n bits" with its score.
 */
public class TkfAlign {
	public static void main(String[] args) {
		int nSamples = Integer.parseInt(args[1]);
		Map<Taxon, Double> lengths = new HashMap<Taxon, Double>();
		Tree<String> tree = BalibaseCorpus.parseNewick(IO.f2s(args[2]), lengths);
		Map<String, String> input = MSAPoset.parseAlnOrMsfFormats(new File(args[3])).getRows();
		List<String> names = new ArrayList<String>(input.keySet());
		List<StringBuilder> rows = new ArrayList<StringBuilder>();
		for (String name : names) rows.add(new StringBuilder(input.get(name)));
		CompiledTKFParams[][] params = new CompiledTKFParams[names.size()][names.size()];
		Map<String, Map<String, Double>> paths = new HashMap<String, Map<String, Double>>();
		paths(tree, lengths, new HashMap<String, Double>(), 0.0, paths);
		for (int i = 0; i < names.size(); i++)
			for (int j = i + 1; j < names.size(); j++)
				params[i][j] = SequenceType.PROTEIN.defaultTKFParams().compile(distance(paths, names.get(i), names.get(j)));

		Random rand = new Random(1);
		double score = score(rows, params);
		for (int s = 0; s < nSamples; s++) {
			int r = rand.nextInt(rows.size()), c = rand.nextInt(rows.get(r).length()), d = rand.nextBoolean() ? 1 : -1;
			StringBuilder row = rows.get(r);
			if (row.charAt(c) == '-') continue;
			List<StringBuilder> proposed = new ArrayList<StringBuilder>();
			for (StringBuilder other : rows) proposed.add(new StringBuilder(other));
			if (rand.nextBoolean()) {
				if (c + d < 0 || c + d >= row.length() || row.charAt(c + d) != '-') continue;
				proposed.get(r).setCharAt(c + d, row.charAt(c));
			} else {
				// a new column beside c, holding only the moved residue
				int at = d == 1 ? c + 1 : c;
				for (int k = 0; k < rows.size(); k++)
					proposed.get(k).insert(at, k == r ? row.charAt(c) : '-');
				if (d == -1) c++;
			}
			proposed.get(r).setCharAt(c, '-');
			dropEmptyColumns(proposed);
			double proposedScore = score(proposed, params);
			if (rand.nextDouble() < Math.exp(proposedScore - score)) {
				rows = proposed;
				score = proposedScore;
			}
		}
		System.out.println("# STOCKHOLM 1.0");
		for (int k = 0; k < rows.size(); k++)
			System.out.println(names.get(k) + " " + rows.get(k));
		System.out.println("//");
		System.out.println("LgP(alignment|tree)= " + String.format(Locale.ROOT, "%.4f", score / Math.log(2)) + " bits");
	}

	private static void dropEmptyColumns(List<StringBuilder> rows) {
		for (int c = rows.get(0).length() - 1; c >= 0; c--) {
			boolean empty = true;
			for (StringBuilder row : rows) empty &= row.charAt(c) == '-';
			if (empty) for (StringBuilder row : rows) row.deleteCharAt(c);
		}
	}

	// for each node, the depth of each node on its path from the root (itself included)
	private static void paths(Tree<String> node, Map<Taxon, Double> lengths, Map<String, Double> above, double depth,
			Map<String, Map<String, Double>> result) {
		Map<String, Double> path = new HashMap<String, Double>(above);
		path.put(node.getLabel(), depth);
		result.put(node.getLabel(), path);
		for (Tree<String> child : node.getChildren())
			paths(child, lengths, path, depth + lengths.get(new Taxon(child.getLabel())), result);
	}

	private static double distance(Map<String, Map<String, Double>> paths, String a, String b) {
		double lca = 0.0;
		for (String ancestor : paths.get(a).keySet())
			if (paths.get(b).containsKey(ancestor)) lca = Math.max(lca, paths.get(a).get(ancestor));
		return paths.get(a).get(a) + paths.get(b).get(b) - 2 * lca;
	}

	private static double score(List<StringBuilder> rows, CompiledTKFParams[][] params) {
		double result = 0.0;
		for (int i = 0; i < rows.size(); i++)
			for (int j = i + 1; j < rows.size(); j++)
				result += pairLogPr(rows.get(i), rows.get(j), params[i][j]);
		return result;
	}

	/**
	 * TKF91: log probability of the bottom sequence and its alignment to the top one, given the top
	 * one. The start and each surviving top residue are followed by insertions (each with
	 * probability lambdaBeta); a dying top residue by insertions with probability gamma for the first,
	 * lambdaBeta for the next ones. A survivor keeps its value with probability keep, else it is drawn
	 * anew among the K residues, as are inserted residues.
	 */
	private static double pairLogPr(CharSequence top, CharSequence bottom, CompiledTKFParams p) {
		double K = p.getEncodings().getNumberOfPhonemes() - 1, result = 0.0;
		double first = p.lambdaBeta;
		for (int c = 0; c <= top.length(); c++) {
			boolean end = c == top.length(), t = !end && top.charAt(c) != '-', b = !end && bottom.charAt(c) != '-';
			if (!t && !b && !end) continue;
			if (!t && b) {
				result += Math.log(first / K);
				first = p.lambdaBeta;
				continue;
			}
			result += Math.log(1.0 - first);
			if (end) break;
			if (b) {
				result += Math.log(p.alpha * ((top.charAt(c) == bottom.charAt(c) ? p.keep : 0.0) + (1.0 - p.keep) / K));
				first = p.lambdaBeta;
			} else {
				result += Math.log(1.0 - p.alpha);
				first = p.gamma;
			}
		}
		return result;
	}
}
