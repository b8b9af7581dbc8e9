/*
 * Holds per-language parameters of a character-level evolution model: a bigram distribution over
 * phoneme ids for root words and, for each branch, substitution/deletion and insertion
 * distributions indexed by ancestor phoneme (top) and previously emitted descendant phoneme
 * (prev). Tables are filled through HLParamsBranchPopulator from a maxent classifier, from random
 * draws or by mixing two parameter sets, and the constructors check their shape and normalization.
 * The same tables are used to sample words and derivations down a language tree and to resample
 * alignments. They also score trees: StatExtractor turns each derivation into counts of (context,
 * outcome) instances, which pr then evaluates. Outcome index N (specialOutcomeCode) means deletion
 * in sub and stop-insertion in ins, and instances are saved and restored with Java object streams.
 */
package goblin;

import fig.basic.IOUtils;
import fig.basic.LogInfo;
import fig.basic.NumUtils;
import fig.basic.Option;
import fig.basic.Parallelizer;
import fig.exec.Execution;
import fig.prob.SampleUtils;

import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;
import goblin.DerivationTree.LineagedNode;
import goblin.DerivationTree.Window;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;

import ma.AffineGapAlignmentSampler;

import nuts.io.Extensions;
import nuts.io.IO;
import nuts.maxent.FeatureExtractor;
import nuts.maxent.LabeledInstance;
import nuts.maxent.MaxentClassifier;
import nuts.util.All2OneMap;
import nuts.util.Arbre;
import nuts.util.Counter;
import nuts.util.CounterMap;
import nuts.util.MathUtils;
import nuts.util.Tree;

import pepper.Encodings;
import pepper.editmodel.Utils;

import sage.LikelihoodModel;

/**
 * Immutable class capturing a set of Holmes-Ladd type parameters.
 */
final public class HLParams implements Serializable, LikelihoodModel {
	private static final long serialVersionUID = 2L;
	public final Encodings enc;
	/**
	 * Per language an N by N matrix whose row is the previous phoneme id and column the next one;
	 * the constructor requires every row to be a distribution.
	 */
	private final Map<Taxon,double[][]> rootParams;
	private final Map<Taxon,HLBranchParams> branchParams;
	/**
	 * Caps the phonemes drawn in one insertion run, so generateIns ends even when the stop
	 * probability is tiny.
	 */
	public static final int MAXLINSERT = 1000;
	/**
	 * Caps root word length in generateRoot in the same way.
	 */
	public static final int MAXLTOP = 10000;
	/**
	 * Passed to the MCMC kernel's init in resampleDerivation.
	 */
	public static final int N_REJ_SAMPLING = 20;



	/**
	 * Gathers counts of every (context, outcome) instance inside the tree's windows, at the root
	 * and along each branch, then sums count times log pr. An instance counted twice with
	 * probability 0.5 adds 2·log 0.5 ≈ -1.386, and any zero-probability instance makes the result
	 * negative infinity. The id argument is not used here.
	 */
	public double partialLogLikelihood(Arbre<LineagedNode> state,
			CognateId id) {
		double result = 0.;
		Counter<LabeledInstance<HLContext, HLOutcome>> suffStats = 
			new Counter<LabeledInstance<HLContext, HLOutcome>>();
		addSuffStatsFromLineagedTree(suffStats, state, enc);
		for (LabeledInstance<HLContext, HLOutcome> op : suffStats.keySet())
			result += suffStats.getCount(op) * Math.log(pr(op));
		return result;
	}

	/**
	 * Expands every node's derivation into a full lineage first, then scores it exactly as
	 * partialLogLikelihood does.
	 */
	public double fullLogLikelihood(Arbre<DerivationNode> state, CognateId id) {
		return partialLogLikelihood(DerivationTree.fullLineage(state), id);
	}



	/**
	 * Lists branch parameters only; root bigrams appear in fullToString.
	 */
	public String toString() {
		StringBuilder result = new StringBuilder();

		for (Taxon lang : branchParams.keySet()) {
			result.append("Branch params for " + lang + ":\n");
			result.append(branchParams.get(lang).toString(lang) + "\n");
		}

		return result.toString();
	}



	public Map<Taxon,HLBranchParams> getBranchParams() { return Collections.unmodifiableMap(branchParams); }

	/**
	 * Sums word.length()+1 bigram log probabilities, from the pos-1 = -1 lookup at the start to
	 * pos = length at the end, so a three-letter word adds four terms; what ids those out-of-word
	 * positions get is left to enc.idAt.
	 */
	public double getRootLogPr(String word, Taxon lang) {
		double[][] prs = rootParams.get(lang);
		double result = 0.;
		for (int pos = 0; pos < word.length()+1; pos++) {
			int prev = enc.idAt(word, pos-1);
			int cur = enc.idAt(word, pos);
			result += Math.log(prs[prev][cur]);
		}
		return result;
	}

	public double rootPr(Taxon lang, int prevCode, int currentCode) {
		return rootParams.get(lang)[prevCode][currentCode];
	}

	/**
	 * Product of bigram probabilities over the segment, the first conditioned on prefix; no end
	 * transition is added and an empty segment gives 1. With prefix 'a' and segment "bc" it
	 * returns P(b|a)·P(c|b).
	 */
	public double getRootPr(char prefix, String segment, Taxon lang) {
		double[][] prs = rootParams.get(lang);
		double result = 1.;
		for (int pos = 0; pos < segment.length(); pos++) {
			int prev = pos == 0 ? enc.char2PhoneId(prefix) : enc.char2PhoneId(segment.charAt(pos-1));
			int cur = enc.char2PhoneId(segment.charAt(pos));
			result *= prs[prev][cur];
		}
		return result;
	}

	/**
	 * Shallow copy of rootParams and branchParams
	 * @param rootParams
	 * @param branchParams
	 * @param enc
	 */
	public HLParams(Map<Taxon,HLBranchParams> branchParams, Map<Taxon, double[][]> rootParams, Encodings enc)  {
		// Only the root matrices are checked here; each HLBranchParams has already checked its own
		// tables in its constructor.
		this.enc = enc;
		for (Taxon lang : rootParams.keySet())
			check(rootParams.get(lang), enc);
		this.rootParams = rootParams;
		this.branchParams = branchParams;
	}

	




	public double pr(LabeledInstance<HLContext, HLOutcome> instance) {
		return pr(instance.getInput(), instance.getLabel());
	}

	/**
	 * ROOT contexts read rootParams[prev][outcome] directly, and every other type is forwarded to
	 * the branch table of the context's bottom language.
	 */
	public double pr(HLContext context, HLOutcome outcome) {
		Taxon lang = context.botLang;		
		if (context.type == ChoiceType.ROOT) 
			return rootParams.get(lang)[context.prev][outcome.outcome];
		else
			return branchParams.get(lang).pr(context, outcome);
	}

	/**
	 * Chooses what HLParamsReader prints: full probability listing, nearest substitutes, or ranges
	 * grouped by feature.
	 */
	public static enum ReaderMode { DEFAULT, FINDNN, GROUPBYFEAT, };

	


	



	/**
	 * Substitution/deletion and insertion parameters for one branch.
	 */
	public static final class HLBranchParams implements AffineGapAlignmentSampler.GapAlignmentParams, Serializable {
		private static final long serialVersionUID = 2L;
		private final Encodings enc;
		
		/**
		 * Dimension of the input and output vectors.
		 */
		private final int N;
		
		
		/**
		 * The first 2 dimensions are top and prev and the
		 * last one is for output. The last component
		 * of the last dimension is for "death".
		 */
		private final float[][][] sub;
		/**
		 * Same layout as sub; the last component
		 * of the last dimension stops insertion.
		 */
		private final float[][][] ins;






	

