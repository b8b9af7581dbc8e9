package goblin;

import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import nuts.io.IO;
import nuts.lispparser.LispParser;
import nuts.math.MeasureZeroException;
import nuts.util.Arbre;
import nuts.util.Tree;

import pepper.Corpus;
import pepper.Edit;
import pepper.editmodel.EditParam;
import pepper.editmodel.ObservedWordSampler;

/**
 * Helpers that prepare trees and data for the samplers.
 */
public class DataPrepUtils {

	/**
	 * Parses a Lisp-style tree such as "(a (b d e) c)": the first token of each list is the node
	 * label, the others its children.
	 */
	public static Tree<String> lisp2tree(String lisp) {
		try {
			return new LispParser(lisp).parse();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The contents of the file named by the argument if there is one, else the argument itself.
	 */
	public static String optionallyLoad(String fileOrContents) {
		return new File(fileOrContents).isFile() ? IO.f2s(fileOrContents) : fileOrContents;
	}

	/**
	 * One word per node of the topology, in pre-order: a root word from the root model, then each
	 * word generated from its parent's word by the edits of its branch.
	 */
	public static List<String> generate(Random rand, Tree<String> topology, ParamsTracker params) {
		List<String> result = new ArrayList<String>();
		generate(topology, params.getRootPhonemeModel().sample(rand), params, result);
		return result;
	}

	private static void generate(Tree<String> node, String word, ParamsTracker params, List<String> result) {
		result.add(word);
		for (Tree<String> child : node.getChildren())
			generate(child, EditParam.generate(word, params.getEditParam(new Taxon(child.getLabel()))), params, result);
	}

	public static int nValidRows(Corpus corpus, Set<Character> knownChars) {
		int result = 0;
		for (int row = 0; row < corpus.getNWords(); row++)
			if (unknownCharacters(corpus, row, knownChars).isEmpty())
				result++;
		return result;
	}

	public static Set<Character> unknownCharacters(Corpus corpus, Set<Character> knownChars) {
		Set<Character> result = new HashSet<Character>();
		for (int row = 0; row < corpus.getNWords(); row++)
			result.addAll(unknownCharacters(corpus, row, knownChars));
		return result;
	}

	public static Set<Character> unknownCharacters(Corpus corpus, int row, Set<Character> knownChars) {
		Set<Character> result = new HashSet<Character>();
		for (String word : corpus.getWords(row).values())
			for (char c : word.toCharArray())
				if (!knownChars.contains(c))
					result.add(c);
		return result;
	}

	public static int nValidHeldoutRows(Corpus corpus, String lang, Set<Character> knownChars) {
		int result = 0;
		for (int row = 0; row < corpus.getNWords(); row++)
			if (unknownCharacters(corpus, row, knownChars).isEmpty() && isValidForHeldout(corpus, row, lang))
				result++;
		return result;
	}

	/**
	 * The row has a word of lang and at least one other word to predict it from.
	 */
	public static boolean isValidForHeldout(Corpus corpus, int row, String lang) {
		Map<String, String> words = corpus.getWords(row);
		return words.containsKey(lang) && words.size() >= 2;
	}

	/**
	 * The topology with each node holding its language and its word (null if missing).
	 */
	public static Arbre<DerivationNode> tree2arbre(Tree<String> topology, Map<String, String> words) {
		Arbre<DerivationNode> result = new Arbre<DerivationNode>(
				new DerivationNode(new Taxon(topology.getLabel()), words.get(topology.getLabel())));
		for (Tree<String> child : topology.getChildren())
			result.addLeaves(tree2arbre(child, words));
		return result;
	}

	/**
	 * As tree2arbre, with the words keyed by language.
	 */
	public static Arbre<DerivationNode> tree2arbre2(Tree<String> topology, Map<Taxon, String> words) {
		Map<String, String> byName = new HashMap<String, String>();
		for (Taxon lang : words.keySet())
			byName.put(lang.toString(), words.get(lang));
		return tree2arbre(topology, byName);
	}

	/**
	 * A copy without the subtrees that hold no word.
	 */
	public static Arbre<DerivationNode> trim(Arbre<DerivationNode> tree) {
		Arbre<DerivationNode> result = new Arbre<DerivationNode>(tree.getContents());
		for (Arbre<DerivationNode> child : tree.getChildren()) {
			Arbre<DerivationNode> trimmed = trim(child);
			if (!trimmed.isLeaf() || trimmed.getContents().getWord() != null)
				result.addLeaves(trimmed);
		}
		return result;
	}

	public static ObservationsTracker observations(Arbre<DerivationNode> tree) {
		Set<Taxon> observed = new HashSet<Taxon>();
		for (Arbre<DerivationNode> node : tree.nodes())
			if (node.getContents().getWord() != null)
				observed.add(node.getContents().getLanguage());
		return new ObservationsTracker(observed);
	}

	/**
	 * Gives each node without a word a copy of a word drawn uniformly among the words below it,
	 * or among all the words of the tree when there are none below it.
	 */
	public static void fillInWords(Arbre<DerivationNode> tree, Random rand) {
		for (Arbre<DerivationNode> node : tree.nodes()) {
			DerivationNode contents = node.getContents();
			if (contents.getWord() != null) continue;
			List<String> words = words(node);
			if (words.isEmpty())
				words = words(tree);
			node.setContents(new DerivationNode(contents.getLanguage(), words.get(rand.nextInt(words.size()))));
		}
	}

	private static List<String> words(Arbre<DerivationNode> tree) {
		List<String> result = new ArrayList<String>();
		for (Arbre<DerivationNode> node : tree.nodes())
			if (node.getContents().getWord() != null)
				result.add(node.getContents().getWord());
		return result;
	}

	/**
	 * A copy of the tree (whose words must all be filled in) with the derivation of each branch
	 * sampled given its two words.
	 */
	public static Arbre<DerivationNode> sampleDerivationsUsingObservedSampler(Arbre<DerivationNode> tree,
			ParamsTracker params, Random rand) throws MeasureZeroException {
		Arbre<DerivationNode> result = tree.copy();
		for (Arbre<DerivationNode> node : result.nodes())
			if (!node.isRoot())
				sampleDerivation(node, params, rand);
		return result;
	}

	/**
	 * Gives the (non-root) node the derivation of its branch sampled given its word and its
	 * parent's; returns the sampled edits.
	 */
	public static List<Edit> sampleDerivation(Arbre<DerivationNode> node, ParamsTracker params, Random rand)
			throws MeasureZeroException {
		DerivationNode contents = node.getContents();
		DerivationNode parent = node.getParent().getContents();
		ObservedWordSampler sampler = new ObservedWordSampler(rand, params.getEditParam(contents.getLanguage()),
				parent.getWord(), contents.getWord());
		if (sampler.getMarginalPr() == 0.0)
			throw new MeasureZeroException("No derivation of " + contents + " from " + parent);
		List<Edit> edits = sampler.sample(false);
		node.setContents(new DerivationNode(contents.getLanguage(), contents.getWord(),
				Derivation.editList2Derivation(edits)));
		return edits;
	}

	public static void forgetUnobserved(Arbre<DerivationNode> tree, ObservationsTracker obs) {
		for (Arbre<DerivationNode> node : tree.nodes()) {
			DerivationNode contents = node.getContents();
			if (!obs.isObserved(contents.getLanguage()))
				node.setContents(new DerivationNode(contents.getLanguage(), null, contents.getDerivation()));
		}
	}
}
