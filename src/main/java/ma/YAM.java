/*
 * Runs alignment experiments over a corpus of sequence families, each keyed by a CognateId: it
 * builds a starting derivation tree per entry, then scores the alignments found by two samplers
 * against the gold alignment by column score and sum-of-pairs. HandelAligner repeatedly calls an
 * external command on temporary tree and alignment files, while GoblinAligner runs a
 * PhyloTreeMCMCKernel and watches its samples through MaxSampleProcessor and
 * CollectSuffStatProcessor. run calls init once and evaluate(true) once, then alternates train and
 * evaluate(false) nEMIters times. Training re-estimates either one affine-gap parameter set
 * (currentSuffStat) or one HLParams (currentHLParams), and every later goblinAlign call reads that
 * field. The maps initializations and handelCache and the set ignored are filled early and read by
 * all later passes.
 */
package ma;

import fig.basic.IOUtils;
import fig.basic.Option;
import fig.exec.Execution;

import goblin.CognateId;
import goblin.DataPrepUtils;
import goblin.DerivationTree;
import goblin.DerivationTree.DerivationNode;
import goblin.HLFeatureExtractor;
import goblin.HLParams;
import goblin.HLParams.HLContext;
import goblin.HLParams.HLOutcome;
import goblin.HLParamsUpdater;
import goblin.ObservationsTracker;
import goblin.Taxon;
import goblin.TreeSamplers;
import goblin.TreeSamplers.ForkedSampleProcessor;
import goblin.TreeSamplers.SampleProcessor;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import ma.AffineGapAlignmentSampler.AlignmentSufficientStatistics;
import ma.AffineGapAlignmentSampler.DiscreteAffineGapParameters;
import ma.AffineGapAlignmentSampler.GapAlignmentLikelihoodModel;
import ma.AffineGapAlignmentSampler.GapAlignmentParams;
import ma.AffineGapAlignmentSampler.TKFParams;

import nuts.io.IO;
import nuts.lang.StringUtils;
import nuts.math.MeanVar;
import nuts.math.MeasureZeroException;
import nuts.math.RejectionSampler;
import nuts.maxent.LabeledInstance;
import nuts.maxent.MaxentClassifier;
import nuts.util.All2OneMap;
import nuts.util.Arbre;
import nuts.util.Counter;
import nuts.util.Tree;

import pepper.Encodings;

/**
 * main hands this object to Execution.run together with the option objects, each under its own
 * prefix (rs, gao, so, ho, go, bo).
 */
public class YAM implements Runnable {
	private BioCorpus corpus;
	/**
	 * NO trains nothing and compiles per-branch TKF parameters; HOB re-estimates one discrete
	 * affine-gap parameter set from sampled statistics; HL fits HLParams with a maxent classifier.
	 */
	public static enum LearnType{ NO, HOB, HL };
	/**
	 * Ids whose initialization threw in init; train, hlTrain and evaluate all skip them.
	 */
	private Set<CognateId> ignored = new HashSet<CognateId>();
	private List<CognateId> train, test;
	private TKFParams baseParams;
	private RejectionSampler<Arbre<DerivationNode>> rejectionSampler = new RejectionSampler<Arbre<DerivationNode>>();
	/**
	 * One starting derivation tree per non-ignored id, built once in init and reused as the start
	 * of every later pass.
	 */
	private Map<CognateId, Arbre<DerivationNode>> initializations = new HashMap<CognateId, Arbre<DerivationNode>>();

	/**
	 * Multiplied in maxTime by the total word length of the initialization; with 20 and 50
	 * characters the budget is 1000, compared against currentTimeMillis differences.
	 */
	@Option(gloss="times total number of characters in the init")
	public int maxTimePerCharacter = 20;

	@Option public LearnType learnType = LearnType.HL;
	@Option public boolean useCheatInit = false;
	@Option public boolean initUsingHandel = true;
	@Option public boolean initUsingAln = true;
	@Option public String alnPath = ".";
	@Option public boolean generateCorpus = false;
	@Option public boolean sampleUsingHandel = true;
	@Option public boolean sampleUsingGoblin = true;
	@Option public boolean etrange = false;
	/**
	 * Used by hobGoblinTransform to cut each branch into steps, and by hobCompileParams as the
	 * length at which TKF parameters are compiled.
	 */
	@Option public double branchDiscretizationLength = .2;