		public String toString() {
			return toString(Taxon.dummy);
		}
		/**
		 * Emits only INS and SUBDEL contexts; lang only changes the labels, since this object
		 * holds one branch's tables.
		 */
		public String toString(Taxon lang) {
			StringBuilder result = new StringBuilder();

			for (HLContext hlc : allHLContexts(enc, lang)) {
				if (hlc.type == ChoiceType.INS || hlc.type == ChoiceType.SUBDEL)
					for (HLOutcome out : hlc.allOutcomes())
						result.append(HLParams.format(hlc,out) + "\t" + pr(hlc, out) + "\n");
			} 

			return result.toString();
		}

		/**
		 * A special outcome reads the extra index N (death for SUBDEL, stop for INS); ROOT
		 * contexts reach the exception because root bigrams are kept in HLParams.
		 */
		public double pr(HLContext context, HLOutcome outcome) {
			if (context.type == ChoiceType.SUBDEL) {
				if (outcome.isSpecial())
					return death(context.top, context.prev);
				else
					return sub(context.top, context.prev, outcome.outcome);
			} else if (context.type == ChoiceType.INS) {
				if (outcome.isSpecial())
					return stopIns(context.top, context.prev);
				else
					return ins(context.top, context.prev, outcome.outcome);
			} else
				throw new RuntimeException("Undef type in HLParams");
		}

		
		/**
		 * Boundary to boundary returns 1 although the stored row is all zero (the check for
		 * substitution forbids any mass when top is the boundary), so the end-of-word boundary
		 * always maps to itself: sub(B, p, B) is 1 for every p.
		 */
		public double sub(int top, int prev, int cur) {
			if (top == enc.getBoundaryPhoneId() && cur == enc.getBoundaryPhoneId())
				return 1.;
			return sub[top][prev][cur];
		}

		public double ins(int top, int prev, int cur) {
			return ins[top][prev][cur];
		}

		/**
		 * Mass on index N of the substitution row, the probability that top is dropped.
		 */
		public double death(int top, int prev) {
			return sub[top][prev][N];
		}

		/**
		 * Mass on index N of the insertion row, the probability that the insertion run ends.
		 */
		public double stopIns(int top, int prev) {
			return ins[top][prev][N];
		}
		

		/**
		 * Validates ins with the insertion rules and sub with the substitution rules before
		 * storing them; a shape or normalization error throws RuntimeException.
		 */
		public HLBranchParams(float[][][] sub, float[][][] ins, Encodings enc) {
			this.enc = enc;
			N = enc.getNumberOfPhonemes();
			check(ins, enc, true);
			check(sub, enc, false);
			this.sub =sub;
			this.ins = ins;
		}

		@Override
		public Encodings getEncodings() { return enc; }
		
		/**
		 * Ancestor in the first position.
		 * @param top
		 * @param rand
		 * @return
		 */
		public Derivation generateEvolution(String top, Random rand) {
			// A boundary sentinel is placed first so head(result) supplies the prev context of the
			// first draw; it is cut off at the end. Each generated character gets an entry in
			// ancestors: the top index it came from, or -1 when inserted. For top "ab", if 'a'
			// becomes 'x', 'y' is inserted and 'b' is deleted, the result is "xy" with ancestors
			// [0, -1].
			char B = enc.phoneId2Char(enc.getBoundaryPhoneId());
			List<Integer> ancestors = new ArrayList<Integer>();
			StringBuilder result = new StringBuilder(); 
			result.append(B);
			// Word-initial insertions are drawn with top equal to the boundary, which uses the
			// ins[B][B] row.
			CharSequence insertions = generateIns(B, B, rand);
			for (int i = 0; i < insertions.length(); i++)
				ancestors.add(-1);
			result.append(insertions);

			int topPos = 0;
			for (char topChar : top.toCharArray()) {
				// A deleted top character adds nothing and also gets no insertion run after it;
				// topPos still advances so later indices stay aligned with top.
				Character sub = generateSub(topChar, head(result), rand);
				if (sub != null) {
					ancestors.add(topPos);
					result.append(sub);
					insertions = generateIns(topChar, head(result), rand);
					result.append(insertions);
					for (int j = 0; j < insertions.length(); j++)
						ancestors.add(-1);
				}
				topPos++;
			}

			String generated = result.toString().substring(1, result.length());

			int[] convertedAncestors = new int[ancestors.size()];
			for (int i = 0; i < ancestors.size(); i++)
				convertedAncestors[i] = ancestors.get(i);

			return new Derivation(convertedAncestors, top, generated);
		}

		/**
		 * 
		 * @param topChar
		 * @param previous
		 * @return null is deletion, or the non-boundary elem otherwise
		 */
		private Character generateSub(char topChar, char previous,
				Random rand) {
			int t = enc.char2PhoneId(topChar);
			int p = enc.char2PhoneId(previous);
			float[] dist = sub[t][p];
			int draw = sampleMultinomial(rand, dist);
			if (draw == N)
				return null;
			else
				return enc.phoneId2Char(draw);
		}

		/**
		 * The builder is seeded with head so the first draw conditions on the last emitted
		 * character and each later draw on the last inserted one; the seed is removed before
		 * returning, so an immediate stop yields an empty sequence.
		 */
		private CharSequence generateIns(char topChar, char head, Random rand) {
			StringBuilder result = new StringBuilder();
			result.append(head);
			for (int i = 0; i < MAXLINSERT; i++) {
				int t = enc.char2PhoneId(topChar);
				int p = enc.char2PhoneId(head(result));
				float[] dist = ins[t][p];
				int draw = sampleMultinomial(rand, dist);
				if (draw == N)
					break;
				else
					result.append(enc.phoneId2Char(draw));
			}
			return result.subSequence(1, result.length());
		}

		
	}
	
	/**
	 * Inverse-CDF draw: with probs [0.2, 0.5, 0.3] and v = 0.6 the running sum passes 0.2 and then
	 * reaches 0.7 > 0.6, so index 1 is returned. If the float entries add up to no more than v,
	 * the exception reports the sum and v.
	 */
	public static int sampleMultinomial(Random random, float[] probs) {
		double v = random.nextDouble();
		double sum = 0.;
		for (int i = 0; i < probs.length; i++) {
			sum += probs[i];
			if (v < sum)
				return i;
		}
		throw new RuntimeException(sum + " < " + v);
	}


	public static <T> HLParams createHLParamsFromMaxent(final Encodings enc, 
			final MaxentClassifier<HLContext, HLOutcome, T> maxentClassifier, final Set<Taxon> languages, int nThreads) {
		Map<Taxon,HLBranchParams> branchParams = new HashMap<Taxon,HLBranchParams>();
		Map<Taxon, double[][]> rootParams = new HashMap<Taxon, double[][]>();
		// The collapsed-language setting is not handled by this builder and always throws.
		if (HLFeatureExtractor.collapseLanguage())
			throw new RuntimeException(); // not implemented
		LogInfo.track("Caching mutation probabilities");
		Parallelizer<Taxon> par = new Parallelizer<Taxon>(nThreads);
		par.setPrimaryThread();
		// Each language is processed independently by the Parallelizer; the two shared HashMaps
		// are written only inside synchronized blocks because several worker threads may put at
		// once.
		par.process(new ArrayList<Taxon>(languages), new Parallelizer.Processor<Taxon>() {
			public void process(Taxon lang, int i, int n, boolean log) {
				if (log) LogInfo.logs("Language " + i + "/" + languages.size());
				HLBranchParams hlBP = createBranchParamsFromMaxent(enc, maxentClassifier, lang);
				double[][] hlRD = createRootDistFromMaxent(enc, maxentClassifier, lang);
				synchronized (branchParams) { branchParams.put(lang, hlBP); }
				synchronized (rootParams) { rootParams.put(lang, hlRD); }
			}
		});
		LogInfo.end_track();

		
		return new HLParams(branchParams, rootParams, enc); 
	}

