/*
 * Adds one run-length feature per choice to the Holmes-Ladd features, so a maxent model can learn
 * its own rates for continuing or stopping long insertions and deletions. The base extractor sees
 * only the HLContext inside each FatContext. Run lengths are grouped by the static granularities,
 * which FatContext also uses when counting.
 */
package sage;

import fig.basic.Option;

import goblin.HLFeatureExtractor;
import goblin.HLParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nuts.maxent.FeatureExtractor;
import nuts.maxent.LabeledInstance;
import nuts.util.Counter;

/**
 * The features of the base extractor on the Holmes-Ladd part of the context, plus one feature
 * per choice on the class of the current insertion run (insertion choices) or deletion run
 * (substitution/deletion choices), so that long gaps can have their own rates.
 */
public class FatFeatureExtractor implements
    FeatureExtractor<LabeledInstance<FatContext, HLParams.HLOutcome>, Object> {

  @Option(gloss = "Run lengths are reduced to the largest of these at or below them (0 if none): "
      + "1 2 3 gives the classes 0, 1, 2 and 3 or more")
  public static ArrayList<Integer> runLengthClasses = new ArrayList<Integer>(Arrays.asList(1, 2, 3));

  @Option(gloss = "The base features leave out the language")
  public boolean ignoreLanguages = true;

  private final HLFeatureExtractor base;

  public FatFeatureExtractor(HLFeatureExtractor base) {
    this.base = base;
  }

  public static List<Integer> granularities() {
    return runLengthClasses;
  }

  /**
   * Keeps the largest granularity that is not above the length, whatever order the list is in.
   * With 1 2 3, a length of 0 gives 0, 2 gives 2 and 7 gives 3.
   */
  public static int runLengthClass(int length, List<Integer> granularities) {
    int result = 0;
    for (int g : granularities) {
      if (g <= length && g > result) {
        result = g;
      }
    }
    return result;
  }

  public Counter<Object> extractFeatures(LabeledInstance<FatContext, HLParams.HLOutcome> instance) {
    FatContext context = instance.getInput();
    HLParams.HLOutcome out = instance.getLabel();
    Counter<Object> result = base.extractFeatures(
        new LabeledInstance<HLParams.HLContext, HLParams.HLOutcome>(out, context.base));
    if (context.base.type == HLParams.ChoiceType.INS) {
      // Stored run lengths are already classes, and classing them again leaves them unchanged. The
      // name joins the class with the outcome, e.g. INSRUN2:stop ends an insertion after a run of
      // class 2.
      result.incrementCount("INSRUN" + runLengthClass(context.insRunLength, granularities())
          + (out.isSpecial() ? ":stop" : ":go"), 1.0);
    } else if (context.base.type == HLParams.ChoiceType.SUBDEL) {
      result.incrementCount("DELRUN" + runLengthClass(context.delRunLength, granularities())
          + (out.isSpecial() ? ":del" : ":sub"), 1.0);
    }
    return result;
  }

  public double regularizationFactor(Object feature) {
    return base.regularizationFactor(feature);
  }
}