	@Option public int nEMIters = 10;
	/**
	 * Fraction of ids put in the test set; the rest are used for training.
	 */
	@Option public double heldoutProp = .5;
	@Option public boolean useGoldToStartAnneal = true;

	@Option public int goldAlignRetries = 10;

	/**
	 * Fixed seed, so the shuffle in splitCorpus gives the same train/test split on every run.
	 */
	@Option public Random permutationRandom = new Random(1);
	@Option public Random initRandom = new Random(1);

	public TreeSamplers.AncestryMCMCKernelOptions sOptions = new TreeSamplers.AncestryMCMCKernelOptions();
	public GoblinAlignerOptions gaOptions = new GoblinAlignerOptions();
	public HandelAligner.HandelAlignerOptions hOptions = new HandelAligner.HandelAlignerOptions();
	public GeneratedCorpus.GeneratedCorpusOptions gOptions = new GeneratedCorpus.GeneratedCorpusOptions();
	public BalibaseCorpus.BalibaseCorpusOptions bOptions = new BalibaseCorpus.BalibaseCorpusOptions();

	public static final double BRANCH_LENGTH_USED_FOR_INIT = 1.0;

	/**
	 * The first evaluation gives scores before any training and is the only one that runs Handel;
	 * any exception is printed and ends the run without being rethrown.
	 */
	public void run() {
		System.out.println();
		try {
			init();
			evaluate(true);
			if(learnType != LearnType.NO){
				for(int i = 0; i<nEMIters; i++){
					train();
					evaluate(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Two option pairs are rejected: cheat init with aln init, and Handel init without Handel
	 * sampling, because goblinAlign only finds a cached Handel aligner when evaluate(true) ran
	 * one.
	 */
	private void init() {
		if(useCheatInit && initUsingAln)
			throw new RuntimeException();
		if(initUsingHandel && !sampleUsingHandel)
			throw new RuntimeException();
		if(generateCorpus)
			corpus = new GeneratedCorpus(gOptions);
		else
			corpus = new BalibaseCorpus(bOptions);
		// The split comes first; the loop below still initializes every intersected id, train and
		// test alike.
		splitCorpus();
		baseParams = corpus.getType().defaultTKFParams();
		for(CognateId id : corpus.intersectedIds()){
			ArbreInitializer initializer = null;
			try{
				// entries that cannot be initialized throw here and are ignored below
				new ArbreInitializer(baseParams.compile(BRANCH_LENGTH_USED_FOR_INIT), initRandom)
						.init(DataPrepUtils.tree2arbre2(corpus.getTopology(id), corpus.getMultiAlignment(id).getSequences()));

				// The starting tree comes from the gold alignment, from an .aln file, or from TKF
				// parameters compiled at branch length 1.0.
				if(useCheatInit){
					initializer = new ArbreInitializer(corpus.getMultiAlignment(id), initRandom);
				} else if(initUsingAln){
					initializer = tryReadAlnAndCreateInitializer(id);
				}else{
					initializer = new ArbreInitializer(baseParams.compile(BRANCH_LENGTH_USED_FOR_INIT), initRandom);
				}
				// An id is stored only if both initializations above succeed.
				initializations.put(id, initializer.init(DataPrepUtils.tree2arbre2(corpus.getTopology(id), (corpus.getMultiAlignment(id).getSequences()))));
			}catch(RuntimeException re)
			{
				// Any RuntimeException, from either initialization or from reading the .aln file,
				// lands here and marks the id as ignored.
				System.err.println("Problem with: " + id + ", " + "entry ignored. Details: "+ re);
				ignored.add(id);
			}
		}
	}

	/**
	 * Looks for alnPath/<id>.aln. A missing file gives a warning and a TKF-based initializer
	 * instead, while a read failure becomes a RuntimeException that init turns into an ignored id.
	 */
	private ArbreInitializer tryReadAlnAndCreateInitializer(CognateId id){
		File alnFile = new File(alnPath, id.toString() + ".aln");
		if(alnFile.exists()){
			try {
				return new ArbreInitializer(MultiAlignment.parseALNToMultiAlignment(alnFile.getPath(), ""), initRandom);
			} catch (IOException e) {
				throw new RuntimeException();
			}
		}
		else{
			System.err.println("Warning: could not use aln for " + id);
			return new ArbreInitializer(baseParams.compile(BRANCH_LENGTH_USED_FOR_INIT), initRandom);
		}
	}

	private void splitCorpus() {
		if(learnType != LearnType.NO){
			List<CognateId> all = new ArrayList<CognateId>(corpus.intersectedIds());
			// The cast floors the product: 11 ids with heldoutProp .5 give testSize 5, so 5 test
			// ids and 6 training ids.
			int testSize = (int) (heldoutProp * all.size());
			Collections.shuffle(all, permutationRandom);
			test = new ArrayList<CognateId>(all.subList(0, testSize));
			train = new ArrayList<CognateId>(all.subList(testSize, all.size()));
		}else{
			// With NO, train stays null, but run never calls train in that case.
			test = new ArrayList<CognateId>(corpus.intersectedIds());
		}
	}

	/**
	 * For HOB, each training entry is aligned with annealing toward gold, and the averaged
	 * sufficient statistics of every aligner are summed.
	 */
	private void train() {
		System.out.println("Training");
		if(learnType == LearnType.HL){
			hlTrain();
			return;
		}

		AlignmentSufficientStatistics nextSuffStat = new AlignmentSufficientStatistics();
		for(CognateId id : train){
			if(ignored.contains(id)) continue;
			// This tree only sets the time budget; goblinAlign builds its own starting tree in the
			// same way.
			Arbre<DerivationNode> init = useGoldToStartAnneal ?
                        new ArbreInitializer(corpus.getMultiAlignment(id), initRandom)
                    .init(initializations.get(id)) :
                    initializations.get(id);

			long maxTime = maxTime(init, maxTimePerCharacter);
			System.out.println("Entry: " + id + ",\tmaxTime=" + maxTime);
			GoblinAligner goblinAligner = goblinAlign(id, maxTime, /*force anneal*/ true);
			goblinAligner.align();
			nextSuffStat.add(goblinAligner.getSuffStat());
		}
		// The statistics are replaced only after the loop, so every entry in this pass was aligned
		// with the previous pass's parameters, since hobCompileParams reads currentSuffStat inside
		// goblinAlign.
		currentSuffStat = nextSuffStat;
	}

	/**
	 * Stays null until the first hlTrain, and hlParams falls back to hobCompileParams while it is
	 * null.
	 */
	private HLParams currentHLParams = null;
	/**
	 * Like train(), but the Holmes-Ladd statistics of each entry's best sample, with all taxa
	 * merged into Taxon.dummy, give one HLParams shared by all taxa.
	 */
	private void hlTrain() {
		Encodings enc = baseParams.compile(BRANCH_LENGTH_USED_FOR_INIT).getEncodings();
		Counter<LabeledInstance<HLContext, HLOutcome>> suffStats = new Counter<LabeledInstance<HLContext, HLOutcome>>();
		for(CognateId id : train){
			if(ignored.contains(id)) continue;
			long maxTime = maxTime(initializations.get(id), maxTimePerCharacter);
			System.out.println("Entry: " + id + ",\tmaxTime=" + maxTime);
			GoblinAligner goblinAligner = goblinAlign(id, maxTime, /*force anneal*/ true);
			goblinAligner.align();
			// Every node of the best sample is relabelled Taxon.dummy before counting, so
			// statistics from all branches pool into one context.
			Arbre<DerivationNode> sample = goblinAligner.msp.getArgmax().copy();
			for(Arbre<DerivationNode> node : sample.nodes())
				node.setContents(new DerivationNode(Taxon.dummy, node.getContents().getWord(), node.getContents().getDerivation()));
			HLParams.addSuffStats(suffStats, sample, enc);
		}
		// Fitting is done for the single taxon Taxon.dummy, and hlParams later hands that one
		// branch parameter to every taxon.
		currentHLParams = HLParamsUpdater.fit(suffStats, enc, Collections.singleton(Taxon.dummy),
				new HLFeatureExtractor(), new MaxentClassifier.MaxentOptions<Object>());
		HLParams.saveHLParamsInExec(currentHLParams, "YAM");
	}

	/**
	 * For each test entry the gold alignment is printed, and the MeanVar accumulators average each
	 * system's argmax scores over the entries; Goblin runs without annealing here.
	 */
	private void evaluate(boolean firstRound) {
		System.out.println("Evaluating");
		MeanVar handelCS = new MeanVar(), goblinCS = new MeanVar(), handelSP = new MeanVar(), goblinSP = new MeanVar();
		for(CognateId id : test){
			if(ignored.contains(id)) continue;
			Arbre<DerivationNode> init = initializations.get(id);
			long maxTime = maxTime(init, maxTimePerCharacter);
			System.out.println("Entry: " + id + ",\tmaxTime=" + maxTime);
			HandelAligner handelAligner = null;
			System.out.println("Gold:\n\t" + corpus.getMultiAlignment(id).toString().replaceAll("\n", "\n\t"));
			// Handel only runs in the first round, and handelAlign caches each aligner so later
			// goblinAlign calls can start from its argmax.
			if(firstRound && sampleUsingHandel){
				handelAligner = handelAlign(id, maxTime);
				handelAligner.align();
				handelCS.addPoint(handelAligner.getArgmaxColumnScore());
				handelSP.addPoint(handelAligner.getArgmaxSumOfPairs());
			}
			
			if(sampleUsingGoblin){
				GoblinAligner goblinAligner = goblinAlign(id, maxTime, false);
				goblinAligner.align();
				goblinCS.addPoint(goblinAligner.getArgmaxColumnScore());
				goblinSP.addPoint(goblinAligner.getArgmaxSumOfPairs());
			}
		}
		System.out.println();
		System.out.println("System\t\tCS\t\tSP");
		if(sampleUsingGoblin) System.out.println("Goblin\t\t" + goblinCS.getMean() +"\t\t" + goblinSP.getMean());
		if(firstRound && sampleUsingHandel) System.out.println("Handel\t\t" + handelCS.getMean() +"\t\t" + handelSP.getMean());
		System.out.println();
	}

	/**
	 * The starting tree is the gold-based tree when annealing with useGoldToStartAnneal, otherwise
	 * the stored one. It is then replaced by the cached Handel argmax if there is one, and
	 * expanded into discretized branches for HOB and HL.
	 */
	private GoblinAligner goblinAlign(CognateId id, long maxTime, boolean annealToGold){
		Map<Taxon, Double> lengths = corpus.getBranchLengths(id);
		Arbre<DerivationNode> init = annealToGold && useGoldToStartAnneal ?
                new ArbreInitializer(corpus.getMultiAlignment(id), initRandom)
                    .init(initializations.get(id)) :
                initializations.get(id);

		if(initUsingHandel){
			HandelAligner handelAligner = handelCache.get(id);
			if(handelAligner != null)
				init = handelInit(handelAligner, init);
		}

		if(learnType != LearnType.NO)
			init = hobGoblinTransform(init, branchDiscretizationLength, lengths);

		GoblinAligner aligner;

		// NO compiles one parameter set per taxon from its branch length, HOB shares one
		// re-estimated set, and HL goes through hlParams.
		if(learnType == LearnType.NO)
			aligner = new GoblinAligner(lengths, sOptions, gaOptions, init, compileParams(lengths));
		else if(learnType == LearnType.HOB)
			aligner = new GoblinAligner(lengths, sOptions, gaOptions, init, hobCompileParams());
		else
			aligner = new GoblinAligner(lengths, sOptions, gaOptions, init, hlParams());
        // setGold throws on a second call, so each new aligner gets the gold exactly once here.
        aligner.setGold(corpus.getMultiAlignment(id));
		if(annealToGold)
			aligner.annealToGold();
        aligner.setMaxTime(maxTime);
		return aligner;
	}

	/**
	 * Before the first training pass, the TKF-derived defaults of hobCompileParams are used.
	 */
	private Map<Taxon, GapAlignmentParams> hlParams() {
		if(currentHLParams == null) return hobCompileParams();
		return new All2OneMap<Taxon,GapAlignmentParams>(currentHLParams.getBranchParams().get(Taxon.dummy));
	}

	private AlignmentSufficientStatistics currentSuffStat = null;
	/**
	 * TKF parameters are compiled at the discretization length and turned into affine-gap
	 * parameters, then re-estimated once train has set currentSuffStat; the same object is
	 * returned for every taxon.
	 */
	private Map<Taxon, GapAlignmentParams> hobCompileParams() {
		DiscreteAffineGapParameters gp = 
			DiscreteAffineGapParameters.createFromTKF(
					baseParams.compile(branchDiscretizationLength));

		if(currentSuffStat != null) gp = gp.reestimate(currentSuffStat);

		System.out.println("Current params: " + gp);
		return new All2OneMap<Taxon,GapAlignmentParams>(
				gp
				);
	}

	/**
	 * One parameter set per taxon, compiled from that taxon's own branch length.
	 */
	private Map<Taxon, GapAlignmentParams> compileParams(
			Map<Taxon, Double> lengths) {
		Map<Taxon, GapAlignmentParams> result = new HashMap<Taxon, GapAlignmentParams>();
		for(Taxon cLang : lengths.keySet()) result.put(cLang, baseParams.compile(lengths.get(cLang)));
		return result;
	}

	private Arbre<DerivationNode> handelInit(HandelAligner handelAligner,
			Arbre<DerivationNode> oldInit) {
		// The Handel argmax alignment is imposed on the old tree's topology and words.
		ArbreInitializer initializer = new ArbreInitializer(handelAligner.getArgmax(), initRandom);
		return initializer.init(oldInit);
	}

	private Map<CognateId, HandelAligner> handelCache = new HashMap<CognateId, HandelAligner>();
	/**
	 * Handel starts from the alignment induced by the stored initialization and stops after the
	 * same time budget as Goblin.
	 */
	private HandelAligner handelAlign(CognateId id, long maxTime){
		HandelAligner aligner = new HandelAligner(corpus.getTopology(id),
								corpus.getBranchLengths(id),
								hOptions,
								MultiAlignment.inducedMultiAlignment(initializations.get(id)));

        aligner.setGold(corpus.getMultiAlignment(id));
        aligner.setMaxTime(maxTime);
        handelCache.put(id, aligner);
		return aligner;
	}

	public static void main(String[] args) throws MeasureZeroException {
		System.out.println("Invo. Args.: " + Arrays.toString(args));
		System.out.println();
		YAM yam = new YAM();
		Execution.run(args, yam,
				"rs", yam.rejectionSampler,
				"gao", yam.gaOptions,
				"so", yam.sOptions,
				"ho", yam.hOptions,
				"go", yam.gOptions,
				"bo", yam.bOptions
				);
	}

	/**
	 * Sums the statistics of every sample it receives, and the average divides by the count N.
	 */
	public static class CollectSuffStatProcessor implements TreeSamplers.SampleProcessor {
		private AffineGapAlignmentSampler.AlignmentSufficientStatistics sum = new AffineGapAlignmentSampler.AlignmentSufficientStatistics();
		private double N = 0.0;

		public void process(Arbre<DerivationNode> currentSample, double score, CognateId id) {
			N++;
			sum.add(currentSample);
		}

		public AlignmentSufficientStatistics getAveragedSuffStat(){
			// The result is a fresh object, so scaling leaves sum unchanged; with 4 samples each
			// count is multiplied by 0.25.
			AlignmentSufficientStatistics result = new AffineGapAlignmentSampler.AlignmentSufficientStatistics();
			result.add(sum);
			result.scale(1/N);
			return result;
		}
	}
    /**
     * Keeps the highest-scoring sample and prints progress lines, timed from the last setGold
     * call.
     */
    public static class MaxSampleProcessor implements SampleProcessor {
        private double max = Double.NEGATIVE_INFINITY;
        private Arbre<DerivationNode> argmax = null;
        private MultiAlignment gold = null;
        /**
         * Milliseconds between periodic stat lines.
         */
        private long interval = 10000;
        private int nSamples = 0;
        private long firstStatDump, lastStatDump;
        {
            lastStatDump = System.currentTimeMillis();
            firstStatDump = System.currentTimeMillis();
        }

        public MultiAlignment getGold() {
            return gold;
        }

        public void setGold(MultiAlignment gold) {
            this.gold = gold;
            firstStatDump = System.currentTimeMillis();
            lastStatDump = System.currentTimeMillis();
        }

        public Arbre<DerivationNode> getArgmax() {
            return argmax;
        }

        public double getMax() {
            return max;
        }

        public void process(Arbre<DerivationNode> currentSample, double score, CognateId id){
            nSamples++;
            // Strict comparison, so on a tie the earlier sample stays the argmax.
            if(score > max){
                argmax = currentSample;
                max = score;
            }
            // && binds tighter than ||, so a line prints when gold is set and more than interval
            // ms have passed, or whenever this score equals the max, which is a new best or a tie.
            // With no gold only the second case applies, and statLine leaves out the scores.
            if(gold != null && System.currentTimeMillis() - lastStatDump > interval || max == score){
                MultiAlignment guess = MultiAlignment.inducedMultiAlignment(currentSample);
                System.out.println(statLine(guess, gold, firstStatDump, score) + "\tnSamples=" + nSamples + (max == score ? "\t*" : "\t") );
                lastStatDump = System.currentTimeMillis();
            }
        }
    }

    /**
     * Integer.MAX_VALUE per character means no limit; otherwise word lengths of all nodes are
     * summed, so words of length 4, 4 and 5 with 20 per character give 260.
     */
    public static long maxTime(Arbre<DerivationNode> initialization, long timeAllowedPerInitialCharacter) {
        if(timeAllowedPerInitialCharacter == Integer.MAX_VALUE)
            return Integer.MAX_VALUE;
        int nChars = 0;
		for(Arbre<DerivationNode> node : initialization.nodes()){
			nChars += node.getContents().getWord().length();
		}
        return nChars * timeAllowedPerInitialCharacter;
    }

	/**
	 * Copies the tree recursively with identity derivations. Each non-root node is then wrapped in
	 * n = floor(length / step) chained nodes named <language>_i with the same word, and the
	 * topmost node gets the node's original derivation. A branch of 0.5 with step 0.2 gives n = 2,
	 * so the chain is X_1 over X_0 over X, and X_1 carries the derivation. With n = 0 the node
	 * itself keeps it.
	 */
	public static Arbre<DerivationNode> hobGoblinTransform(Arbre<DerivationNode> currentSample, double discreteBranchLength, Map<Taxon, Double> lengths){
		DerivationNode contents = currentSample.getContents();

		Arbre<DerivationNode> result = Arbre.arbre(new DerivationNode(contents.getLanguage(), contents.getWord(), id(contents.getWord())));
		for(Arbre<DerivationNode> children : currentSample.getChildren()){
			result.addLeaves(hobGoblinTransform(children, discreteBranchLength, lengths));
		}
		if(!currentSample.isRoot()){
			int n = (int) (lengths.get(contents.getLanguage()) / discreteBranchLength);
			for(int i = 0; i < n; i++){
				Arbre<DerivationNode> temp = Arbre.arbre(new DerivationNode(new Taxon(contents.getLanguage() + "_" + i), contents.getWord(), id(contents.getWord())));
				temp.addLeaves(result);
				result = temp;
			}
			result.setContents(new DerivationNode(result.getContents().getLanguage(), result.getContents().getWord(), contents.getDerivation()));
		}
		return result;
	}

	// identity derivation: every character descends from the same position
	public static DerivationTree.Derivation id(String word) {
		if(word == null)
			return null;
		int[] ancestors = new int[word.length()];
		for(int i = 0; i < ancestors.length; i++)
			ancestors[i] = i;
		return new DerivationTree.Derivation(ancestors, word, word);
	}

	/**
	 * Captures the number between "LgP(alignment|tree)= " and " bits".
	 */
	public static final Pattern HANDEL_LL_REGEX = Pattern.compile(".*LgP[(]alignment[|]tree[)][=] ([.0123456789-]+) bits.*");

	/**
	 * Any failure to select a match, including no match at all, becomes a RuntimeException that
	 * carries the whole output.
	 */
	public static double getHandelLL(String string) {
		String logLLStr;
		try {
			logLLStr = StringUtils.selectRegex(HANDEL_LL_REGEX, string).get(0);
		} catch (Exception e) {
			throw new RuntimeException("Bad handel output:\n" + string);
		}
		return Double.parseDouble(logLLStr);
	}

	/**
	 * Elapsed milliseconds since firstStatDump, then scores against gold when there is one, then
	 * the value passed as max under the label likelihood.
	 */
	public static String statLine(MultiAlignment guess, MultiAlignment gold, long firstStatDump, double max) {
		return "time=" + (System.currentTimeMillis() - firstStatDump) +
				(gold == null ? "" :
						(",\tcolumnScore=" + gold.columnScore(guess) + ",\tsumOfPairs=" + gold.sumOfPairsScore(guess))
					)
				+ ",\tlikelihood=" + max;
	}

	/**
	 * Holds the gold alignment, branch lengths and time budget shared by both samplers. The score
	 * getters need setGold and a completed align, because they score getArgmax against gold.
	 */
	public static abstract class IterativeTreeBasedAligner{
		protected MultiAlignment gold;
		protected final Map<Taxon, Double> branchLengths;
		protected long maxTime = Long.MAX_VALUE;

		public IterativeTreeBasedAligner(Map<Taxon, Double> branchLengths) {
			gold = null;
			this.branchLengths = branchLengths;
		}

		public abstract MultiAlignment getArgmax();
		public abstract void align();
		public double getArgmaxColumnScore(){ return gold.columnScore(getArgmax()); }
		public double getArgmaxSumOfPairs(){ return gold.sumOfPairsScore(getArgmax()); }
		public void setGold(MultiAlignment gold) {
			if(this.gold != null) throw new RuntimeException();
			this.gold = gold;
		}
        public void setMaxTime(long maxTime) {
            this.maxTime = maxTime;
        }
	}

	/**
	 * Calls an external command once per round and feeds each round's sample back as the next
	 * starting alignment, keeping the highest-likelihood sample as argmax.
	 */
	public static class HandelAligner extends IterativeTreeBasedAligner{
		private final MultiAlignment initialization;
		private MultiAlignment current;

		public static class HandelAlignerOptions implements Cloneable{
			@Option public int nSamplingRounds = Integer.MAX_VALUE;
			@Option public int samplesPerRound = 20;

			@Override
			public Object clone() throws CloneNotSupportedException {
				return super.clone();
			}
		}

		/**
		 * Counts consecutive rounds that return the same alignment; more than MAX_N_SAME of them
		 * (11) stops align.
		 */
		private int nSame = 0;
		public static final int MAX_N_SAME = 10;
		private final Tree<String> topology;
		private final HandelAlignerOptions options;

		private MultiAlignment argmax = null;

        @Override
		public MultiAlignment getArgmax() {
			return argmax;
		}

		public HandelAligner(Tree<String> topology, Map<Taxon, Double> branchLengths,
				HandelAlignerOptions options, MultiAlignment initialization) {
			super(branchLengths);
			this.topology = topology;
			try {
				// Cloned so that later changes to the shared hOptions object do not reach this
				// aligner.
				this.options = (HandelAlignerOptions) options.clone();
			} catch (CloneNotSupportedException cnse) {
				throw new RuntimeException(cnse);
			}
			this.initialization = initialization;
			this.current = initialization;
		}

        @Override
		public void align(){
            System.out.println("Handel");
			long start = System.currentTimeMillis();
			double maxLL = Double.NEGATIVE_INFINITY;
			try {
				// Temporary files hold the Newick tree and the current alignment and are deleted
				// when the JVM exits.
				File wei = File.createTempFile("wei" + System.currentTimeMillis(), null);
				wei.deleteOnExit();
				YAM.saveToWei(wei, topology, branchLengths);
				File initPath = File.createTempFile("fasta" + System.currentTimeMillis(), null);
				initPath.deleteOnExit();
				initialization.saveToMSF(initPath);

				for(int i = 0; i<options.nSamplingRounds; i++){
					// The command gets samplesPerRound, the tree file and the alignment file; its
					// output yields both the log-likelihood and the alignment through stock2ALN.
					String result = IO.call(Baselines.tkfalign + " -s " + options.samplesPerRound +" " + wei.getPath() + " " + initPath.getPath());
					double ll = getHandelLL(result);
					MultiAlignment roundSample = MultiAlignment.parseALNStringToMultiAlignment(Baselines.stock2ALN(result), "");
					if(ll > maxLL){
						argmax = roundSample;
						maxLL = ll;
					}
					System.out.println(statLine(argmax, gold, start, maxLL));
					// The next round starts from this round's sample, not from the best one so
					// far.
					roundSample.saveToMSF(initPath);
                    // The time check comes after the round, so at least one round runs and sets
                    // argmax whenever nSamplingRounds is positive.
                    if(System.currentTimeMillis() - start > maxTime)
                        return;
					// Compared with the previous round's sample; in the first round that is the
					// initialization.
					if(current.equals(roundSample)){
						nSame++;
						if(nSame > MAX_N_SAME)
							return;
					}
					else nSame = 0;
					current = roundSample;

				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

    /**
     * Built with either an HLParams or a per-taxon parameter map, and isHL tells them apart by
     * whether the map is null.
     */
    public class GoblinAligner extends IterativeTreeBasedAligner{
		private final TreeSamplers.AncestryMCMCKernelOptions options;
		private final GoblinAlignerOptions alignerOptions;
		private final Arbre<DerivationNode> initialization;
		private final Map<Taxon, GapAlignmentParams> parameters;
		private final HLParams hlParams;

		public GoblinAligner(Map<Taxon, Double> branchLengths,
				goblin.TreeSamplers.AncestryMCMCKernelOptions options, GoblinAlignerOptions alignerOptions,
				Arbre<DerivationNode> initialization, HLParams hlParams) {
			super(branchLengths);
			this.options = options;
			this.alignerOptions = alignerOptions;
			this.initialization = initialization;
			this.parameters = null;
			this.hlParams = hlParams;
		}

        public GoblinAligner(Map<Taxon, Double> branchLengths,
							 TreeSamplers.AncestryMCMCKernelOptions options, GoblinAlignerOptions alignerOptions,
							 Arbre<DerivationNode> initialization, Map<Taxon, GapAlignmentParams> parameters) {
            super(branchLengths);
            this.options = options;
            this.alignerOptions = alignerOptions;
            this.initialization = initialization;
            this.parameters = parameters;
            hlParams = null;
        }

		public boolean isHL(){
			if(parameters == null) return true;
			return false;
		}

		/**
		 * Recreated by getPreviewer on each align, so getArgmax and getSuffStat are only usable
		 * after align.
		 */
		private MaxSampleProcessor msp = null;
		private CollectSuffStatProcessor cssp = null;
		private boolean annealToGold = false;
		
		private TreeSamplers.SampleProcessor getPreviewer(){
			// Forking sends every kernel sample to both the max tracker and the statistics
			// collector.
			ForkedSampleProcessor result = new ForkedSampleProcessor();
			msp = new MaxSampleProcessor();
			msp.setGold(gold);
			result.processors.add(msp);
			cssp = new CollectSuffStatProcessor();
			result.processors.add(cssp);
			return result;
		}
		
		public void annealToGold() {
			this.annealToGold = true;
		}
		
		@Override
		public void align(){
			System.out.println("Goblin");
            long startTime = System.currentTimeMillis();
			TreeSamplers.PhyloTreeMCMCKernel kernel = new TreeSamplers.PhyloTreeMCMCKernel(options);
			// The likelihood model is the HLParams in HL mode, otherwise a
			// GapAlignmentLikelihoodModel over the per-taxon map.
			kernel.init(getPreviewer(), initialization, ObservationsTracker.modernObservationsTracker(initialization),
					isHL() ? hlParams : new GapAlignmentLikelihoodModel(parameters), null, annealToGold,
					HLParams.N_REJ_SAMPLING, CognateId.dummy);
			Arbre<DerivationNode> current = initialization;
			// at least one sample, so that there is an argmax
			for(int i = 0; i < alignerOptions.nSamplingRounds && (i == 0 || System.currentTimeMillis() - startTime <= maxTime); i++)
				current = kernel.next(alignerOptions.samplerRandom, current, null);
		}

        @Override
        public MultiAlignment getArgmax() {
			// The best tree seen is turned into an alignment on each call.
			return MultiAlignment.inducedMultiAlignment(msp.getArgmax());
		}
		
		public AlignmentSufficientStatistics getSuffStat(){
			return cssp.getAveragedSuffStat();
		}
	}

    /**
     * goblinAlign passes the same gaOptions to every aligner without cloning, so samplerRandom
     * carries its state across entries and passes.
     */
    public static class GoblinAlignerOptions implements Cloneable{
        @Option public int nSamplingRounds = Integer.MAX_VALUE;
        @Option public Random samplerRandom = new Random(1);
        @Option public Random permutationRandom = new Random(1);

		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
    }

	/**
	 * The tree in Newick form, with the node names and the branch lengths.
	 */
	public static void saveToWei(File file, Tree<String> topology, Map<Taxon, Double> branchLengths){
		String wei = newick(topology, branchLengths) + ";";
		try {
			PrintWriter out = IOUtils.openOut(file);
			out.append(wei);
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Children come first, then the label, then ":length" when the taxon has one; a root R with
	 * leaves A (0.5) and B (no length) gives "(A:0.5,B)R".
	 */
	private static String newick(Tree<String> node, Map<Taxon, Double> branchLengths){
		List<String> children = new ArrayList<String>();
		for(Tree<String> child : node.getChildren()) children.add(newick(child, branchLengths));
		Double length = branchLengths.get(new Taxon(node.getLabel()));
		return (children.isEmpty() ? "" : "(" + String.join(",", children) + ")") + node.getLabel() + (length == null ? "" : ":" + length);
	}
}