	/**
	 * The classifier's log-probability array is aligned with the iteration order of its sorted
	 * label set, so index i is matched to the i-th outcome and exponentiated; outcomes the
	 * classifier does not list stay at 0.
	 */
	private static <T> double[][] createRootDistFromMaxent(Encodings enc,
			MaxentClassifier<HLContext, HLOutcome, T> maxentClassifier, Taxon lang) {
		int N = enc.getNumberOfPhonemes();
		double[][] result = new double[N][N];
		for (int prev = 0; prev < N; prev++) {
			HLContext context = createRootContext(lang, enc, prev);
			SortedSet<HLOutcome> outcomes = maxentClassifier.getLabels(context);
			double[] prs = maxentClassifier.logProb(context);
			int i = 0;
			for (HLOutcome outcome: outcomes) {
				result[prev][outcome.outcome] = Math.exp(prs[i]);
				i++;
			}
		}
		return result;
	}

	/**
	 * createParams(false) does no renormalizing, so the classifier's distributions must already
	 * sum to one for HLBranchParams' check to pass.
	 */
	private static <T> HLBranchParams createBranchParamsFromMaxent(final Encodings enc,
			final MaxentClassifier<HLContext, HLOutcome, T> maxentClassifier, final Taxon lang) {
		return new HLParamsBranchPopulator(enc) {
			public void populateIns(int top, int prev, float[] result) {
				populate(top, prev, result, ChoiceType.INS);
			}

			public void populateSub(int top, int prev, float[] result) {
				populate(top, prev, result, ChoiceType.SUBDEL);
			}

			private void populate(int top, int prev, float[] result,
					ChoiceType type) {
				// HLContext takes prev before top, the reverse of this method's argument order.
				HLContext context = new HLContext(lang, enc, type, prev, top);
				SortedSet<HLOutcome> outcomes = maxentClassifier.getLabels(context);
				double[] prs = maxentClassifier.logProb(context);
				int i = 0;
				for (HLOutcome outcome: outcomes) {
					result[outcome.outcome] = (float) Math.exp(prs[i]);
					i++;
				}
			}
		}.createParams(false);
	}

	/**
	 * Each row of the root matrix must satisfy MathUtils.isProb.
	 */
	private static void check(double[][] topLm, Encodings enc) {
		int N = enc.getNumberOfPhonemes();
		if (topLm.length != N || topLm.length != N)
			throw new RuntimeException("HLParams.check 1 failed");
		for (int x = 0; x < N; x++)
			if (!MathUtils.isProb(topLm[x]))
				throw new RuntimeException("HLParams.check 2 failed");
	}

	/**
	 * check(dist, enc, false)
	 * means that we are dealing with substitution.
	 *  check(dist, enc, true) means insertion
	 * @param dist
	 * @param enc
	 */
	private static void check(float[][][] dist, Encodings enc, boolean isIns) {
		// Rules checked: the boundary outcome column B is always zero; with top equal to B,
		// substitution rows must be all zero while insertion rows must be distributions; insertion
		// rows with top not B and prev B must be all zero; every other row must be a distribution.
		// With N = 3 and B = 0, ins[1][0] must be all zeros while ins[0][0] must sum to one.
		int N = enc.getNumberOfPhonemes();
		int B = enc.getBoundaryPhoneId();
		if (dist.length != N || dist[0].length != N || dist[0][0].length != N+1) {
			throw new RuntimeException("HLParams.check 3 failed");
		}
		for (int x = 0; x < N; x++) {
			for (int y = 0; y < N; y++) {
				if (dist[x][y][B] != 0.)
					throw new RuntimeException("HLParams.check 4 failed");
				if (x == B) {
					if (!isIns) {
						for (int z = 0; z < N+1; z++) 
							if (dist[x][y][z] != 0.) 
								throw new RuntimeException("HLParams.check 6 failed");
					}
					else 
						// we do need this; otherwise, there is no choice at all!
						if (!MathUtils.isProb(dist[x][y])) 
							throw new RuntimeException("HLParams.check 5 failed");
				}
				else
					if (x != B && y == B && isIns) {
						for (int z = 0; z < N+1; z++) {
							if (dist[x][y][z] != 0.) 
								throw new RuntimeException("HLParams.check 7 failed");
						}
						// We don't want to allow for bad prev choices, but
						// in the case of substitution, this is implied since top 
						// is never special
					} else
						if (!MathUtils.isProb(dist[x][y])) 
							throw new RuntimeException("HLParams.check 8 failed. Norm is:");
			}
		}
	}




	/**
	 * The observations tracker is built from the first sample and reused for all n, so every
	 * cognate hides the same nodes; n = 0 returns an empty set.
	 */
	public CognateSet generateCognateSet(Tree<String> languages, Random rand, int n) {
		CognateSet result = new CognateSet();
		ObservationsTracker obs = null;
		for (int i = 0; i < n; i++) {
			Arbre<DerivationNode> sample = generate(languages, rand);
			if (obs == null)
				obs = ObservationsTracker.modernObservationsTracker(sample);
			CognateId id = new CognateId("randomlyGenerated-" + i); 
			DataPrepUtils.forgetUnobserved(sample, obs);
			result.addCognate(id, sample, obs);
		}
		return result;
	}

	public Arbre<DerivationNode> generate(Tree<String> languages, Random rand) {
		return generate(languages, null, rand);
	}

	/**
	 * Recursive: the top node draws its word from its own root bigrams and has a null derivation,
	 * while each child evolves from its parent's word using the child language's branch table.
	 */
	private Arbre<DerivationNode> generate(Tree<String> languages, String parent, Random rand) {
		Taxon lang = new Taxon(languages.getLabel());
		Derivation d = null;
		String word;
		if (parent == null)
			word = generateRoot(lang, rand);
		else {
			d = branchParams.get(lang).generateEvolution(parent, rand);
			word = d.getCurrentWord();
		}
		DerivationNode derivNode = new DerivationNode(lang, word, d);
		Arbre<DerivationNode> result = new Arbre<DerivationNode>(derivNode);
		for (Tree<String> childrenLang : languages.getChildren())
			result.addLeaves(generate(childrenLang, word, rand));
		return result;
	}

	/**
	 * Bigram chain started from the boundary sentinel; it stops on drawing the boundary id or
	 * after MAXLTOP draws, and the sentinel is removed.
	 */
	public String generateRoot(Taxon lang, Random rand) {
		double[][] topLm = rootParams.get(lang); 

		char B = enc.phoneId2Char(enc.getBoundaryPhoneId());
		StringBuilder result = new StringBuilder();
		result.append(B);
		for (int i = 0; i < MAXLTOP; i++) {
			int p = enc.char2PhoneId(head(result));
			double[] dist = topLm[p];
			int draw = SampleUtils.sampleMultinomial(rand, dist);
			if (draw == enc.getBoundaryPhoneId())
				break;
			else
				result.append(enc.phoneId2Char(draw));
		}
		return result.subSequence(1, result.length()).toString();
	}

	/**
	 * Requires a non-empty builder; every caller seeds its builder before the first call.
	 */
	private static char head(StringBuilder result) {
		return result.charAt(result.length()-1);
	}

