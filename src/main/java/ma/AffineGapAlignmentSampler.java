package ma;

import fig.prob.SampleUtils;

import goblin.CognateId;
import goblin.DerivationTree;
import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;
import goblin.DerivationTree.LineagedNode;
import goblin.DerivationTree.Window;
import goblin.HLParams.HLBranchParams;
import goblin.Taxon;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import nuts.math.MeasureZeroException;
import nuts.maxent.SloppyMath;
import nuts.util.Arbre;
import nuts.util.Counter;
import nuts.util.CounterMap;

import pepper.Encodings;

import sage.LikelihoodModel;

/**
 * Samples the alignment (a Derivation) of a bottom word to a top word under a pair HMM that
 * generates the bottom word from the top word, left to right, with three states: after a
 * substitution (or at the start), after an insertion, after a deletion. At each lattice point
 * (i top characters and j bottom characters used) bottom character j may be inserted; otherwise
 * top character i is substituted by bottom character j or deleted, and once the top word is used
 * up the alignment ends.
 * 
 * With Holmes-Ladd branch parameters the probabilities depend on the last surviving top character
 * and the previous bottom character, and no insertion follows a deletion. With affine-gap
 * parameters they depend on the state (gap opening and extension). Sums are kept in log space.
 * 
 * @see LongGapAlignmentSampler
 */
