/*
 * Checks an MCMC kernel on a small phylogeny, a root r over leaves x = ab and y = b, against an
 * exact posterior over root words. The exact weight of each candidate root sums the model's
 * likelihood over every pair of alignments. The kernel starts from root ab with alignments drawn
 * from the proposal, and its root frequencies are then compared with the exact ones. Two helpers
 * draw alignments and build the three-node trees.
 */
package goblin;

import static org.junit.Assert.*;

import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ma.AffineGapAlignmentSampler;
import ma.LongGapAlignmentSampler;

import nuts.maxent.MaxentClassifier;
import nuts.util.Arbre;
import nuts.util.Counter;

import org.junit.Test;

import pepper.Encodings;

import sage.FatFeatureExtractor;
import sage.LikelihoodModel;

public class TreeSamplersTest {

	/**
	 * With a model (a FatLikelihoodModel) other than the proposal (flat HLParams), the default
	 * mixture's root words follow the exact posterior given the leaves, computed by enumerating the
	 * root words up to length 3 and all the alignments.
	 */
	@Test
	public void mixtureSamplesThePosterior() throws Exception {
		Taxon r = new Taxon("r"), x = new Taxon("x"), y = new Taxon("y");
		Encodings enc = Encodings.toyEncodings();
		HLFeatureExtractor base = new HLFeatureExtractor();
		FatFeatureExtractor fat = new FatFeatureExtractor(base);
		base.setIgnoreLanguages(fat);
		// Hand-set feature weights give the FatLikelihoodModel a distribution that differs from
		// the flat proposal; the second Counter passed with them is empty.
		Counter<Object> weights = new Counter<Object>();
		weights.setCount("OUTCOME|ROOT:#", 1.5);
		weights.setCount("INSRUN1:stop", 2.0);
		weights.setCount("OUTCOME|INS:<S>", 1.0);
		weights.setCount("IDENTITY|SUBDEL:same", 1.0);
		LikelihoodModel.FatLikelihoodModel model = new LikelihoodModel.FatLikelihoodModel(enc, fat,
				new MaxentClassifier.MaxentOptions<Object>(), weights, new Counter<Object>());
		HLParams proposal = HLParams.randomHLParams(new Random(1), enc, new HashSet<Taxon>(Arrays.asList(r, x, y)), base, 0.0);
		// The list grows while it is walked, breadth first: each word shorter than 3 gets a, b and
		// c appended, giving 1 + 3 + 9 + 27 = 40 candidate roots.
		List<String> words = new ArrayList<String>(Arrays.asList(""));
		for (int i = 0; i < words.size(); i++)
			if (words.get(i).length() < 3)
				for (char c : "abc".toCharArray())
					words.add(words.get(i) + c);
		Map<String, Double> exact = new HashMap<String, Double>();
		double total = 0.0;
		for (String w : words) {
			// A root's unnormalized weight sums the model's probability over every derivation of
			// ab and every derivation of b from it; total adds these weights over all 40 roots.
			double sum = 0.0;
			for (Derivation d1 : LongGapAlignmentSampler.allDerivations(w, "ab"))
				for (Derivation d2 : LongGapAlignmentSampler.allDerivations(w, "b"))
					sum += Math.exp(model.fullLogLikelihood(tree(r, w, x, d1, y, d2), CognateId.dummy));
			exact.put(w, sum);
			total += sum;
		}
		Random rand = new Random(5);
		Arbre<DerivationNode> current = tree(r, "ab", x, sample("ab", "ab", proposal, x, rand), y, sample("ab", "b", proposal, y, rand));
		TreeSamplers.PhyloTreeMCMCKernel kernel = TreeSamplers.createDefaultMixture();
		kernel.init(TreeSamplers.devNullSampleProcessor, current, ObservationsTracker.modernObservationsTracker(current),
				model, proposal, false, HLParams.N_REJ_SAMPLING, CognateId.dummy);
		Counter<String> roots = new Counter<String>();
		int n = 40000;
		// Each step adds 1/n to the visited root, so after 40000 steps the counter holds
		// frequencies, compared with exact/total for the four shortest roots within 0.025.
		for (int i = 0; i < n; i++) {
			current = kernel.next(rand, current, null);
			roots.incrementCount(current.getContents().getWord(), 1.0 / n);
		}
		for (String w : Arrays.asList("", "a", "b", "c"))
			assertEquals(w, exact.get(w) / total, roots.getCount(w), 0.025);
	}

	/**
	 * Draws one alignment of top to bottom from an affine-gap sampler built on lang's branch
	 * parameters.
	 */
	private static Derivation sample(String top, String bottom, HLParams params, Taxon lang, Random rand) throws Exception {
		return AffineGapAlignmentSampler.createAffineGapAlignmentSampler(top, bottom, params.getBranchParams().get(lang)).sample(rand);
	}

	/**
	 * The root carries only a word; each leaf takes its word from its derivation's current word,
	 * so leaf and derivation always agree.
	 */
	private static Arbre<DerivationNode> tree(Taxon r, String w, Taxon x, Derivation dx, Taxon y, Derivation dy) {
		Arbre<DerivationNode> result = new Arbre<DerivationNode>(new DerivationNode(r, w));
		result.addLeaves(new Arbre<DerivationNode>(new DerivationNode(x, dx.getCurrentWord(), dx)));
		result.addLeaves(new Arbre<DerivationNode>(new DerivationNode(y, dy.getCurrentWord(), dy)));
		return result;
	}
}