	/**
	 * Builds a classifier from explicit feature weights over HLBaseMeasures, then caches its
	 * probabilities per language.
	 */
	public static final <F> HLParams maxentSpecifiedParams(Encodings enc,
			FeatureExtractor<LabeledInstance<HLContext, HLOutcome>, F> extractor, Counter<F> featureWeights,
			Set<Taxon> languages, int threads) {
		MaxentClassifier<HLContext, HLOutcome, F> maxent = 
			MaxentClassifier.createMaxentClassifierFromWeights(new HLBaseMeasures(enc), featureWeights, extractor);
		return createHLParamsFromMaxent(enc, maxent, languages, threads);
	}

	/**
	 * Mixes the two parameters, giving weight p1Pr to param1.
	 */
	public static final HLParams mixture(HLParams param1, HLParams param2, double p1Pr) {
		// The end points 1 and 0 return the given object itself with no new tables. Both branch
		// maps must share one language set, and param1's root map must have it too, or an
		// exception is thrown.
		if (p1Pr < 0.0 || p1Pr > 1.0)
			throw new RuntimeException("Internal error 1 in HLParams.mixture");
		if (p1Pr == 1.0)
			return param1;
		if (p1Pr == 0.0)
			return param2;
		if (!param1.branchParams.keySet().equals(param2.branchParams.keySet()) ||
				!param1.branchParams.keySet().equals(param1.rootParams.keySet()))
			throw new RuntimeException("Internal error 2 in HLParams.mixture");

		Map<Taxon, double[][]> rootParams;
		Map<Taxon, HLBranchParams> branchParams;
		// In collapsed mode only the dummy entries are mixed, and All2OneMap presents that single
		// result under the dummy key.
		if (HLFeatureExtractor.collapseLanguage()) {
			Taxon lang = Taxon.dummy;
			rootParams = new All2OneMap<Taxon, double[][]>(Taxon.dummy,
					mixture(param1.rootParams.get(lang), param2.rootParams.get(lang), p1Pr));
			branchParams = new All2OneMap<Taxon, HLBranchParams>(Taxon.dummy,
					mixture(param1.branchParams.get(lang), param2.branchParams.get(lang), p1Pr));
		} else {
			branchParams = new HashMap<Taxon, HLBranchParams>();
			rootParams = new HashMap<Taxon, double[][]>();
			for (Taxon lang : param1.branchParams.keySet()) {
				rootParams.put(lang, mixture(param1.rootParams.get(lang), param2.rootParams.get(lang), p1Pr));
				branchParams.put(lang, mixture(param1.branchParams.get(lang), param2.branchParams.get(lang), p1Pr));
			}
		}
		return new HLParams(branchParams, rootParams, param1.enc);
	}

	/**
	 * Entry-wise convex combination sized from lm1: with pr 0.25 and entries 0.4 and 0.8 the
	 * result is 0.1 + 0.6 = 0.7.
	 */
	private static double[][] mixture(double[][] lm1, double[][] lm2, double pr) {
		double[][] result = new double[lm1.length][lm1[0].length];
		for (int i = 0; i < lm1.length; i++)
			for (int j = 0; j < lm1[0].length; j++)
				result[i][j] = pr * lm1[i][j] + (1.0 - pr) * lm2[i][j];
		return result;
	}

	/**
	 * Rows are mixed through the sub and ins accessors over indices 0..N, so the death and stop
	 * mass at index N is mixed too. populateSub is never called with top equal to the boundary, so
	 * the boundary-to-boundary 1 returned by sub() never enters the result.
	 */
	private static HLBranchParams mixture(final HLBranchParams branchParams1, final HLBranchParams branchParams2,
			final double p1Pr) {
		return new HLParamsBranchPopulator(branchParams1.getEncodings()) {
			public void populateIns(int top, int prev, float[] result) {
				for (int i = 0; i < result.length; i++)
					result[i] = (float) (p1Pr * branchParams1.ins(top, prev, i) + 
							(1.0 - p1Pr) * branchParams2.ins(top, prev, i));
			}

			public void populateSub(int top, int prev, float[] result) {
				for (int i = 0; i < result.length; i++)
					result[i] = (float) (p1Pr * branchParams1.sub(top, prev, i) + 
							(1.0 - p1Pr) * branchParams2.sub(top, prev, i));
			}
		}.createParams(false);
	}

	public static final HLParams createHLParamsFromWeights(Encodings enc, Set<Taxon> langs,
			HLFeatureExtractor extractor, Counter<Object> weights, boolean check, int threads) {
		// Optionally rejects any weighted feature the extractor cannot produce for these
		// languages; the message lists the configured templates.
		if (check) {
			Set<Object> allFeatures = extractor.allPossibleFeatures(enc, langs);
			for (Object f : weights.keySet())
				if (!allFeatures.contains(f))
					throw new RuntimeException("Feature not found..dont forget to include its template:" + f + 
							"\nList was:" + extractor.featureTemplates + 
							"\n(Also: check you set the correct applicationType!)");
		}
		MaxentClassifier<HLContext, HLOutcome, Object> maxent = 
			MaxentClassifier.createMaxentClassifierFromWeights(new HLBaseMeasures(enc), weights, extractor);
		return createHLParamsFromMaxent(enc, maxent, langs, threads);
	}

	/**
	 * One weight per feature template, shared by all the features of that template.
	 */
	public static final HLParams createHLParamsFromTemplateWeights(Encodings enc, Set<Taxon> langs,
			HLFeatureExtractor extractor, List<Double> weightSpecs, int threads) {
		// One weight per template, copied to every feature the template can yield; the expanded
		// weights then go through the checked builder.
		if (weightSpecs.size() != extractor.featureTemplates.size())
			throw new RuntimeException("Malformed weight specs: should max n feature templates");
		Counter<Object> weights = new Counter<Object>();
		for (int i = 0; i < extractor.featureTemplates.size(); i++) {
			HLFeatureExtractor.HLFeatureTemplate template = extractor.featureTemplates.get(i);
			for (Object feature : extractor.allPossibleFeatures(enc, langs, template))
				weights.setCount(feature, weightSpecs.get(i));
		}
		return createHLParamsFromWeights(enc, langs, extractor, weights, true, threads);
	}

	public static final HLParams randomHLParams(Random rand, Encodings enc, Set<Taxon> langs,
			HLFeatureExtractor extractor, double stdDev) {
		Set<Object> allFeatures = extractor.allPossibleFeatures(enc, langs);
		Counter<Object> weights = new Counter<Object>();
		// Each feature weight is a standard normal draw times stdDev; the tables are then built on
		// a single thread.
		for (Object feature : allFeatures)
			weights.setCount(feature, SampleUtils.sampleGaussian(rand) * stdDev);
		MaxentClassifier<HLContext, HLOutcome, Object> maxent = 
			MaxentClassifier.createMaxentClassifierFromWeights(new HLBaseMeasures(enc), weights, extractor);
		return createHLParamsFromMaxent(enc, maxent, langs, 1);
	}

	public static final HLParams randomHLParams(Random rand, Encodings enc, Set<Taxon> languages, boolean denyIndel) {
		Map<Taxon, double[][]> rootParams;
		Map<Taxon, HLBranchParams> branchParams;
		if (HLFeatureExtractor.collapseLanguage()) {
			Taxon lang = Taxon.dummy;
			// In collapsed mode one random root table and one random branch table are shared by
			// all languages.
			rootParams = new All2OneMap<Taxon, double[][]>(Taxon.dummy, randomRootParams(rand, enc));
			branchParams = new All2OneMap<Taxon, HLBranchParams>(Taxon.dummy, randomHLBranchParams(rand, enc, denyIndel));
		} else {
			branchParams = new HashMap<Taxon, HLBranchParams>();
			rootParams = new HashMap<Taxon, double[][]>();
			for (Taxon lang : languages) {
				rootParams.put(lang, randomRootParams(rand, enc));
				branchParams.put(lang, randomHLBranchParams(rand, enc, denyIndel));
			}
		}
		return new HLParams(branchParams, rootParams, enc);
	}

