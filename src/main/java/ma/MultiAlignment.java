package ma;

import fig.basic.IOUtils;

import goblin.DerivationTree.DerivationNode;
import goblin.Taxon;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;

import nuts.util.Arbre;

/**
 * A multiple sequence alignment: one gapped row ('-' for gaps) per taxon, all of the same length.
 */
public class MultiAlignment implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Map<Taxon, String> rows;

	private MultiAlignment(Map<Taxon, String> rows) {
		this.rows = rows;
	}

	/**
	 * The gapped rows.
	 */
	public Map<Taxon, String> getRows() {
		return java.util.Collections.unmodifiableMap(rows);
	}

	/**
	 * The sequences without gaps.
	 */
	public Map<Taxon, String> getSequences() {
		Map<Taxon, String> result = new LinkedHashMap<Taxon, String>();
		for (Taxon lang : rows.keySet())
			result.put(lang, rows.get(lang).replace("-", ""));
		return result;
	}

	public static MultiAlignment parseALNToMultiAlignment(String path, String suffix) throws IOException {
		return parseALNStringToMultiAlignment(new String(Files.readAllBytes(new File(path).toPath())), suffix);
	}

	/**
	 * Clustal ALN: a CLUSTAL header line, then blocks of "name segment [count]" lines; lines that
	 * start with a blank (conservation marks) and empty lines are skipped. The segments of a name
	 * are concatenated; '.' is read as a gap. suffix is appended to each name to form its taxon.
	 */
	public static MultiAlignment parseALNStringToMultiAlignment(String aln, String suffix) {
		Map<Taxon, String> rows = new LinkedHashMap<Taxon, String>();
		for (String line : aln.split("\r?\n")) {
			if (line.isEmpty() || Character.isWhitespace(line.charAt(0)) || line.startsWith("CLUSTAL"))
				continue;
			String[] fields = line.trim().split("\\s+");
			if (fields.length < 2)
				continue;
			Taxon lang = new Taxon(fields[0] + suffix);
			String previous = rows.containsKey(lang) ? rows.get(lang) : "";
			rows.put(lang, previous + fields[1].replace('.', '-'));
		}
		return new MultiAlignment(rows);
	}

	/**
	 * The alignment of the leaf words induced by the derivations of the tree.
	 */
	public static MultiAlignment inducedMultiAlignment(Arbre<DerivationNode> tree) {
		return induced(tree, true);
	}

	/**
	 * The alignment of the words of all the nodes induced by the derivations of the tree.
	 */
	public static MultiAlignment fullInducedMultiAlignment(Arbre<DerivationNode> tree) {
		return induced(tree, false);
	}

	/**
	 * Each character gets the column of its ancestor, or a new column if it has none; the columns
	 * are then ordered consistently with every word (lowest column number first among the
	 * possible ones), and columns empty in the kept rows are dropped.
	 */
	private static MultiAlignment induced(Arbre<DerivationNode> tree, boolean leavesOnly) {
		Map<Arbre<DerivationNode>, int[]> columns = new HashMap<Arbre<DerivationNode>, int[]>();
		List<Set<Integer>> successors = new ArrayList<Set<Integer>>();
		for (Arbre<DerivationNode> node : tree.nodes()) {
			DerivationNode contents = node.getContents();
			String word = contents.getWord() == null ? "" : contents.getWord();
			int[] parentColumns = node.isRoot() ? null : columns.get(node.getParent());
			int[] current = new int[word.length()];
			for (int i = 0; i < current.length; i++) {
				if (parentColumns != null && contents.getDerivation() != null && contents.getDerivation().hasAncestor(i))
					current[i] = parentColumns[contents.getDerivation().ancestor(i)];
				else {
					current[i] = successors.size();
					successors.add(new HashSet<Integer>());
				}
				if (i > 0)
					successors.get(current[i - 1]).add(current[i]);
			}
			columns.put(node, current);
		}
		int[] inDegree = new int[successors.size()];
		for (Set<Integer> next : successors)
			for (int c : next)
				inDegree[c]++;
		PriorityQueue<Integer> ready = new PriorityQueue<Integer>();
		for (int c = 0; c < inDegree.length; c++)
			if (inDegree[c] == 0)
				ready.add(c);
		int[] position = new int[inDegree.length];
		int nOrdered = 0;
		while (!ready.isEmpty()) {
			int c = ready.poll();
			position[c] = nOrdered++;
			for (int next : successors.get(c))
				if (--inDegree[next] == 0)
					ready.add(next);
		}
		Map<Taxon, char[]> gapped = new LinkedHashMap<Taxon, char[]>();
		boolean[] used = new boolean[nOrdered];
		for (Arbre<DerivationNode> node : tree.nodes()) {
			if (leavesOnly && !node.isLeaf())
				continue;
			char[] row = new char[nOrdered];
			java.util.Arrays.fill(row, '-');
			int[] current = columns.get(node);
			for (int i = 0; i < current.length; i++) {
				row[position[current[i]]] = node.getContents().getWord().charAt(i);
				used[position[current[i]]] = true;
			}
			gapped.put(node.getContents().getLanguage(), row);
		}
		Map<Taxon, String> rows = new LinkedHashMap<Taxon, String>();
		for (Taxon lang : gapped.keySet()) {
			StringBuilder row = new StringBuilder();
			for (int c = 0; c < nOrdered; c++)
				if (used[c])
					row.append(gapped.get(lang)[c]);
			rows.put(lang, row.toString());
		}
		return new MultiAlignment(rows);
	}

	/**
	 * GCG MSF format, '.' for gaps, 50 residues per line in blocks of 10.
	 */
	public void saveToMSF(File file) throws IOException {
		int length = length(), width = 0, total = 0;
		for (Taxon lang : rows.keySet()) {
			width = Math.max(width, lang.toString().length());
			total += check(rows.get(lang));
		}
		PrintWriter out = IOUtils.openOut(file);
		out.println("PileUp\n");
		out.println(" MSF: " + length + "  Type: P  Check: " + (total % 10000) + "  ..\n");
		for (Taxon lang : rows.keySet())
			out.println(" Name: " + lang + "  Len: " + length + "  Check: " + check(rows.get(lang)) + "  Weight: 1.0");
		out.println("\n//");
		for (int start = 0; start < length; start += 50) {
			out.println();
			for (Taxon lang : rows.keySet()) {
				StringBuilder line = new StringBuilder(String.format("%-" + width + "s ", lang));
				for (int block = start; block < Math.min(start + 50, length); block += 10)
					line.append(' ').append(rows.get(lang).substring(block, Math.min(block + 10, length)).replace('-', '.'));
				out.println(line);
			}
		}
		out.close();
	}

	/**
	 * The GCG checksum of a gapped row.
	 */
	private static int check(String row) {
		int result = 0;
		for (int i = 0; i < row.length(); i++)
			result += ((i % 57) + 1) * Character.toUpperCase(row.charAt(i) == '-' ? '.' : row.charAt(i));
		return result % 10000;
	}

	private int length() {
		return rows.isEmpty() ? 0 : rows.values().iterator().next().length();
	}

	/**
	 * Fraction of the columns of this (reference) alignment found in guess (BAliBASE CS).
	 */
	public double columnScore(MultiAlignment guess) {
		Set<String> guessColumns = new HashSet<String>(guess.columns());
		List<String> reference = columns();
		int correct = 0;
		for (String column : reference)
			if (guessColumns.contains(column))
				correct++;
		return ((double) correct) / reference.size();
	}

	/**
	 * Fraction of the pairs of residues aligned in this (reference) alignment that guess also
	 * aligns (BAliBASE SP).
	 */
	public double sumOfPairsScore(MultiAlignment guess) {
		Set<String> guessPairs = guess.pairs();
		Set<String> reference = pairs();
		int correct = 0;
		for (String pair : reference)
			if (guessPairs.contains(pair))
				correct++;
		return ((double) correct) / reference.size();
	}

	/**
	 * Per column, its residues as taxon:index (index in the ungapped sequence), taxa sorted by name.
	 */
	private List<List<String>> residues() {
		Map<String, String> sorted = new TreeMap<String, String>();
		for (Taxon lang : rows.keySet())
			sorted.put(lang.toString(), rows.get(lang));
		List<List<String>> result = new ArrayList<List<String>>();
		Map<String, Integer> index = new HashMap<String, Integer>();
		for (int c = 0; c < length(); c++) {
			List<String> column = new ArrayList<String>();
			for (String lang : sorted.keySet()) {
				if (sorted.get(lang).charAt(c) == '-')
					continue;
				int i = index.containsKey(lang) ? index.get(lang) : 0;
				column.add(lang + ":" + i);
				index.put(lang, i + 1);
			}
			if (!column.isEmpty())
				result.add(column);
		}
		return result;
	}

	private List<String> columns() {
		List<String> result = new ArrayList<String>();
		for (List<String> column : residues())
			result.add(column.toString());
		return result;
	}

	private Set<String> pairs() {
		Set<String> result = new HashSet<String>();
		for (List<String> column : residues())
			for (int a = 0; a < column.size(); a++)
				for (int b = a + 1; b < column.size(); b++)
					result.add(column.get(a) + "~" + column.get(b));
		return result;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MultiAlignment && ((MultiAlignment) o).rows.equals(rows);
	}

	@Override
	public int hashCode() {
		return rows.hashCode();
	}

	@Override
	public String toString() {
		int width = 0;
		for (Taxon lang : rows.keySet())
			width = Math.max(width, lang.toString().length());
		StringBuilder result = new StringBuilder();
		for (Taxon lang : rows.keySet())
			result.append(String.format("%-" + width + "s ", lang) + rows.get(lang) + "\n");
		return result.toString();
	}
}