public class AffineGapAlignmentSampler implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Parameters the sampler accepts: HLParams.HLBranchParams, DiscreteAffineGapParameters and
	 * compiled TKF parameters.
	 */
	public static interface GapAlignmentParams {
		public Encodings getEncodings();
	}

	// states
	static final int M = 0, I = 1, D = 2;
	// events
	static final int INS = 0, SUB = 1, DEL = 2, END = 3, STOP = 4;

	private final String top, bottom;
	private final int[] topIds, botIds;
	private final int n, m, B;
	private final HLBranchParams hl;
	private final DiscreteAffineGapParameters ag;
	// lattice region [rowMin, rowMax] x [colMin, colMax] where the path is free; outside it, only
	// the events that keep the links of the initial derivation are allowed
	private final int rowMin, rowMax, colMin, colMax;
	private final Derivation initial, initialInverse;
	// logBack[state][i][j]: log total probability of the rest of the path from (i,j) in state
	private double[][][] logBack = null;

	private AffineGapAlignmentSampler(String top, String bottom, GapAlignmentParams params,
			Window topW, Window botW, Derivation initial) {
		this.top = top;
		this.bottom = bottom;
		Encodings enc = params.getEncodings();
		topIds = enc.string2PhoneIds(top);
		botIds = enc.string2PhoneIds(bottom);
		n = top.length();
		m = bottom.length();
		B = enc.getBoundaryPhoneId();
		if (params instanceof CompiledTKFParams)
			params = DiscreteAffineGapParameters.createFromTKF((CompiledTKFParams) params);
		if (params instanceof HLBranchParams) {
			hl = (HLBranchParams) params;
			ag = null;
		} else if (params instanceof DiscreteAffineGapParameters) {
			hl = null;
			ag = (DiscreteAffineGapParameters) params;
		} else
			throw new RuntimeException("Unsupported gap alignment parameters: " + params.getClass());
		this.initial = initial;
		if (initial == null) {
			rowMin = colMin = 0;
			rowMax = n;
			colMax = m;
			initialInverse = null;
		} else {
			rowMin = Math.max(0, topW.left);
			rowMax = Math.min(n - 1, topW.right) + 1;
			colMin = Math.max(0, botW.left);
			colMax = Math.min(m - 1, botW.right) + 1;
			initialInverse = initial.invert();
		}
	}

	public static AffineGapAlignmentSampler createAffineGapAlignmentSampler(String top, String bottom,
			GapAlignmentParams params) {
		return new AffineGapAlignmentSampler(top, bottom, params, null, null, null);
	}

	/**
	 * Log-probability of the derivation (summed over the paths that give it).
	 */
	public static double logProbability(Derivation d, GapAlignmentParams params) {
		Window none = new Window(0, -1);
		return new AffineGapAlignmentSampler(d.getAncestorWord(), d.getCurrentWord(), params, none, none, d).getSumLogPr();
	}

	/**
	 * Resamples the part of initial that lies in the windows (inclusive positions, clipped to the
	 * words); outside them the path keeps the links of initial.
	 */
	public static AffineGapAlignmentSampler createHLAlignmentSampler(Window top, Window bot,
			Derivation initial, HLBranchParams params) {
		return new AffineGapAlignmentSampler(initial.getAncestorWord(), initial.getCurrentWord(),
				params, top, bot, initial);
	}

	private boolean inRegion(int i, int j) {
		return i >= rowMin && i <= rowMax && j >= colMin && j <= colMax;
	}

	private boolean allowed(int i, int j, int event, int i2, int j2) {
		if (inRegion(i, j) && inRegion(i2, j2))
			return true;
		switch (event) {
		case INS: return !initial.hasAncestor(j);
		case SUB: return initial.hasAncestor(j) && initial.ancestor(j) == i;
		case DEL: return !initialInverse.hasAncestor(i);
		default: return true;
		}
	}

	/**
	 * Probability of an event from state e at lattice point (i, j); STOP is the probability of not
	 * inserting, and SUB/DEL are conditional on STOP.
	 */
	private double pr(int event, int e, int i, int j) {
		if (hl != null) {
			int t = i == 0 ? B : topIds[i - 1];
			int prev = j == 0 ? B : botIds[j - 1];
			switch (event) {
			case INS: return e == D ? 0.0 : hl.ins(t, prev, botIds[j]);
			case STOP: return e == D ? 1.0 : hl.stopIns(t, prev);
			case SUB: return hl.sub(topIds[i], prev, botIds[j]);
			default: return hl.death(topIds[i], prev);
			}
		}
		switch (event) {
		case INS: return ag.insertion[e] * ag.insertionEmission[botIds[j]];
		case STOP: return 1.0 - ag.insertion[e];
		case SUB: return (1.0 - ag.deletion[e]) * ag.substitution[topIds[i]][botIds[j]];
		default: return ag.deletion[e];
		}
	}

	/**
	 * Log weights of the events INS, SUB, DEL, END from (e, i, j), each times the rest of the path.
	 */
	private double[] logWeights(int e, int i, int j) {
		double[] result = new double[4];
		java.util.Arrays.fill(result, Double.NEGATIVE_INFINITY);
		if (j < m && allowed(i, j, INS, i, j + 1))
			result[INS] = Math.log(pr(INS, e, i, j)) + logBack[I][i][j + 1];
		double stop = Math.log(pr(STOP, e, i, j));
		if (i == n) {
			if (j == m && allowed(i, j, END, i, j))
				result[END] = stop;
		} else {
			if (j < m && allowed(i, j, SUB, i + 1, j + 1))
				result[SUB] = stop + Math.log(pr(SUB, e, i, j)) + logBack[M][i + 1][j + 1];
			if (allowed(i, j, DEL, i + 1, j))
				result[DEL] = stop + Math.log(pr(DEL, e, i, j)) + logBack[D][i + 1][j];
		}
		return result;
	}

	private void insureBackward() {
		if (logBack != null)
			return;
		logBack = new double[3][n + 1][m + 1];
		for (int i = n; i >= 0; i--)
			for (int j = m; j >= 0; j--)
				for (int e = 0; e < 3; e++)
					logBack[e][i][j] = SloppyMath.logAdd(logWeights(e, i, j));
	}

	/**
	 * Log of the total probability of the bottom word given the top word (over the allowed paths).
	 */
	public double getSumLogPr() {
		insureBackward();
		return logBack[M][0][0];
	}

	public Derivation sample(Random rand) throws MeasureZeroException {
		if (getSumLogPr() == Double.NEGATIVE_INFINITY)
			throw new MeasureZeroException("Affine gap alignment sampler ran on measure zero: " + top + ", " + bottom);
		int[] ancestors = new int[m];
		int e = M, i = 0, j = 0;
		while (true) {
			double[] prs = logWeights(e, i, j);
			for (int k = 0; k < prs.length; k++)
				prs[k] = Math.exp(prs[k] - logBack[e][i][j]);
			int event = SampleUtils.sampleMultinomial(rand, prs);
			if (event == END)
				break;
			if (event == INS) {
				ancestors[j++] = -1;
				e = I;
			} else if (event == SUB) {
				ancestors[j++] = i++;
				e = M;
			} else {
				i++;
				e = D;
			}
		}
		return new Derivation(ancestors, top, bottom);
	}

	/**
	 * The path of a derivation as events {state, i, j, event}: after the start and after each
	 * substitution come the insertions up to the next linked bottom character, then the top
	 * characters are deleted up to the next substituted one.
	 */
	static List<int[]> events(Derivation d) {
		List<int[]> result = new ArrayList<int[]>();
		int n = d.getAncestorWord().length(), m = d.getCurrentWord().length();
		int e = M, i = 0, j = 0;
		while (true) {
			for (; j < m && !d.hasAncestor(j); j++, e = I)
				result.add(new int[] { e, i, j, INS });
			if (i == n) {
				result.add(new int[] { e, i, j, END });
				return result;
			}
			if (j < m && d.ancestor(j) == i) {
				result.add(new int[] { e, i++, j++, SUB });
				e = M;
			} else {
				result.add(new int[] { e, i++, j, DEL });
				e = D;
			}
		}
	}

	/**
	 * Log-likelihood of derivation trees under gap alignment parameters per taxon (the map must
	 * cover the bottom taxon of every branch): the sum over the branches of the log-probability of
	 * the derivations, plus, when the map has parameters for the root, that of the root word as a
	 * run of insertions from an empty word under them.
	 */
	public static class GapAlignmentLikelihoodModel implements LikelihoodModel {
		private final Map<Taxon, ? extends GapAlignmentParams> params;

		public GapAlignmentLikelihoodModel(Map<Taxon, ? extends GapAlignmentParams> params) {
			this.params = params;
		}

		public Map<Taxon, ? extends GapAlignmentParams> getParams() {
			return params;
		}

		/**
		 * The windows are not used: this is the full log-likelihood of the derivations.
		 */
		public double partialLogLikelihood(Arbre<LineagedNode> state, CognateId id) {
			return fullLogLikelihood(DerivationTree.derivation(state), id);
		}

		public double fullLogLikelihood(Arbre<DerivationNode> state, CognateId id) {
			String root = state.getContents().getWord();
			int[] inserted = new int[root.length()];
			java.util.Arrays.fill(inserted, -1);
			GapAlignmentParams rootParams = params.get(state.getContents().getLanguage());
			double result = rootParams == null ? 0.0 : logProbability(new Derivation(inserted, "", root), rootParams);
			for (Arbre<DerivationNode> node : state.nodes())
				if (!node.isRoot())
					result += logProbability(node.getContents().getDerivation(), params.get(node.getContents().getLanguage()));
			return result;
		}
	}

	/**
	 * Affine-gap pair HMM parameters, indexed by the previous state (substitution or start,
	 * insertion, deletion): the probability to insert and, when not inserting, to delete; the
	 * substitution and insertion distributions are indexed by phone ids.
	 */
	public static class DiscreteAffineGapParameters implements GapAlignmentParams, Serializable {
		private static final long serialVersionUID = 1L;
		private final Encodings enc;
		final double[] insertion, deletion;
		final double[][] substitution;
		final double[] insertionEmission;

		public DiscreteAffineGapParameters(Encodings enc, double[] insertion, double[] deletion,
				double[][] substitution, double[] insertionEmission) {
			this.enc = enc;
			this.insertion = insertion;
			this.deletion = deletion;
			this.substitution = substitution;
			this.insertionEmission = insertionEmission;
		}

		public Encodings getEncodings() { return enc; }

		/**
		 * TKF91 seen as a pair HMM conditional on the ancestor: an insertion follows a substitution
		 * or an insertion with probability lambda*beta and a deletion with probability gamma; each
		 * ancestral character dies with probability 1 - alpha.
		 */
		public static DiscreteAffineGapParameters createFromTKF(CompiledTKFParams tkf) {
			int N = tkf.enc.getNumberOfPhonemes(), B = tkf.enc.getBoundaryPhoneId();
			double[][] sub = new double[N][N];
			double[] emission = new double[N];
			for (int a = 0; a < N; a++) {
				if (a == B) continue;
				emission[a] = 1.0 / (N - 1);
				for (int b = 0; b < N; b++)
					if (b != B)
						sub[a][b] = (a == b ? tkf.keep : 0.0) + (1.0 - tkf.keep) / (N - 1);
			}
			double die = 1.0 - tkf.alpha;
			return new DiscreteAffineGapParameters(tkf.enc,
					new double[] { tkf.lambdaBeta, tkf.lambdaBeta, tkf.gamma },
					new double[] { die, die, die }, sub, emission);
		}

		/**
		 * Estimates from the statistics, with the current values as one pseudo-count, so that every
		 * event the current parameters allow keeps a positive probability; a distribution without
		 * counts keeps its current value.
		 */
		public DiscreteAffineGapParameters reestimate(AlignmentSufficientStatistics stats) {
			double[] ins = insertion.clone(), del = deletion.clone();
			for (int e = 0; e < 3; e++) {
				ins[e] = ratio(stats.insertionDecisions[e], ins[e]);
				del[e] = ratio(stats.deletionDecisions[e], del[e]);
			}
			double[][] sub = new double[substitution.length][];
			for (int a = 0; a < sub.length; a++)
				sub[a] = a == enc.getBoundaryPhoneId() ? substitution[a].clone()
						: normalized(stats.substitutions.getCounter(enc.phoneId2Char(a)), substitution[a]);
			return new DiscreteAffineGapParameters(enc, ins, del, sub,
					normalized(stats.insertions, insertionEmission));
		}

		private static double ratio(double[] counts, double current) {
			return (counts[0] + current) / (counts[0] + counts[1] + 1.0);
		}

		private double[] normalized(Counter<Character> counts, double[] current) {
			double[] result = new double[current.length];
			double total = counts.totalCount() + 1.0;
			for (int i = 0; i < result.length; i++)
				result[i] = current[i] / total;
			for (char c : counts)
				result[enc.char2PhoneId(c)] += counts.getCount(c) / total;
			return result;
		}

		public String toString() {
			return "Insertion pr after (sub, ins, del): " + java.util.Arrays.toString(insertion)
					+ "\nDeletion pr after (sub, ins, del): " + java.util.Arrays.toString(deletion);
		}
	}

	/**
	 * Thorne-Kishino-Felsenstein (TKF91) insertion-deletion process with birth rate lambda and death
	 * rate mu (lambda &lt; mu), and a Jukes-Cantor substitution process of the given rate over the
	 * non-boundary phones.
	 */
	public static class TKFParams implements Serializable {
		private static final long serialVersionUID = 1L;
		private final Encodings enc;
		private final double lambda, mu, substitutionRate;

		public TKFParams(Encodings enc, double lambda, double mu, double substitutionRate) {
			this.enc = enc;
			this.lambda = lambda;
			this.mu = mu;
			this.substitutionRate = substitutionRate;
		}

		public CompiledTKFParams compile(double branchLength) {
			double t = branchLength;
			double alpha = Math.exp(-mu * t);
			double x = Math.exp((lambda - mu) * t);
			double beta = lambda == mu ? t / (1.0 + lambda * t) : (1.0 - x) / (mu - lambda * x);
			double gamma = 1.0 - mu * beta / (1.0 - alpha);
			int K = enc.getNumberOfPhonemes() - 1;
			double keep = Math.exp(-substitutionRate * t * K / (K - 1.0));
			return new CompiledTKFParams(enc, alpha, lambda * beta, gamma, keep);
		}
	}

	/**
	 * TKF91 at one branch length: survival probability alpha, insertion probabilities lambda*beta
	 * (after a survivor) and gamma (after a death), and the probability keep that a character is
	 * not resampled by the substitution process.
	 */
	public static class CompiledTKFParams implements GapAlignmentParams, Serializable {
		private static final long serialVersionUID = 1L;
		private final Encodings enc;
		public final double alpha, lambdaBeta, gamma, keep;

		public CompiledTKFParams(Encodings enc, double alpha, double lambdaBeta, double gamma, double keep) {
			this.enc = enc;
			this.alpha = alpha;
			this.lambdaBeta = lambdaBeta;
			this.gamma = gamma;
			this.keep = keep;
		}

		public Encodings getEncodings() { return enc; }
	}

	/**
	 * Counts of the pair HMM events along the derivations of trees: insertion decisions and
	 * deletion decisions per previous state ({yes, no}), substitutions and inserted characters.
	 */
	public static class AlignmentSufficientStatistics implements Serializable {
		private static final long serialVersionUID = 1L;
		private final double[][] insertionDecisions = new double[3][2];
		private final double[][] deletionDecisions = new double[3][2];
		private final CounterMap<Character, Character> substitutions = new CounterMap<Character, Character>();
		private final Counter<Character> insertions = new Counter<Character>();

		public void add(Arbre<DerivationNode> tree) {
			for (Arbre<DerivationNode> node : tree.nodes())
				if (!node.isRoot())
					add(node.getContents().getDerivation());
		}

		private void add(Derivation d) {
			for (int[] event : events(d)) {
				int e = event[0];
				insertionDecisions[e][event[3] == INS ? 0 : 1]++;
				if (event[3] == INS)
					insertions.incrementCount(d.getCurrentWord().charAt(event[2]), 1.0);
				else if (event[3] != END)
					deletionDecisions[e][event[3] == DEL ? 0 : 1]++;
				if (event[3] == SUB)
					substitutions.incrementCount(d.getAncestorWord().charAt(event[1]),
							d.getCurrentWord().charAt(event[2]), 1.0);
			}
		}

		public void add(AlignmentSufficientStatistics other) {
			for (int e = 0; e < 3; e++)
				for (int k = 0; k < 2; k++) {
					insertionDecisions[e][k] += other.insertionDecisions[e][k];
					deletionDecisions[e][k] += other.deletionDecisions[e][k];
				}
			substitutions.incrementAll(other.substitutions);
			insertions.incrementAll(other.insertions);
		}

		public void scale(double factor) {
			for (int e = 0; e < 3; e++)
				for (int k = 0; k < 2; k++) {
					insertionDecisions[e][k] *= factor;
					deletionDecisions[e][k] *= factor;
				}
			for (char a : substitutions.keySet())
				for (char b : substitutions.getCounter(a))
					substitutions.setCount(a, b, factor * substitutions.getCount(a, b));
			for (char c : insertions)
				insertions.setCount(c, factor * insertions.getCount(c));
		}
	}
}