	/**
	 * Uniform draws normalized per row, so the boundary column also gets mass and generated roots
	 * can end.
	 */
	public static final double[][] randomRootParams(Random rand, Encodings enc) {
		int N = enc.getNumberOfPhonemes();
		double[][] result = new double[N][N];
		for (int i = 0; i < N; i++) {
			for (int j = 0; j < N; j++)
				result[i][j] = rand.nextDouble();
			NumUtils.normalize(result[i]);
		}
		return result;
	}

	/**
	 * With denyIndel, insertions always stop immediately and deletions get no mass.
	 */
	public static final HLBranchParams randomHLBranchParams(final Random rand, Encodings enc, final boolean denyIndel) {
		// populateIns leaves the boundary index at zero as the check requires; with denyIndel all
		// mass goes to the stop outcome. populateSub stops one short of the end so the death slot
		// is filled only when indels are allowed, and createParams(true) normalizes every row
		// afterwards.
		return new HLParamsBranchPopulator(enc) {
			public void populateIns(int top, int prev, float[] result) {
				if (!denyIndel) {
					for (int i = 0; i < result.length; i++)
						if (i != B())
							result[i] = rand.nextFloat();
				} else
					result[specialOutcomeCode(enc)] = 1.0f;
			}

			public void populateSub(int top, int prev, float[] result) {
				for (int i = 0; i < result.length - 1; i++)
					if (i != B())
						result[i] = rand.nextFloat();
				if (!denyIndel)
					result[specialOutcomeCode(enc)] = rand.nextFloat();
			}
		}.createParams(true);
	}

	/**
	 * Template method: a subclass fills one (top, prev) row at a time, callPopulators visits every
	 * row the model allows, and createParams wraps the arrays in a checked HLBranchParams.
	 */
	public abstract static class HLParamsBranchPopulator {
		private final float[][][] sub;
		/**
		 * Of course, you can't insert into
		 * parentLanguages[p]=$. The rest is
		 * just as for sub.
		 */
		private final float[][][] ins;
		public final Encodings enc;

		public int B() { return enc.getBoundaryPhoneId(); }

		/**
		 * Java zero-fills both arrays, so rows that are never visited stay all zero, which is what
		 * the check requires for them.
		 */
		public HLParamsBranchPopulator(Encodings enc) {
			this.enc = enc;
			int N = enc.getNumberOfPhonemes();
			this.sub = new float[N][N][N+1];
			this.ins = new float[N][N][N+1];
		}

		/**
		 * Insertion rows are visited when top is the boundary or prev is not; substitution rows
		 * only when top is not the boundary. With N = 3 and B = 0 that is 7 insertion rows and 6
		 * substitution rows.
		 */
		public void callPopulators() {
			int N = enc.getNumberOfPhonemes();
			for (int top = 0; top < N; top++) 
				for (int prev = 0; prev < N; prev++) {
					if (top == B() || prev != B())
						populateIns(top, prev, ins[top][prev]);
					if (top != enc.getBoundaryPhoneId())
						populateSub(top, prev, sub[top][prev]);
				}
		}

		/**
		 * Class specific populators. For (x,B) arguments in populateIns, the
		 * result array must be left untouched, for safety.
		 * @param top
		 * @param prev
		 * @param result
		 */
		public abstract void populateIns(int top, int prev, float[] result);
		public abstract void populateSub(int top, int prev, float[] result);

		/**
		 * Order matters: rows are filled, optionally normalized, and only then checked by the
		 * HLBranchParams constructor, which throws on any violation.
		 */
		public HLBranchParams createParams(boolean normalize) {
			callPopulators();
			if (normalize)
				normalize();
			return new HLBranchParams(sub, ins, enc);
		}

		final private void normalize() {
			normalize(sub);
			normalize(ins);
		}

		/**
		 * Normalizes each last-dimension row on its own.
		 */
		private void normalize(float[][][] dists) {
			for (float[][] sdist : dists)
				for (float[] dist : sdist)
					NumUtils.normalize(dist);
		}
	}

	public static void addSuffStatsFromLineagedTree(Counter<LabeledInstance<HLContext, HLOutcome>> counter,
			Arbre<LineagedNode> a, Encodings enc) {
		// Root bigrams are counted within the root's window; each non-root node then contributes
		// its derivation's events, with the parent's window on the top side and the node's own
		// window on the bottom.
		addRootSuffStats(counter, a.getContents().getDerivationNode().getWord(),
				a.getContents().getDerivationNode().getLanguage(), enc,
				a.root().getContents().getWindow());
		for (Arbre<LineagedNode> node : a.root().nodes())
			if (!node.isRoot())
				addBranchSuffStats(counter, node.getContents().getDerivationNode().getDerivation(),
						node.getContents().getDerivationNode().getLanguage(), enc,
						node.getParent().getContents().getWindow(),
						node.getContents().getWindow());
	}

	public static void addSuffStats(Counter<LabeledInstance<HLContext, HLOutcome>> counter,
			Arbre<DerivationNode> a, Encodings enc) {
		addSuffStatsFromLineagedTree(counter, DerivationTree.fullLineage(a), enc);
	}

	/**
	 * The word is bracketed by boundaries and pairs (i-1, i) are counted for positions i from 1,
	 * so "ab" becomes "BabB" and yields (B,a), (a,b) and (b,B), each only if the enlarged window
	 * contains i.
	 */
	private static void addRootSuffStats(Counter<LabeledInstance<HLContext, HLOutcome>> counter, String rootWord,
			Taxon lang, Encodings enc, Window originalWindow) {
		String B = "" + enc.phoneId2Char(enc.getBoundaryPhoneId());
		rootWord = B + rootWord + B;
		originalWindow = originalWindow.enlarge(rootWord.length(), 2.0);
		for (int i = 1; i < rootWord.length(); i++)
			if (originalWindow.contains(i))
				counter.incrementCount(createRootSuffStat(lang, enc, enc.char2PhoneId(rootWord.charAt(i-1)),
						enc.char2PhoneId(rootWord.charAt(i))), 1.0);
	}

	/**
	 * Walks a derivation and reports each substitution, deletion, insertion
	 * and end of insertion that touches the top or bottom window.
	 */
	public abstract static class StatExtractor {
		protected final Derivation d;
		/**
		 * Maps each ancestor position to its descendant position; desc and survives read it.
		 */
		protected final Derivation inverse;
		protected final Window topW;
		protected final Window botW;

		/**
		 * Takes windows that are already enlarged; the next constructor spans both whole words,
		 * and the third enlarges the given windows by delta.
		 */
		protected StatExtractor(Derivation d, Window enlargedTopW, Window enlargedBotW) {
			this.d = d;
			this.inverse = d.invert();
			this.topW = enlargedTopW;
			this.botW = enlargedBotW;
		}

		protected StatExtractor(Derivation d) {
			this.d = d;
			this.inverse = d.invert();
			this.topW = new Window(0, d.getAncestorWord().length());
			this.botW = new Window(0, d.getCurrentWord().length());
		}

		protected StatExtractor(Derivation d, Window originalTopW, Window originalBotW, double delta) {
			this(d, originalTopW.enlarge(d.getAncestorWord().length(), delta),
					originalBotW.enlarge(d.getCurrentWord().length(), delta));
		}

		protected abstract void addDel(int tp, int pbp);
		protected abstract void addIns(int tp, int bp);
		protected abstract void addSub(int tp, int bp);
		protected abstract void addEoIns(int tp, int bp);

