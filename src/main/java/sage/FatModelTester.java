/*
 * Checks whether fitting a fat likelihood model to sufficient statistics drawn from its own
 * samples recovers it. run loads gold weights, builds the gold model and a FatGenerator over it,
 * and fixes a set of long-insertion and long-deletion instances to evaluate. It then generates
 * nTrees trees over the parsed topology, optionally resamples each tree's ancestral words and
 * alignments, and accumulates their sufficient statistics. Every evalInterval trees, eval fits a
 * fresh model on the statistics gathered so far and logs gold against estimated probabilities for
 * each evaluation instance. The static option objects are registered with Execution under short
 * prefixes.
 */
package sage;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.exec.Execution;

import goblin.CognateId;
import goblin.DerivationTree;
import goblin.HLFeatureExtractor;
import goblin.HLIntegrator;
import goblin.HLParams;
import goblin.HLParamsLoader;
import goblin.HLParamsUpdater;
import goblin.ObservationsTracker;
import goblin.TreeSamplers;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import ma.MultiAlignment;

import nuts.lispparser.LispParser;
import nuts.math.MeasureZeroException;
import nuts.math.RejectionSampler;
import nuts.maxent.LabeledInstance;
import nuts.maxent.MaxentClassifier;
import nuts.util.Arbre;
import nuts.util.Counter;
import nuts.util.Tree;

import pepper.Encodings;

public class FatModelTester implements Runnable {

  @Option
  public String goldParams;

  /**
   * Topology in Lisp syntax, parsed by LispParser; its labels become the language names.
   */
  @Option
  public String tree = "(a b c)";

  @Option
  public int nTrees = 100000;

  /**
   * Used both to build the evaluation set and to generate training trees, so the evaluation trees
   * are drawn first and differ from the training trees.
   */
  @Option
  public Random generationRandom = new Random(1);

  @Option
  public Random samplingRandom = new Random(1);

  @Option
  public int nEval = 100;

  @Option
  public int constructionEvalIters = 1000;

  @Option
  public int evalInterval = 1000;

  @Option
  public boolean doSample = true;

  @Option
  public boolean doAlignSample = false;

  private static HLFeatureExtractor baseExtractor = new HLFeatureExtractor();

  private static FatFeatureExtractor extractor =
      new FatFeatureExtractor(baseExtractor);

  private static TreeSamplers.AncestryMCMCKernelOptions so = new TreeSamplers.AncestryMCMCKernelOptions();

  private static HLParamsLoader proposalParamsLoader = new HLParamsLoader();

  private static RejectionSampler<Arbre<DerivationTree.DerivationNode>> rs =
      new RejectionSampler<Arbre<DerivationTree.DerivationNode>>();

  private Encodings enc = Encodings.proteinEncodings(true);

  private MaxentClassifier.MaxentOptions<Object> lbfgso = new MaxentClassifier.MaxentOptions<Object>();

  private FatGenerator generator;

  private Tree<String> topo;

  private HLParams proposal;

  private LikelihoodModel.FatLikelihoodModel goldModel;

  /**
   * Fixed once in run before training starts; every eval reports each of these instances.
   */
  private Set<LabeledInstance<FatContext, HLParams.HLOutcome>> evaluation;

  public static void main(String[] args) {
    Execution.run(args, new FatModelTester(), "bfe", baseExtractor, "fe",
        extractor, "so", so, "pr", proposalParamsLoader, "rs", rs);
  }

  public void run() {
    try {
      // Order matters: the encodings are registered and the extractors wired before the models and
      // the generator are built from them.
      Counter<Object> goldWeights = HLParamsUpdater.restoreCounter(goldParams);
      Encodings.registerEncodings(enc);
      baseExtractor.setIgnoreLanguages(extractor);
      proposalParamsLoader.setFeatureExtractor(baseExtractor);
      proposal = proposalParamsLoader.getParams();
      goldModel = new LikelihoodModel.FatLikelihoodModel(enc, extractor, lbfgso, goldWeights,
          new Counter<Object>());
      generator = new FatGenerator(goldModel);
      topo = new LispParser(tree).parse();
      evaluation = createEvaluation();
      Counter<LabeledInstance<FatContext, HLParams.HLOutcome>> suffStats =
          new Counter<LabeledInstance<FatContext, HLParams.HLOutcome>>();
      for (int i = 0; i < nTrees; ++i) {
        Arbre<DerivationTree.DerivationNode> cTree =
            generator.generate(topo, generationRandom, CognateId.dummy);
        if (doSample) {
          cTree = sample(cTree);
        }
        if (doAlignSample) {
          // Setting doAlignSample ends the run, because this exception is caught below and
          // printed.
          throw new RuntimeException();
        }
        FatContext.addSuffStats(suffStats, cTree,
            FatFeatureExtractor.granularities(), enc, CognateId.dummy);
        // Example: with nTrees 100000 and evalInterval 1000, eval runs after trees 1000, 2000, up
        // to 100000, which is 100 times, each on all statistics so far.
        if ((i + 1) % evalInterval == 0) {
          eval(suffStats);
        }
      }
    } catch (Exception e) {
      // Any failure, including an unreadable gold parameter file, is printed and ends the run.
      e.printStackTrace();
    }
  }

