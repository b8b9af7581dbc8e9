/*
 * Scores derivation trees in two steps. FatContext.addSuffStats turns a tree into counted
 * Holmes-Ladd choices, and each count is then multiplied by its log-probability under a maxent
 * classifier and summed. Support and base measure come from HLBaseMeasures on the base context
 * alone, so the extra parts of the context act only through the weighted features.
 * Log-probabilities are cached per context, and the classifier is replaced only in update, which
 * also empties the cache.
 */
package sage;

import goblin.CognateId;
import goblin.DerivationTree;
import goblin.HLBaseMeasures;
import goblin.HLParams;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

import nuts.maxent.BaseMeasures;
import nuts.maxent.LabeledInstance;
import nuts.maxent.MaxentClassifier;
import nuts.util.Arbre;
import nuts.util.Counter;

import pepper.Encodings;

/**
 * Log-likelihood of derivation trees.
 */
public interface LikelihoodModel {

  /**
   * The part of the log-likelihood that depends on the windows of the lineaged nodes.
   */
  public double partialLogLikelihood(Arbre<DerivationTree.LineagedNode> state, CognateId id);

  public double fullLogLikelihood(Arbre<DerivationTree.DerivationNode> state, CognateId id);

  /**
   * A maximum entropy model of the Holmes-Ladd choices in their FatContexts.
   */
  public static class FatLikelihoodModel implements LikelihoodModel {
    private final Encodings enc;
    private final FatFeatureExtractor extractor;
    private final MaxentClassifier.MaxentOptions<Object> options;
    private final BaseMeasures<FatContext, HLParams.HLOutcome> baseMeasures;
    private MaxentClassifier<FatContext, HLParams.HLOutcome, Object> classifier;
    /**
     * Holds the log-probability vector for each context, which is valid only for the current
     * classifier.
     */
    private final Map<FatContext, double[]> logProbs = new HashMap<FatContext, double[]>();

    /**
     * All weights zero: the base measure.
     */
    public FatLikelihoodModel(Encodings enc, FatFeatureExtractor extractor,
        MaxentClassifier.MaxentOptions<Object> options) {
      this(enc, extractor, options, new Counter<Object>(), new Counter<Object>());
    }

    /**
     * The weights are the sum of the two counters.
     */
    public FatLikelihoodModel(Encodings enc, FatFeatureExtractor extractor,
        MaxentClassifier.MaxentOptions<Object> options, Counter<Object> weights,
        Counter<Object> moreWeights) {
      this.enc = enc;
      this.extractor = extractor;
      this.options = options;
      final HLBaseMeasures hlBaseMeasures = new HLBaseMeasures(enc);
      this.baseMeasures = new BaseMeasures<FatContext, HLParams.HLOutcome>() {
        // Both methods delegate to HLBaseMeasures on the base context, so run lengths and
        // neighbours never change which outcomes are possible.
        public SortedSet<HLParams.HLOutcome> support(FatContext input) {
          return hlBaseMeasures.support(input.base);
        }

        public double logBaseMeasure(FatContext input, HLParams.HLOutcome label) {
          return hlBaseMeasures.logBaseMeasure(input.base, label);
        }
      };
      // The weights are summed into a new counter, so the callers' counters are not changed; a
      // feature present in both gets the two weights added.
      Counter<Object> sum = new Counter<Object>();
      sum.incrementAll(weights);
      sum.incrementAll(moreWeights);
      classifier = MaxentClassifier.createMaxentClassifierFromWeights(baseMeasures, sum, extractor);
    }

    public Encodings getEncodings() {
      return enc;
    }

    public SortedSet<HLParams.HLOutcome> outcomes(FatContext context) {
      return classifier.getLabels(context);
    }

    /**
     * Log-probability of the outcome in its context (negative infinity outside the support).
     */
    public double logLikelihood(LabeledInstance<FatContext, HLParams.HLOutcome> instance) {
      SortedSet<HLParams.HLOutcome> outcomes = outcomes(instance.getInput());
      // This is checked before the cache, so an outcome outside the support never reaches the
      // array index.
      if (!outcomes.contains(instance.getLabel())) {
        return Double.NEGATIVE_INFINITY;
      }
      double[] result = logProbs.get(instance.getInput());
      if (result == null) {
        result = classifier.logProb(instance.getInput());
        logProbs.put(instance.getInput(), result);
      }
      // The vector is read at the label's rank, the number of support outcomes sorted below it;
      // for example, the third smallest outcome reads index 2.
      return result[outcomes.headSet(instance.getLabel()).size()];
    }

    /**
     * Refits the weights to the statistics (penalised maximum likelihood).
     */
    public void update(Counter<LabeledInstance<FatContext, HLParams.HLOutcome>> suffStats) {
      classifier = MaxentClassifier.learnMaxentClassifier(baseMeasures, suffStats, extractor, options);
      // The cached vectors were computed from the old weights, so they are dropped.
      logProbs.clear();
    }

    /**
     * The windows are not used: this is the full log-likelihood of the derivations.
     */
    public double partialLogLikelihood(Arbre<DerivationTree.LineagedNode> state, CognateId id) {
      return fullLogLikelihood(DerivationTree.derivation(state), id);
    }

    public double fullLogLikelihood(Arbre<DerivationTree.DerivationNode> state, CognateId id) {
      Counter<LabeledInstance<FatContext, HLParams.HLOutcome>> stats =
          new Counter<LabeledInstance<FatContext, HLParams.HLOutcome>>();
      // Repeated choices collapse into one counter entry, so each distinct choice is looked up
      // once and weighted by its count.
      FatContext.addSuffStats(stats, state, FatFeatureExtractor.granularities(), enc, id);
      double result = 0.0;
      for (LabeledInstance<FatContext, HLParams.HLOutcome> stat : stats) {
        // A single choice outside the support makes the whole sum negative infinity.
        result += stats.getCount(stat) * logLikelihood(stat);
      }
      return result;
    }
  }
}