		/**
		 * Position -1 stands for the word-initial boundary and always survives. A surviving
		 * position gives a substitution event, an insertion for each following bottom position
		 * without an ancestor, and an end-of-insertion at the next position that has one; a
		 * deleted position gives one deletion event. Events at -1 skip the window test. Example:
		 * "ab" to "xyb" with ancestors [0, -1, 1] gives EoIns(-1,0), Sub(0,0), Ins(0,1),
		 * EoIns(0,2), Sub(1,2), EoIns(1,3).
		 */
		public void extract() {
			for (int tp = -1; tp < tl(); tp++) {
				if (survives(tp)) {
					if (tp != -1 && (topW.contains(tp) || botW.contains(desc(tp))))
						addSub(tp, desc(tp));
					int bp;
					for (bp = desc(tp) + 1; !hasAnc(bp); bp++)
						if (topW.contains(tp) || botW.contains(bp) || tp == -1)
							addIns(tp, bp);
					if (tp == -1 || topW.contains(tp) || botW.contains(bp))
						addEoIns(tp, bp);
				} else if (topW.contains(tp) || botW.contains(pbp(tp)))
					addDel(tp, pbp(tp));
			}
		}

		/**
		 * Bottom position just before the next descendant following the last
		 * surviving top position before tp.
		 */
		private int pbp(int tp) {
			int tp2;
			// Position -1 always survives, so the backward scan ends.
			for (tp2 = tp - 1; !survives(tp2); tp2--) {}
			int bp;
			for (bp = desc(tp2) + 1; !hasAnc(bp); bp++) {}
			return bp - 1;
		}

		/**
		 * The virtual positions -1 and bl() count as having ancestors, so the insertion scans in
		 * extract and pbp stop at the word end.
		 */
		protected boolean hasAnc(int bp) {
			if (bp == -1 || bp == bl())
				return true;
			return d.hasAncestor(bp);
		}

		/**
		 * Sends the two virtual top boundaries to the matching bottom boundaries; other positions
		 * go through the inverted derivation.
		 */
		protected int desc(int tp) {
			if (tp == -1)
				return -1;
			if (tp == tl())
				return bl();
			return inverse.ancestor(tp);
		}

		protected boolean survives(int tp) {
			if (tp == -1 || tp == tl())
				return true;
			return inverse.hasAncestor(tp);
		}

		protected int tl() { return d.getAncestorWord().length(); }
		protected int bl() { return d.getCurrentWord().length(); }
	}

	/**
	 * Turns each event from extract into a LabeledInstance and adds one to its count; windows are
	 * enlarged with delta 1.0.
	 */
	public static final class BranchSuffStatExtractor extends StatExtractor {
		public final Encodings enc;
		protected final int boundaryId;
		private final Taxon botLang;
		private Counter<LabeledInstance<HLContext, HLOutcome>> counter;

		public BranchSuffStatExtractor(Counter<LabeledInstance<HLContext, HLOutcome>> counter,
				Derivation d, Taxon botLang, Encodings enc, Window originalTopWin, Window originalBotWin) {
			super(d, originalTopWin, originalBotWin, 1.0);
			this.botLang = botLang;
			this.counter = counter;
			this.enc = enc;
			this.boundaryId = enc.getBoundaryPhoneId();
		}

		protected void addDel(int tp, int pbp) {
			counter.incrementCount(delHLSuffStat(tp, pbp), 1.0);
		}

		/**
		 * A deletion is a SUBDEL instance with the special outcome, whose prev is the bottom
		 * character emitted just before the deleted top character would have appeared.
		 */
		public LabeledInstance<HLContext, HLOutcome> delHLSuffStat(int tp, int pbp) {
			int tc = tc(tp);
			int pbc = bc(pbp);
			return createSubDelSuffStat(botLang, enc, pbc, tc, spec());
		}

		protected void addIns(int tp, int bp) {
			counter.incrementCount(insHLSuffStat(tp, bp), 1.0);
		}

		/**
		 * prev is the bottom character just before bp; for bp = 0 this is position -1, which code
		 * maps to the boundary id.
		 */
		public LabeledInstance<HLContext, HLOutcome> insHLSuffStat(int tp, int bp) {
			int pbp = bp - 1;
			int tc = tc(tp);
			int bc = bc(bp);
			int pbc = bc(pbp);
			return createInsertSuffStat(botLang, enc, pbc, tc, bc);
		}

		protected void addEoIns(int tp, int bp) {
			counter.incrementCount(eoInsHLSuffStat(tp, bp), 1.0);
		}

		/**
		 * bp may equal bl() here; only bp-1 is read, so no character beyond the word is accessed.
		 */
		public LabeledInstance<HLContext, HLOutcome> eoInsHLSuffStat(int tp, int bp) {
			int pbp = bp - 1;
			int tc = tc(tp);
			int pbc = bc(pbp);
			return createInsertSuffStat(botLang, enc, pbc, tc, spec());
		}

		protected void addSub(int tp, int bp) {
			counter.incrementCount(subHLSuffStat(tp, bp), 1.0);
		}

		public LabeledInstance<HLContext, HLOutcome> subHLSuffStat(int tp, int bp) {
			int pbp = bp - 1;
			int tc = tc(tp);
			int bc = bc(bp);
			int pbc = bc(pbp);
			return createSubDelSuffStat(botLang, enc, pbc, tc, bc);
		}

		private int spec() { return specialOutcomeCode(enc); }

		/**
		 * Position -1 on either side stands for the boundary; every other position reads the
		 * phoneme id of that word's character.
		 */
		private int code(int pos, boolean top) {
			if (pos == -1)
				return boundaryId;
			return enc.char2PhoneId((top ? d.getAncestorWord() : d.getCurrentWord()).charAt(pos));
		}

		private int tc(int tp) { return code(tp, true); }
		private int bc(int bp) { return code(bp, false); }
	}

	public static void addBranchSuffStats(Counter<LabeledInstance<HLContext, HLOutcome>> counter,
			Derivation d, Taxon botLang, Encodings enc, Window topWindow, Window botWindow) {
		new BranchSuffStatExtractor(counter, d, botLang, enc, topWindow, botWindow).extract();
	}

	/**
	 * Works on the tree returned by copy() of the root. Each non-root node keeps its word but gets
	 * a new derivation sampled by the affine-gap sampler from its parent's word under its own
	 * language's branch table. The sampler may throw MeasureZeroException.
	 */
	public Arbre<DerivationNode> resampleAlignments(Arbre<DerivationNode> arbre, Random rand)
			throws nuts.math.MeasureZeroException {
		arbre = arbre.root().copy();
		for (Arbre<DerivationNode> node : arbre.nodes()) {
			if (!node.isRoot()) {
				DerivationNode contents = node.getContents();
				HLBranchParams params = branchParams.get(contents.getLanguage());
				Derivation sampledDerivation = AffineGapAlignmentSampler.createAffineGapAlignmentSampler(
						node.getParent().getContents().getWord(),
						node.getContents().getWord(), params).sample(rand);
				DerivationNode newContents = new DerivationNode(contents.getLanguage(),
						contents.getWord(), sampledDerivation);
				node.setContents(newContents);
			}
		}
		return arbre;
	}

	public Arbre<DerivationNode> resampleDerivation(Arbre<DerivationNode> arbre, Random rand)
			throws nuts.math.MeasureZeroException {
		ObservationsTracker obs = ObservationsTracker.modernObservationsTracker(arbre);
		TreeSamplers.PhyloTreeMCMCKernel kernel = TreeSamplers.createDefaultMixture();
		// This object is passed as the likelihood model; the kernel then takes as many steps as
		// HLIntegrator.leavesLength reports for the tree.
		kernel.init(TreeSamplers.devNullSampleProcessor, arbre, obs, this, null, false, N_REJ_SAMPLING, CognateId.dummy);
		Arbre<DerivationNode> result = arbre;
		for (int j = 0; j < HLIntegrator.leavesLength(arbre); j++)
			result = kernel.next(rand, result, null);
		return result;
	}

