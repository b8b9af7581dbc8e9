/*
 * Declares the command-line options of the edit-model run as annotated public fields, with the
 * enums listing the accepted values for topology, rule type and initialization.
 */
package pepper.editmodel;

import fig.basic.Option;

import java.util.Random;

public class MainOptions {
	@Option(gloss="Number of modern words that should be kept for held-out, default=0") public int heldOutSize = 0;
	@Option(gloss="Interval at which stats will be dumped") public int statDumpInterval = 2;
	/**
	 * Seeded with 1, so runs that keep the default draw the same random sequence.
	 */
	@Option(gloss="Randomness") public Random random = new Random(1);
	/**
	 * Integer.MAX_VALUE leaves the load effectively unlimited.
	 */
	@Option(gloss="Limit the number of words to load.") public int wordsLimit = Integer.MAX_VALUE;
	@Option(gloss="Maximum number of iterations") public int maxIters = 30;
	@Option(gloss="Type of rules to create") public RuleType ruleType = RuleType.IN_DEL_SUB;
	@Option(gloss="Rules below this will be pruned during sampling.") public double lowPrThreshold = 0.0;
	@Option(gloss="The topology of the evolutionary model that should be used.") public Topology topology = Topology.GENERAL_TREE_SAMPLER;
	/**
	 * condReq makes this option required only when ruleType is FILE.
	 */
	@Option(gloss="File where the rules should be loaded from.", condReq="pepper.ruleType=FILE") public String ruleFile = null;
	/**
	 * required=true makes the parser reject a run that omits it; treeTopologySpecification is the
	 * only other mandatory option.
	 */
	@Option(gloss="Words where the corpus is loaded from", required=true) public String languages;
	@Option(gloss="Code for unknown word entries.") public String UNK = "?";
	@Option(gloss="Enable automatic maximum deviations.") public boolean maxDeviationEnabled=false;
	@Option(gloss="Bound on max dev (if enabled) = ,max delta length in the markov blanket + maxAdditionalDeviation.") public int maxAdditionalDeviation = 3;
	@Option(gloss="Spec. of the heldout props, format ([lang]:[prop]/)*. ") public String heldOutProps = "";
	@Option(gloss="Discound on the LM.") public double lmDiscount = 1;
	@Option(gloss="Specifications of the tree topology.", required=true) public String treeTopologySpecification;
	
	
	@Option(gloss="Type of initialization") public InitType initType = InitType.STANDARD;
	/**
	 * Defaults weight self-substitution far above other rules, 90 against 8 for a substitution and
	 * 1 each for deletion and fission.
	 */
	@Option(gloss="Initialization prior for rules x->x") public double initSelfSub = 90;
	@Option(gloss="Initialization prior for rules x->y") public double initSub = 8;
	@Option(gloss="Initialization prior for rules x->") public double initDel = 1;
	@Option(gloss="Initialization prior for rules x->y x or x->y x") public double initFis = 1;
	@Option(gloss="Use the true answer for initialization (for debug)") public boolean cheatInit = false;
	
	@Option(gloss="Number of sample to print in the stats for each word") public int numberOfSamples = 0;
	
	@Option(gloss="Number of E step to do in each sampling/EM iterations (in the inner loop of the word sampling)") public int eIters = 20;
	@Option(gloss="Number of E step to do in each sampling/EM iterations (in the outer loop--much slower)") public int outerEIters = 1;
	/**
	 * With the defaults the run uses EM without the Viterbi-style derivation update, and still
	 * performs a Viterbi evaluation.
	 */
	@Option(gloss="Use EM? (otherwise, Gibbs)") public boolean useEM = true;
	@Option(gloss="Viterbi EM-style update of the derivations") public boolean viterbiEM = false;
	@Option(gloss="Perform viterbi eval?") public boolean viterbiEval = true;
	@Option(gloss="Use lm for every lang with observed word?") public boolean multiLM = false;
	@Option public boolean useOnlyFullEntries = true;
	@Option(gloss="Restrict the support of the EditParam using the pruned representation") public boolean restrictSupport = true;
	@Option public boolean freqEditsDump = true;
	
	public static enum Topology {
		CHAIN_SAMPLER,
		GAMMA_TREE_SAMPLER,
		GENERAL_TREE_SAMPLER
	}
	
	public static enum RuleType {
		IN_DEL_SUB,
		CONS_VOW,
		RESTRICTED,
		FILE
	}
	
	public static enum InitType {
		STANDARD,
		USING_UNOBSERVEDWORDSAMPLER,
		USING_PRIOR
	}
}
