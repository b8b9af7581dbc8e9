package goblin;

import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;
import goblin.DerivationTree.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ma.AffineGapAlignmentSampler;
import ma.AffineGapAlignmentSampler.GapAlignmentParams;

import nuts.math.MeasureZeroException;
import nuts.util.Arbre;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

import pepper.Encodings;

import sage.LikelihoodModel;

/**
 * Moves on the ancestral words of a derivation tree.
 */
public class LineageSampler {

	public static class LongGapAlignmentSamplerAdaptor {
		/**
		 * The links of partial for the bottom positions in bot, those of initial elsewhere.
		 */
		public static Derivation replaceDerivation(Derivation initial, Window top, Window bot, Derivation partial) {
			int[] ancestors = new int[initial.getCurrentWord().length()];
			for (int i = 0; i < ancestors.length; i++) {
				Derivation source = bot.contains(i) ? partial : initial;
				ancestors[i] = source.hasAncestor(i) ? source.ancestor(i) : -1;
			}
			return new Derivation(ancestors, initial.getAncestorWord(), initial.getCurrentWord());
		}
	}

	/**
	 * Picks an unobserved node uniformly and proposes to substitute, insert or delete one phone of
	 * its word (each with probability 1/3, uniform position and phone); the alignments of the
	 * branches above and below it are then drawn from affine-gap samplers with the params of their
	 * bottom taxa. The draw
	 * is accepted by Metropolis-Hastings against the model, or, with anneal, the best of nRounds
	 * draws under the model is kept.
	 */
	public static Arbre<DerivationNode> next(Arbre<DerivationNode> current, ObservationsTracker obs,
			LikelihoodModel model, Map<Taxon, ? extends GapAlignmentParams> params, Random rand, boolean anneal, int nRounds,
			SummaryStatistics acceptStats, CognateId id) {
		List<Taxon> hidden = new ArrayList<Taxon>();
		for (Arbre<DerivationNode> node : current.nodes())
			if (!obs.isObserved(node.getContents().getLanguage()))
				hidden.add(node.getContents().getLanguage());
		if (hidden.isEmpty())
			return current;
		Taxon lang = hidden.get(rand.nextInt(hidden.size()));
		if (anneal) {
			Arbre<DerivationNode> best = current;
			double max = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < nRounds; i++) {
				Arbre<DerivationNode> proposed = propose(current, lang, params, rand, new double[1]);
				double score = proposed == null ? Double.NEGATIVE_INFINITY : model.fullLogLikelihood(proposed, id);
				if (score > max) {
					max = score;
					best = proposed;
				}
			}
			return best;
		}
		double[] logCorrection = new double[1];
		Arbre<DerivationNode> proposed = propose(current, lang, params, rand, logCorrection);
		if (proposed != null) {
			double logRatio = model.fullLogLikelihood(proposed, id) - model.fullLogLikelihood(current, id)
					+ logCorrection[0];
			if (rand.nextDouble() < Math.exp(logRatio)) {
				acceptStats.addValue(1.0);
				return proposed;
			}
		}
		acceptStats.addValue(0.0);
		return current;
	}

	/**
	 * A copy of current with the new word of lang and new alignments around it, or null when the
	 * move does not apply. logCorrection[0] receives log q(current | proposed) - log q(proposed |
	 * current).
	 */
	private static Arbre<DerivationNode> propose(Arbre<DerivationNode> current, Taxon lang,
			Map<Taxon, ? extends GapAlignmentParams> params, Random rand, double[] logCorrection) {
		Encodings enc = params.values().iterator().next().getEncodings();
		int K = enc.getNumberOfPhonemes() - 1;
		Arbre<DerivationNode> result = current.root().copy();
		Arbre<DerivationNode> node = DerivationTree.findNodeByLangName(result, lang);
		String word = node.getContents().getWord();
		int move = rand.nextInt(3);
		char c = enc.phoneId2Char(rand.nextInt(K));
		String newWord;
		if (move == 1) {
			int p = rand.nextInt(word.length() + 1);
			newWord = word.substring(0, p) + c + word.substring(p);
			logCorrection[0] = Math.log(K);
		} else if (word.isEmpty()) {
			return null;
		} else {
			int p = rand.nextInt(word.length());
			newWord = word.substring(0, p) + (move == 0 ? "" + c : "") + word.substring(p + 1);
			logCorrection[0] = move == 0 ? 0.0 : -Math.log(K);
		}
		node.setContents(new DerivationNode(lang, newWord, node.getContents().getDerivation()));
		List<Arbre<DerivationNode>> branches = new ArrayList<Arbre<DerivationNode>>(node.getChildren());
		if (!node.isRoot())
			branches.add(node);
		try {
			for (Arbre<DerivationNode> branch : branches) {
				DerivationNode contents = branch.getContents();
				GapAlignmentParams branchParams = params.get(contents.getLanguage());
				String top = branch.getParent().getContents().getWord();
				AffineGapAlignmentSampler sampler =
						AffineGapAlignmentSampler.createAffineGapAlignmentSampler(top, contents.getWord(), branchParams);
				Derivation before = contents.getDerivation(), after = sampler.sample(rand);
				branch.setContents(new DerivationNode(contents.getLanguage(), contents.getWord(), after));
				// log density of the alignment of the reverse move minus that of the forward move
				logCorrection[0] += AffineGapAlignmentSampler.logProbability(before, branchParams)
						- AffineGapAlignmentSampler.createAffineGapAlignmentSampler(before.getAncestorWord(),
								before.getCurrentWord(), branchParams).getSumLogPr()
						- AffineGapAlignmentSampler.logProbability(after, branchParams) + sampler.getSumLogPr();
			}
		} catch (MeasureZeroException e) {
			return null;
		}
		return result;
	}
}