	/**
	 * Collects every node label of the topology recursively; repeated labels collapse into one
	 * Taxon in the set.
	 */
	public static Set<Taxon> languages(Tree<String> topo) {
		Set<Taxon> result = new HashSet<Taxon>();
		result.add(new Taxon(topo.getLabel()));
		for (Tree<String> child : topo.getChildren())
			result.addAll(languages(child));
		return result;
	}

	/**
	 * outcome is a phoneme id, or N for the special outcome; equality, hashing and ordering use
	 * only that int. The ordering is what aligns maxent log-probability arrays with their labels.
	 */
	public static final class HLOutcome implements Comparable<HLOutcome>, Serializable {
		private static final long serialVersionUID = 1L;
		public final Encodings enc;
		public final int outcome;
		public HLOutcome(Encodings enc, int outcome) {
						this.enc = enc;
			this.outcome = outcome;
		}
		public String toString() {
			return isSpecial() ? "<S>" : ""+ enc.phoneId2Char(outcome);
		}
		public boolean isSpecial() {
			if (outcome == specialOutcomeCode(enc)) return true;
			return false;
		}
		public int hashCode() {
			return outcome;
		}
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			HLOutcome other = (HLOutcome) obj;
			if (outcome != other.outcome)
				return false;
			return true;
		}
		/**
		 * The special outcome has no character, so asking for one throws.
		 */
		public char outcomeChar() {
			if (isSpecial()) throw new RuntimeException();
			return enc.phoneId2Char(outcome);
		}
		@Override
		public int compareTo(HLOutcome other) {
			if (outcome < other.outcome) return -1;
			else if (outcome == other.outcome) return 0;
			else return 1;
		}
	}

	public static enum ChoiceType { ROOT, SUBDEL, INS };

	/**
	 * One past the last phoneme id, the extra slot in every branch row.
	 */
	public static int specialOutcomeCode(Encodings enc) { return enc.getNumberOfPhonemes(); }

	public static LabeledInstance<HLContext, HLOutcome> createInsertSuffStat(Taxon botLang,
			Encodings enc, int prev, int top, int outcome) {
		return createSuffStat(botLang, enc, ChoiceType.INS, prev, top, outcome);
	}

	public static LabeledInstance<HLContext, HLOutcome> createSubDelSuffStat(Taxon botLang,
			Encodings enc, int prev, int top, int outcome) {
		return createSuffStat(botLang, enc, ChoiceType.SUBDEL, prev, top, outcome);
	}

	/**
	 * Convenience method for creating root suff stats
	 */
	public static LabeledInstance<HLContext, HLOutcome> createRootSuffStat(Taxon lang, Encodings enc,
			int prev, int outcome) {
		return createSuffStat(lang, enc, ChoiceType.ROOT, prev, -1, outcome);
	}

	public static LabeledInstance<HLContext, HLOutcome> createSuffStat(Taxon lang, Encodings enc,
			ChoiceType type, int prev, int top, int outcome) {
		// For SUBDEL, top is the boundary exactly when outcome is; for INS, a boundary prev needs
		// a boundary top. Thus SUBDEL(top=B, outcome=a) and INS(prev=B, top=a) both throw.
		if (type == ChoiceType.SUBDEL) {
			if (top == enc.getBoundaryPhoneId() &&
					outcome != enc.getBoundaryPhoneId())
				throw new RuntimeException("Internal error 1 in createSuffStat");
			if (top != enc.getBoundaryPhoneId() && 
					outcome == enc.getBoundaryPhoneId())
				throw new RuntimeException("Internal error 2 in createSuffStat");
		}
		if (type == ChoiceType.INS) {
			if (top != enc.getBoundaryPhoneId() && 
					prev == enc.getBoundaryPhoneId())
				throw new RuntimeException("Internal error 3 in createSuffStat");
		}

		return new LabeledInstance<HLContext, HLOutcome>(new HLOutcome(enc, outcome),
				new HLContext(lang, enc, type, prev, top));
	}

	/**
	 * Unlike toString, this includes root contexts and every outcome of each context.
	 */
	public String fullToString() {
		StringBuilder result = new StringBuilder();
	
		for (Taxon lang : branchParams.keySet()) {
			for (HLContext ctxt : allHLContexts(enc, lang)) {
				for (HLOutcome out : ctxt.allOutcomes())
					result.append("P(" + format(ctxt, out) + "|ctxt) = " + pr(ctxt, out) + '\n');
			}
		}
		
		return result.toString();
	}
	/**
	 * Root contexts are compared only for the root language and branch contexts only for the
	 * others; an outcome is listed when the two probabilities differ by at least threshold, so
	 * with 0.05 the pair 0.30 and 0.36 is listed.
	 */
	public static StringBuilder compare(HLParams param1, HLParams param2, double threshold, Taxon root) {
		StringBuilder result = new StringBuilder();
		
		if (!param1.branchParams.keySet().equals(param2.branchParams.keySet()) ||
				!param1.branchParams.keySet().equals(param1.rootParams.keySet()))
			throw new RuntimeException("Internal error in HLParams.compare()");
		
		for (Taxon lang : param1.branchParams.keySet()) {
			for (HLContext ctxt : allHLContexts(param1.enc, lang)) {
				if ((ctxt.botLang.equals(root) && ctxt.type != ChoiceType.ROOT) ||
						(!ctxt.botLang.equals(root) && ctxt.type == ChoiceType.ROOT))
					continue;
				for (HLOutcome out : ctxt.allOutcomes()) {
					double v1 = param1.pr(ctxt, out);
					double v2 = param2.pr(ctxt, out);
					double delta = Math.abs(v1 - v2);
					if (delta >= threshold)
						result.append(format(ctxt, out) + "\t" + v1 + "\t" + v2 + "\t" + 
								Math.abs(v1 - v2) + "\n");
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Groups every (context, outcome) of every language under the extractor's string for it and
	 * reports the smallest and largest probability sharing each key.
	 */
	public String toString(HLFeatureExtractor extractor) {
		Map<String, Double> minPr = new HashMap<String, Double>();
		Map<String, Double> maxPr = new HashMap<String, Double>();
	
		for (Taxon lang : branchParams.keySet()) {
			for (HLContext ctxt : allHLContexts(enc, lang)) {
				for (HLOutcome out : ctxt.allOutcomes()) {
					String key = extractor.toString(new LabeledInstance<HLContext, HLOutcome>(out, ctxt));
					double currentPr = pr(ctxt, out);
					if (minPr.containsKey(key)) {
						minPr.put(key, Math.min(currentPr, minPr.get(key)));
						maxPr.put(key, Math.max(currentPr, maxPr.get(key)));
					} else {
						minPr.put(key, currentPr);
						maxPr.put(key, currentPr);
					}
				}
			}
		}
		
		StringBuilder result = new StringBuilder();
		for (String key : minPr.keySet())
			result.append(key + " => P in [" + minPr.get(key) + ", " + maxPr.get(key) + "]\n");
		
		return result.toString();
	}

	public static String format(HLContext ctxt, HLOutcome out) {
		return ctxt.toString(out.toString());
	}
	public static String format(LabeledInstance<HLContext, HLOutcome> li) {
		return format(li.getInput(), li.getLabel());
	}
	public static HLContext createRootContext(Taxon root, Encodings enc,
			int prevPhone) {
		return new HLContext(root, enc, prevPhone);
	}

	/**
	 * Under collapseLanguage, botLang is replaced by Taxon.dummy, so contexts from different
	 * languages become equal and hash alike.
	 */
	public static final class HLContext implements Serializable {
		private static final long serialVersionUID = 1L;
		public final Encodings enc;
		public final Taxon botLang;
		public final ChoiceType type;

		/**
		 * top is -1 for ROOT contexts, which the constructor enforces.
		 */
		public final int top, prev;


		/**
		 * ROOT allows all N phoneme ids including the boundary; branch contexts allow ids 0..N
		 * without the boundary, the special id included. With N = 3 and B = 0, ROOT yields 0,1,2
		 * and SUBDEL yields 1,2,3.
		 */
		public List<HLOutcome> allOutcomes() {
			List<HLOutcome> result = new ArrayList<HLOutcome>();
			int N = enc.getNumberOfPhonemes();
			for (int i = 0; i < (type == ChoiceType.ROOT ? N : N+1); i++)
				if (i != enc.getBoundaryPhoneId() || type == ChoiceType.ROOT)
					result.add(new HLOutcome(enc, i));
			return result;
		}

		public HLContext(Taxon botLang, Encodings enc, int prev) {
			this(botLang, enc, ChoiceType.ROOT, prev, -1);
		}

		public HLContext(Taxon botLang, Encodings enc, ChoiceType type, int prev, int top) {
			if (type == null || enc == null || botLang == null)
				throw new RuntimeException("Illegal args in HLContext constr---1");
			if (type == ChoiceType.ROOT) {
				if (top != -1)
					throw new RuntimeException("Illegal args in HLContext constr---2");
			}
			
			this.botLang = HLFeatureExtractor.collapseLanguage() ? Taxon.dummy : botLang;
			this.enc = enc;
			this.type = type;
			this.prev =  prev;
			this.top = top;
		}

		public char prevChar() { return enc.phoneId2Char(prev); }
		public char topChar() { return enc.phoneId2Char(top); }

		public boolean isRoot() {
			if (type == ChoiceType.ROOT) return true;
			return false;
		}

		public String toString() {
			return toString("<?>");
		}

		public String toString(String outcome) {
			char p = prevChar();
			if (type == ChoiceType.ROOT)
				return "[" + outcome + " / " + p + " _ " +
				(HLFeatureExtractor.collapseLanguage() ? "" : "@" + botLang) + ']';
			char t = topChar();
			char sep;
			if (type == ChoiceType.SUBDEL)
				sep = '-';
			else if (type == ChoiceType.INS)
				sep = '=';
			else
				throw new RuntimeException("Internal error in HLContext.toString()");
			return "[" + t + " " + sep + "> " + 
			outcome + " / " + p + " _ " +
			(HLFeatureExtractor.collapseLanguage() ? "" : "@" + botLang) + ']';
		}

		/**
		 * Uses the same four fields as equals; enc is not part of either.
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + botLang.hashCode();
			result = prime * result + type.hashCode();
			result = prime * result + prev;
			result = prime * result + top;		
			return result;
		}

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			HLContext other = (HLContext) obj;
			if (!botLang.equals(other.botLang))
				return false;
			if (type != other.type)
				return false;
			if (prev != other.prev)
				return false;
			if (top != other.top)
				return false;
			return true;
		}
	}

	/**
	 * All insertion, substitution/deletion and root contexts for the given language.
	 * @param enc
	 * @param lang
	 * @return
	 */
	public static List<HLContext> allHLContexts(Encodings enc, final Taxon lang) {
		final List<HLContext> result = new ArrayList<HLContext>();
		HLParamsBranchPopulator populator = 
			new HLParamsBranchPopulator(enc)  {
			public void populateIns(int top, int prev, float[] dist) {
				result.add(new HLContext(lang, enc, ChoiceType.INS, prev, top));
			}

			public void populateSub(int top, int prev, float[] dist) { 	
				result.add(new HLContext(lang, enc, ChoiceType.SUBDEL, prev, top));
			}
		};
		populator.callPopulators();

		int N = enc.getNumberOfPhonemes();
		for (int x = 0; x < N; x++)
			result.add(new HLContext(lang, enc, x));

		return result;
	}



	/**
	 * Loads a saved parameter file from path and prints it in the form selected by mode.
	 */
	public static class HLParamsReader implements Runnable {
		@Option(required = true)
		public String path;
		@Option
		public ReaderMode mode = ReaderMode.DEFAULT;
		
		private final HLFeatureExtractor extractor;
		public HLParamsReader(HLFeatureExtractor extractor) { this.extractor = extractor; }
		
		public void run() {
			HLParams p;
			try { p = HLParams.restoreHLParams(path); }
			catch (Exception e) { throw new RuntimeException(e); }
			// For each ancestor character, reports the descendant character other than itself with
			// the highest non-special substitution probability, maximized over languages and prev
			// contexts.
			if (mode == ReaderMode.FINDNN) { 
				Set<Taxon> langs = p.getBranchParams().keySet();
				CounterMap<Character, Character> costs = new CounterMap<Character, Character>();
				for (Taxon lang : langs) {
					for (HLContext hlc : allHLContexts(p.enc, lang)) {
						if (hlc.type == ChoiceType.SUBDEL) {
							for (HLOutcome out : hlc.allOutcomes()) {
								if (!out.isSpecial() && out.outcome != hlc.top) {
									char topC = p.enc.phoneId2Char(hlc.top);
									char botC = p.enc.phoneId2Char(out.outcome);
									costs.setCount(topC, botC, 
											Math.max(costs.getCount(topC, botC), p.pr(hlc, out)));
								}
							}
						}
					}
				}
				for (char c : costs.keySet())
					IO.so(c + ":" + costs.getCounter(c).argMax() + " (" + costs.getCounter(c).max() + ")");
			} else if (mode == ReaderMode.GROUPBYFEAT)
				LogInfo.logs(p.toString(extractor));
			 else LogInfo.logs(p.fullToString());
		}
	}

	/**
	 * Runs the reader through Execution, registering the feature extractor's options under the
	 * name "fe".
	 */
	public static void main(String[] args) {
		HLFeatureExtractor fe = new HLFeatureExtractor();
		Execution.run(args, new HLParamsReader(fe), "fe", fe);
	}

	public static void saveHLParamsInExec(HLParams params, String prefix) {
		saveHLParamsInExec(params, prefix, null);
	}
	/**
	 * Convenience method
	 * @param params
	 * @param prefix
	 * @param iteration
	 */
	public static void saveHLParamsInExec(HLParams params, String prefix, Integer iteration) {
		// The name is prefix, then the iteration's extension when one is given, then ".HLParams",
		// resolved through the Utils helper; an IOException becomes a RuntimeException.
		String fileName = prefix + (iteration == null ? "" : Extensions.extension2String(iteration)) + ".HLParams";
		try { saveHLParams(params, Utils.safeGetExecFilePath(fileName)); }
		catch (IOException e) { throw new RuntimeException(e); }
	}

	/**
	 * Writes the whole object graph, encodings and all per-language tables included, with Java
	 * serialization.
	 */
	public static void saveHLParams(HLParams params, String file) throws IOException {
		ObjectOutputStream oos = IOUtils.openBinOut(file);
		oos.writeObject(params);
		oos.close();
	}

	/**
	 * Reads one object back and casts it, so a file holding another type fails with
	 * ClassCastException.
	 */
	public static HLParams restoreHLParams(String filePath) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = IOUtils.openBinIn(filePath);
		HLParams result = (HLParams) ois.readObject();
		ois.close();
		return result;
	}
}
