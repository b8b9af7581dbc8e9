package ma;

import fig.basic.Option;

import goblin.CognateId;
import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;
import goblin.Taxon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ma.AffineGapAlignmentSampler.CompiledTKFParams;
import ma.AffineGapAlignmentSampler.TKFParams;

import nuts.util.Arbre;
import nuts.util.Tree;

import pepper.Encodings;

/**
 * Protein alignments simulated on one tree: a root sequence of uniform residues, then along each
 * branch the TKF91 insertion-deletion process and the substitution process of
 * SequenceType.PROTEIN.defaultTKFParams() at the branch's length. The reference alignment of an
 * entry is the alignment of the leaf sequences induced by the simulated history.
 */
public class GeneratedCorpus implements BioCorpus {
	public static class GeneratedCorpusOptions {
		@Option(gloss="Rooted tree with branch lengths (Newick)")
		public String tree = "((A:0.4,B:0.4):0.3,(C:0.4,D:0.4):0.3);";
		@Option public int nEntries = 4;
		@Option(gloss="Length of the root sequences")
		public int rootLength = 10;
		@Option public Random random = new Random(1);
	}

	private final Tree<String> topology;
	private final Map<Taxon, Double> branchLengths = new HashMap<Taxon, Double>();
	private final Map<CognateId, MultiAlignment> alignments = new LinkedHashMap<CognateId, MultiAlignment>();

	public GeneratedCorpus(GeneratedCorpusOptions options) {
		topology = BalibaseCorpus.parseNewick(options.tree, branchLengths);
		TKFParams tkf = getType().defaultTKFParams();
		Encodings enc = tkf.compile(1.0).getEncodings();
		for (int i = 0; i < options.nEntries; i++) {
			StringBuilder root = new StringBuilder();
			for (int j = 0; j < options.rootLength; j++)
				root.append(residue(enc, options.random));
			Arbre<DerivationNode> history = Arbre.arbre(new DerivationNode(new Taxon(topology.getLabel()), root.toString()));
			generate(topology, history, tkf, enc, options.random);
			alignments.put(new CognateId("generated" + i), MultiAlignment.inducedMultiAlignment(history));
		}
	}

	private static char residue(Encodings enc, Random rand) {
		// the boundary is the last phone id
		return enc.phoneId2Char(rand.nextInt(enc.getNumberOfPhonemes() - 1));
	}

	private void generate(Tree<String> node, Arbre<DerivationNode> current, TKFParams tkf, Encodings enc, Random rand) {
		for (Tree<String> child : node.getChildren()) {
			Taxon lang = new Taxon(child.getLabel());
			Derivation d = evolve(current.getContents().getWord(), tkf.compile(branchLengths.get(lang)), enc, rand);
			generate(child, Arbre.arbre(new DerivationNode(lang, d.getCurrentWord(), d), current), tkf, enc, rand);
		}
	}

	/**
	 * Each ancestral residue survives with probability alpha (then it keeps its value with
	 * probability keep, else it is drawn anew) and is followed by insertions, each with probability
	 * lambdaBeta; a residue that dies is followed by insertions with probability gamma for the first,
	 * lambdaBeta for the next ones. The start of the sequence is followed by insertions as a survivor.
	 */
	private static Derivation evolve(String top, CompiledTKFParams c, Encodings enc, Random rand) {
		List<Integer> ancestors = new ArrayList<Integer>();
		StringBuilder bottom = new StringBuilder();
		insert(c.lambdaBeta, ancestors, bottom, c, enc, rand);
		for (int i = 0; i < top.length(); i++) {
			if (rand.nextDouble() < c.alpha) {
				ancestors.add(i);
				bottom.append(rand.nextDouble() < c.keep ? top.charAt(i) : residue(enc, rand));
				insert(c.lambdaBeta, ancestors, bottom, c, enc, rand);
			} else
				insert(c.gamma, ancestors, bottom, c, enc, rand);
		}
		return new Derivation(ArbreInitializer.toArray(ancestors), top, bottom.toString());
	}

	private static void insert(double first, List<Integer> ancestors, StringBuilder bottom, CompiledTKFParams c,
			Encodings enc, Random rand) {
		for (double p = first; rand.nextDouble() < p; p = c.lambdaBeta) {
			ancestors.add(-1);
			bottom.append(residue(enc, rand));
		}
	}

	public SequenceType getType() { return SequenceType.PROTEIN; }
	public Collection<CognateId> intersectedIds() { return alignments.keySet(); }
	public Tree<String> getTopology(CognateId id) { return topology; }
	public MultiAlignment getMultiAlignment(CognateId id) { return alignments.get(id); }
	public Map<Taxon, Double> getBranchLengths(CognateId id) { return branchLengths; }
}