  private void eval(
      Counter<LabeledInstance<FatContext, HLParams.HLOutcome>> suffStats) {
    LogInfo.track("Evaluating", true);
    // A fresh model is built every time, so each evaluation refits from all accumulated statistics
    // rather than continuing an earlier fit.
    LikelihoodModel.FatLikelihoodModel estimated =
        new LikelihoodModel.FatLikelihoodModel(enc, extractor, lbfgso);
    estimated.update(suffStats);
    LogInfo.logs("Stat\tGold\tEstimated\tDelta");
    for (LabeledInstance<FatContext, HLParams.HLOutcome> stat : evaluation) {
      String cString = "";
      cString += stat + "\t";
      // Both are probabilities of the instance's outcome given its context; the last column is
      // their absolute difference.
      double g = Math.exp(goldModel.logLikelihood(stat));
      double e = Math.exp(estimated.logLikelihood(stat));
      cString += g + "\t";
      cString += e + "\t";
      cString += Math.abs(g - e) + "\n";
      LogInfo.logs(cString);
    }
    LogInfo.end_track();
  }

  /**
   * Keeps the leaf words and resamples the ancestral words and the alignments with the kernel
   * configured by so (model: the gold model, proposal: the pr params), one step per leaf, starting
   * from the generated tree; a step is kept only if rs accepts it.
   */
  private Arbre<DerivationTree.DerivationNode> sample(Arbre<DerivationTree.DerivationNode> arbre)
      throws MeasureZeroException {
    TreeSamplers.PhyloTreeMCMCKernel kernel = new TreeSamplers.PhyloTreeMCMCKernel(so);
    kernel.init(TreeSamplers.devNullSampleProcessor, arbre,
        ObservationsTracker.modernObservationsTracker(arbre), goldModel, proposal, false,
        HLParams.N_REJ_SAMPLING, CognateId.dummy);
    Arbre<DerivationTree.DerivationNode> result = arbre;
    for (int j = 0; j < HLIntegrator.leavesLength(arbre); j++) {
      // Each proposal starts from the last kept tree, so a rejected step leaves result unchanged
      // for the next one.
      Arbre<DerivationTree.DerivationNode> next = kernel.next(samplingRandom, result, null);
      if (rs.accept(next)) {
        result = next;
      }
    }
    return result;
  }

  /**
   * Keeps only instances for which isLongIns or isLongDel holds, pooled over constructionEvalIters trees, and
   * takes the first nEval in the counter's iteration order.
   */
  private Set<LabeledInstance<FatContext, HLParams.HLOutcome>>
      createEvaluation() {
    Counter<LabeledInstance<FatContext, HLParams.HLOutcome>> all =
        new Counter<LabeledInstance<FatContext, HLParams.HLOutcome>>();
    Set<LabeledInstance<FatContext, HLParams.HLOutcome>> result =
        new HashSet<LabeledInstance<FatContext, HLParams.HLOutcome>>();
    for (int i = 0; i < constructionEvalIters; ++i) {
      Arbre<DerivationTree.DerivationNode> generated =
          generator.generate(topo, generationRandom, CognateId.dummy);
      // Prints the induced multiple alignment of every construction tree.
      System.out.println(MultiAlignment.fullInducedMultiAlignment(generated));
      Counter<LabeledInstance<FatContext, HLParams.HLOutcome>> current =
          new Counter<LabeledInstance<FatContext, HLParams.HLOutcome>>();
      FatContext.addSuffStats(current, generated,
          FatFeatureExtractor.granularities(), enc, CognateId.dummy);
      for (LabeledInstance<FatContext, HLParams.HLOutcome> stat
          : current.keySet()) {
        if (FatContext.isLongIns(stat) || FatContext.isLongDel(stat)) {
          // Counts are summed over trees, though only which instances appear affects the returned
          // set.
          all.incrementCount(stat, current.getCount(stat));
        }
      }
    }
    int n = 0;
    for (LabeledInstance<FatContext, HLParams.HLOutcome> stat : all) {
      if (n++ < nEval) {
        result.add(stat);
      }
    }
    return result;
  }
}
