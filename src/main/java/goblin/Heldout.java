package goblin;

import fig.basic.IOUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import goblin.DerivationTree.DerivationNode;
import nuts.util.Arbre;
import nuts.util.Counter;

/**
 * The true words of one language, hidden from the cognates they were taken from, against which
 * the reconstructions of that language are scored by edit distance.
 */
public class Heldout implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Taxon lang;
	private final Map<CognateId, String> truths = new LinkedHashMap<CognateId, String>();

	public Heldout(Taxon lang) {
		this.lang = lang;
	}

	public void addWordHeldoutEntry(CognateId id, String truth) {
		truths.put(id, truth);
	}

	public int size() {
		return truths.size();
	}

	/**
	 * Scores the word each cognate currently holds for the language.
	 */
	public WordHeldoutEvaluation evaluateWordHeldout(CognateSet cs) {
		WordHeldoutEvaluation result = new WordHeldoutEvaluation("SAMPLE");
		for (CognateId id : truths.keySet())
			result.add(id, truths.get(id), currentWord(cs, id));
		return result;
	}

	/**
	 * Scores an observed word of each cognate, drawn uniformly.
	 */
	public WordHeldoutEvaluation randomBaseline(CognateSet cs, Random rand) {
		return evaluate("RANDOM", new Baseline.RandomBaseline(rand).baseline(cs, entries()));
	}

	/**
	 * Scores the observed word of each cognate that is closest to the truth.
	 */
	public WordHeldoutEvaluation oracleBaseline(CognateSet cs) {
		return evaluate("ORACLE", new Baseline.OracleBaseline(BayesRiskMinimizer.levenshteinLoss).baseline(cs, entries()));
	}

	private WordHeldoutEvaluation evaluate(String system, Map<CognateId, String> recons) {
		WordHeldoutEvaluation result = new WordHeldoutEvaluation(system);
		for (CognateId id : truths.keySet())
			result.add(id, truths.get(id), recons.get(id));
		return result;
	}

	private String currentWord(CognateSet cs, CognateId id) {
		return DerivationTree.findNodeByLangName(cs.getTree(id), lang).getContents().getWord();
	}

	private List<DataLoader.HeldoutEntry> entries() {
		List<DataLoader.HeldoutEntry> result = new ArrayList<DataLoader.HeldoutEntry>();
		for (CognateId id : truths.keySet())
			result.add(new DataLoader.HeldoutEntry(id, truths.get(id)));
		return result;
	}

	/**
	 * The true words as the list of DataLoader.HeldoutEntry that InspectRecon reads.
	 */
	public static void saveHeldoutEntries(Heldout heldout, String path) throws IOException {
		ObjectOutputStream oos = IOUtils.openBinOut(path);
		oos.writeObject(heldout.entries());
		oos.close();
	}

	public static void saveHeldout(Heldout heldout, String path) throws IOException {
		ObjectOutputStream oos = IOUtils.openBinOut(path);
		oos.writeObject(heldout);
		oos.close();
	}

	/**
	 * Null when a null heldout was saved.
	 */
	public static Heldout restoreHeldout(String path) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = IOUtils.openBinIn(path);
		Heldout result = (Heldout) ois.readObject();
		ois.close();
		return result;
	}

	/**
	 * Writes the evaluation as text, in the format ReadEval reads.
	 */
	public static void saveHeldoutEvaluation(WordHeldoutEvaluation evaluation, String path) throws IOException {
		PrintWriter out = IOUtils.openOut(path);
		out.print(evaluation);
		out.close();
	}

	public static void saveBayesEvaluator(BayesEvaluator evaluator, String path) throws IOException {
		ObjectOutputStream oos = IOUtils.openBinOut(path);
		oos.writeObject(evaluator);
		oos.close();
	}

	/**
	 * One system's reconstructions with their losses.
	 */
	public static class WordHeldoutEvaluation implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String system;
		private final StringBuilder records = new StringBuilder();
		private double totalLoss = 0.0;
		private int nWords = 0;

		public WordHeldoutEvaluation(String system) {
			this.system = system;
		}

		public void add(CognateId id, String truth, String recon) {
			double loss = BayesRiskMinimizer.levenshteinLoss.loss(truth, recon);
			records.append("ID " + id + "\nTRUTH " + truth + "\n" + system + " " + recon + "\nLOSS " + loss + "\n----\n");
			totalLoss += loss;
			nWords++;
		}

		/**
		 * NaN when there is no word.
		 */
		public double averageOverWords() {
			return totalLoss / nWords;
		}

		/**
		 * Blocks "ID", "TRUTH", "&lt;system&gt; &lt;recon&gt;", "LOSS", "----", then the average.
		 */
		@Override
		public String toString() {
			return records + "Average loss per word: " + averageOverWords() + "\n";
		}
	}

	/**
	 * Collects the sampled words of the language for each cognate and scores their minimum Bayes
	 * risk word; a cognate with no sample is scored on its current word.
	 */
	public class BayesEvaluator implements Serializable {
		private static final long serialVersionUID = 1L;
		private final CognateSet cognates;
		private final Map<CognateId, Counter<String>> samples = new LinkedHashMap<CognateId, Counter<String>>();

		public BayesEvaluator(CognateSet cognates) {
			this.cognates = cognates;
		}

		public void addSample(CognateId id, Arbre<DerivationNode> tree) {
			if (!truths.containsKey(id)) return;
			if (!samples.containsKey(id))
				samples.put(id, new Counter<String>());
			samples.get(id).incrementCount(DerivationTree.findNodeByLangName(tree, lang).getContents().getWord(), 1.0);
		}

		public WordHeldoutEvaluation evaluate() {
			WordHeldoutEvaluation result = new WordHeldoutEvaluation("MBR");
			BayesRiskMinimizer<String> minimizer = new BayesRiskMinimizer<String>(BayesRiskMinimizer.levenshteinLoss, false);
			for (CognateId id : truths.keySet())
				result.add(id, truths.get(id),
						samples.containsKey(id) ? minimizer.findMin(samples.get(id)) : currentWord(cognates, id));
			return result;
		}

		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			for (CognateId id : samples.keySet())
				result.append(id + "\t" + truths.get(id) + "\t" + samples.get(id) + "\n");
			return result.toString();
		}
	}
}
