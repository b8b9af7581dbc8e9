/*
 * Compares ExactDataLikelihood with brute force on a three-node tree: root P holds ab, and leaves
 * X and Y hold abc and bc. The model uses a toy edit parameter with boundary transitions removed
 * and a PhonemeModel root prior, and the comparison runs once with the root hidden and once with
 * every node observed.
 */
package goblin;

import static org.junit.Assert.assertEquals;

import goblin.DerivationTree.DerivationNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nuts.util.Arbre;

import org.junit.Test;

import pepper.Encodings;
import pepper.editmodel.EditParam;
import pepper.editmodel.ObservedWordSampler;
import pepper.editmodel.PhonemeModel;
import pepper.editmodel.TreeSampler;

public class ExactDataLikelihoodTest {

	/**
	 * With the root hidden, the dynamic program must equal the sum over root words of
	 * P(root) P(left | root) P(right | root), here enumerated up to length 7 (longer roots need
	 * four or more deletions in each child, whose weight is negligible).
	 */
	@Test
	public void sumsOutTheHiddenRootWord() {
		Encodings enc = Encodings.toyEncodings();
		EditParam param = TreeSampler.initEditParam(enc, null, 1, 20, 2, 1, false).removeTransitionsToBoundary();
		PhonemeModel root = new PhonemeModel(enc);
		ParamsTracker params = new ParamsTrackers.HomoParamsTracker(param, root);
		Arbre<DerivationNode> tree = new Arbre<DerivationNode>(new DerivationNode(new Taxon("P"), "ab"));
		tree.addLeaves(new Arbre<DerivationNode>(new DerivationNode(new Taxon("X"), "abc")));
		tree.addLeaves(new Arbre<DerivationNode>(new DerivationNode(new Taxon("Y"), "bc")));
		String left = "abc", right = "bc";

		// Enumerates words by length: each pass adds the weights of all words of the current
		// length and builds the next length by appending a, b or c. Lengths 0 to 7 cover
		// 1+3+9+...+2187 = 3280 words.
		List<String> roots = new ArrayList<String>(Arrays.asList(""));
		double sum = 0.0;
		for (int length = 0; length <= 7; length++) {
			List<String> longer = new ArrayList<String>();
			for (String w : roots) {
				sum += root.pr(w) * pr(param, w, left) * pr(param, w, right);
				for (char c : "abc".toCharArray()) longer.add(w + c);
			}
			roots = longer;
		}
		// Only X and Y are observed, so the root's word ab does not count and is summed out.
		ObservationsTracker hiddenRoot = new ObservationsTracker(Arrays.asList(new Taxon("X"), new Taxon("Y")));
		assertEquals(Math.log(sum), new ExactDataLikelihood(params, hiddenRoot).logLikelihood(tree), 1e-9);

		ObservationsTracker all = ObservationsTracker.allObservationsTracker(tree);
		// With the root observed there is no sum, only the single product for root word ab.
		assertEquals(Math.log(root.pr("ab") * pr(param, "ab", left) * pr(param, "ab", right)),
				new ExactDataLikelihood(params, all).logLikelihood(tree), 1e-12);
	}

	private static double pr(EditParam param, String top, String bottom) {
		// Takes the sampler's marginal probability of bottom given top as the edit likelihood.
		return new ObservedWordSampler(null, param, top, bottom).getMarginalPr();
	}
}
