package ma;

import fig.basic.Option;

import goblin.CognateId;
import goblin.Taxon;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nuts.io.IO;
import nuts.util.Tree;

/**
 * Protein reference alignments (e.g. from BAliBASE) with their trees, read from one folder: an
 * entry id has its reference alignment in id.aln (Clustal) and its rooted tree in id.newick
 * (Newick, every branch with a length, leaves named as the alignment's sequences). Ids that lack
 * one of the two files are skipped.
 */
public class BalibaseCorpus implements BioCorpus {
	public static class BalibaseCorpusOptions {
		@Option(gloss="Folder of the entries: <id>.aln and <id>.newick")
		public String dataDir = "balibase";
	}

	private final Map<CognateId, MultiAlignment> alignments = new LinkedHashMap<CognateId, MultiAlignment>();
	private final Map<CognateId, Tree<String>> topologies = new HashMap<CognateId, Tree<String>>();
	private final Map<CognateId, Map<Taxon, Double>> branchLengths = new HashMap<CognateId, Map<Taxon, Double>>();

	public BalibaseCorpus(BalibaseCorpusOptions options) {
		for (File alnFile : IO.ls(new File(options.dataDir), "aln")) {
			String name = IO.nameWithoutExtension(alnFile);
			File treeFile = new File(alnFile.getParentFile(), name + ".newick");
			if (!treeFile.exists()) continue;
			CognateId id = new CognateId(name);
			try {
				alignments.put(id, MultiAlignment.parseALNToMultiAlignment(alnFile.getPath(), ""));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			Map<Taxon, Double> lengths = new HashMap<Taxon, Double>();
			topologies.put(id, parseNewick(IO.f2s(treeFile), lengths));
			branchLengths.put(id, lengths);
		}
	}

	/**
	 * The tree of a Newick string such as "((A:0.1,B:0.2):0.05,C:0.3);"; unnamed internal nodes are
	 * called internal&lt;k&gt; (k unique in the tree). The length of the branch above each node is
	 * put in lengths.
	 */
	public static Tree<String> parseNewick(String newick, Map<Taxon, Double> lengths) {
		return parseNewick(newick.trim() + ";", new int[] { 0 }, lengths);
	}

	private static Tree<String> parseNewick(String s, int[] pos, Map<Taxon, Double> lengths) {
		List<Tree<String>> children = new ArrayList<Tree<String>>();
		if (s.charAt(pos[0]) == '(') {
			do {
				pos[0]++;
				children.add(parseNewick(s, pos, lengths));
			} while (s.charAt(pos[0]) == ',');
			if (s.charAt(pos[0]++) != ')') throw new RuntimeException("Bad Newick tree: " + s);
		}
		int start = pos[0];
		while (",():;".indexOf(s.charAt(pos[0])) < 0) pos[0]++;
		String label = s.substring(start, pos[0]).trim();
		if (label.isEmpty()) label = "internal" + start;
		if (s.charAt(pos[0]) == ':') {
			start = ++pos[0];
			while (",();".indexOf(s.charAt(pos[0])) < 0) pos[0]++;
			lengths.put(new Taxon(label), Double.parseDouble(s.substring(start, pos[0]).trim()));
		}
		return new Tree<String>(label, children);
	}

	public SequenceType getType() { return SequenceType.PROTEIN; }
	public Collection<CognateId> intersectedIds() { return alignments.keySet(); }
	public Tree<String> getTopology(CognateId id) { return topologies.get(id); }
	public MultiAlignment getMultiAlignment(CognateId id) { return alignments.get(id); }
	public Map<Taxon, Double> getBranchLengths(CognateId id) { return branchLengths.get(id); }
}
