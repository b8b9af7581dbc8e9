/*
 * Fits a two-class model in which each instance's true class is hidden and its 0/1 label is a
 * noisy view of it, then reports precision and recall on a held-out file. run reads the training
 * file, builds a min-max normalization from it and applies the same map to the test file. em turns
 * the two noise options into a fixed class prior and label-noise rates, then re-estimates
 * per-class, per-feature Gaussians. Reading a header sets nFeatures, which every Instance, Params
 * and SuffStats uses to size its arrays, so data must be read before any of them is built.
 */
package scratch;

import fig.basic.LogInfo;
import fig.basic.NumUtils;
import fig.basic.Option;
import fig.exec.Execution;
import fig.prob.Gaussian;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import nuts.io.IO;
import nuts.tui.Table;

public class SemiSupAsym implements Runnable {
  /**
   * Written by readHeaders; each object sizes its arrays from whatever value this holds when it is
   * built.
   */
  private int nFeatures;

  private final int nHiddenClasses = 2;
  private final int vagueSigmaSqr = 10;
  
  /**
   * NaN until em copies them from the converter; Params.pi and hidden2observedClassPr read these
   * shared fields, so posteriors computed before em sets them are NaN.
   */
  private double hiddenPos2obsPos = Double.NaN;
  private double hiddenNeg2obsPos = Double.NaN;
  private double piPos = Double.NaN;

  @Option(required=true) public String trainingDataFile;
  @Option(required=true) public String testDataFile;
  @Option(gloss="Integer seed for random numbers") public Random rand = new Random(1);
  @Option public int emIterations = 10;

  @Option(gloss="False positive in the data (labeled positive but are actually negative) ~.01-.1") public double falsePositive=0.05;
  @Option(gloss="Approximate fraction of unlabeled examplars that should actually be positive ~.1-.3") public double fractionUnlabeledThatShouldBePos=.2;

  ////////////////////////////////
  // Members
  public class Instance {
    /**
     * Read from the multiconf column; hidden2observedClassPr throws for any value other than 0 or
     * 1.
     */
    protected int observedClassId; // 0, 1
    protected double[] observedFeatures;
    public Instance() {
      observedFeatures = new double[nFeatures];
    }
    
    @Override
    public String toString() {
      return "[class="+observedClassId+",features="+Arrays.toString(observedFeatures)+"]";
    }
  }
  
  /**
   * Loads comma-separated rows whose first line is a header, allowing whitespace around commas,
   * then normalizes them in place.
   */
  private class Dataset {
    public final List<Instance> data;
    private final NormalizationMap normMap;
    public static final String SPLIT_REGEX = "\\s*[,]\\s*";
    
    /**
     * Reuses a given map, so test features are shifted and scaled by the training min and range;
     * values outside the training range land outside [0,1].
     */
    public Dataset(String dataFile, NormalizationMap nm) {
      this.data = new ArrayList<Instance>();
      
      readData(dataFile);

      this.normMap = nm;
      normalize(data, normMap);
    }

    /**
     * Derives the map from its own rows, so the file needs at least one data row.
     */
    public Dataset(String dataFile) {
      this.data = new ArrayList<Instance>();
      
      readData(dataFile);

      this.normMap = new NormalizationMap(data);
      normalize(data, normMap);
    }

    /**
     * Stays -1 if no header column is named multiconf, in which case reading the first data row
     * throws an index error.
     */
    private int observedLabelIndex = -1;
    private List<Integer> featureIndices = new ArrayList<Integer>();
    /**
     * The first line is always taken as the header; later whitespace-only lines are skipped, and
     * features are read in the column order readHeaders recorded.
     */
    private void readData(String dataFile) {
      int lineNumber = 0;
      for (String line : IO.i(dataFile)) {
        if (lineNumber == 0) {
          readHeaders(line);
        }
        else if (!line.matches("^\\s*$")) { // not blank
          String[] fields = line.split(SPLIT_REGEX);
          Instance instance = new Instance();
          for (int f = 0; f < nFeatures; f++) {
            instance.observedFeatures[f] = Double.parseDouble(fields[featureIndices.get(f)]);
          }
          instance.observedClassId = Integer.parseInt(fields[observedLabelIndex]);
          data.add(instance);
        }
        lineNumber++;
      }
    }
    private void readHeaders(String line) {
      String[] fields = line.split(SPLIT_REGEX);
      for (int i = 0; i < fields.length; i++) {
        String field = fields[i];
        // String.matches must match the whole field, so unique_id and ubchi1 are dropped and every
        // other column but multiconf becomes a feature. Header unique_id, a, b, multiconf gives
        // featureIndices [1, 2], label index 3 and nFeatures 2.
        if (field.matches("unique_id")) continue;
        else if (field.matches("multiconf")) { observedLabelIndex = i; }
        else if (field.matches("ubchi1")) continue;
        else { featureIndices.add(i); }
      }
      nFeatures = featureIndices.size();
    }
  }
  
  /**
   * Maps each feature to (x - min) * scale in place; with min 2 and max 6, x = 5 becomes 0.75.
   */
  private static void normalize(List<SemiSupAsym.Instance> instances, NormalizationMap nm) {
    for (SemiSupAsym.Instance instance : instances) {
      for (int feat = 0; feat < nm.nFeatures; feat++) {
        instance.observedFeatures[feat] = (instance.observedFeatures[feat] - nm.min[feat])*nm.scale[feat];
      }
    }
  } // end normalize
  
  /**
   * Per-feature min and reciprocal range of a set of instances, fixed at construction.
   */
  private static class NormalizationMap {
    private final double[] min;
    private final double[] scale;
    private final int nFeatures;
    public NormalizationMap(List<SemiSupAsym.Instance> instances) {
      // The feature count comes from the first instance, so an empty list throws.
      nFeatures = instances.get(0).observedFeatures.length;
      double[] max = new double[nFeatures];
      min = new double[nFeatures];
      for (int feat = 0; feat < nFeatures; feat++) {
        max[feat] = Double.NEGATIVE_INFINITY;
        min[feat] = Double.POSITIVE_INFINITY;
      }
      for (SemiSupAsym.Instance instance : instances) {
        for (int feat = 0; feat < nFeatures; feat++) {
          if (instance.observedFeatures[feat] > max[feat])
            max[feat] = instance.observedFeatures[feat];
          if (instance.observedFeatures[feat] < min[feat])
            min[feat] = instance.observedFeatures[feat];
        }
      }
      scale = new double[nFeatures];
      for (int feat = 0; feat < nFeatures; feat++) {
        // A feature with the same value in every instance gets scale 0, so it is 0 everywhere.
        scale[feat] = max[feat] > min[feat] ? 1./(max[feat] - min[feat]) : 0.;
      }
    }
  } // end normalizationMap
  
  /**
   *     
   *    Hidden state (true class) (hid)   Observed class (obs)    Prob 
   *         0                               0                pi.neg*(1-falsePositive)
   *         0                               1                pi.neg*falsePositive
   *         1                               0                pi.pos*(1-positiveLabelProb)
   *         1                               1                pi.pos*positiveLabelProb
   *    Summing over hid:                                               P(obs)
   */
  private class TransitionParametrizationConverter {
    
    /**
     * Joint probabilities of hidden class h and observed label o; the four sum to 1, since the q1
     * terms add to fractionLabeled and the q2 terms to its complement.
     */
    private double fractionLabeled;
    private double h1o1;
    private double h1o0;
    private double h0o1;
    private double h0o0;
    
    /**
     * Must run before any getter; fractionLabeled is the share of instances labeled 1, which is
     * NaN for an empty list.
     */
    private void compute(List<? extends SemiSupAsym.Instance> instances) { 
      double nLab = 0;
      for (SemiSupAsym.Instance instance : instances) 
        if (instance.observedClassId==1) nLab++;
      fractionLabeled = nLab / instances.size();
      LogInfo.logs("Fraction labeled: "+fractionLabeled);
      computeJoint();
    }
    
    /**
     * q1 is the share of labeled positives that are truly negative, q2 the share of unlabeled ones
     * that are truly positive. With fractionLabeled 0.1, q1 0.05 and q2 0.2: h1o1 0.095, h1o0
     * 0.18, h0o1 0.005, h0o0 0.72.
     */
    private void computeJoint() {
      double q1 = falsePositive;
      double q2 = fractionUnlabeledThatShouldBePos;
      h1o1 = (1-q1)*fractionLabeled;
      h1o0 = (q2)*(1-fractionLabeled);
      h0o1 = q1*fractionLabeled;
      h0o0 = (1-q2)*(1-fractionLabeled);
    }
    /**
     * P(hidden = 1); 0.275 in the example above.
     */
    public double getPiPos() {
      return h1o1 + h1o0;
    }
    /**
     * P(observed 1 | hidden 1): 0.095 / 0.275 ≈ 0.345 in the example.
     */
    public double getHiddenPos2obsPos() {
      return h1o1 / getPiPos();
    }
    /**
     * P(observed 1 | hidden 0): 0.005 / 0.725 ≈ 0.0069 in the example.
     */
    public double getHiddenNeg2obsPos() {
      return h0o1 / (1 - getPiPos());
    }
    
    @Override
    public String toString() {
        return "PiPos: " + getPiPos() + "\nHiddenPos2obsPos: " + getHiddenPos2obsPos()
          + "\nHiddenNeg2obsPos: " + getHiddenNeg2obsPos();
    }
  } // end TransitionParametrization
  
  /**
   * Assumes all features are normally distributed, in all hidden classes, conditionally independent.
   */
  private Params initParams(Random rand, boolean isVague) {  
    // Means start uniform in [0,1), the range normalized training features take; variances are the
    // vague 10 or drawn from [0.5, 0.7).
    Params result = new Params();
    for (int hc = 0; hc < nHiddenClasses; hc++) {
      for (int feat = 0; feat < nFeatures; feat++) {
        result.mu[hc][feat] = rand.nextDouble();
        result.sigmaSqr[hc][feat] = isVague ? vagueSigmaSqr : (0.5 + rand.nextDouble()/5.);
      }
    }
    return result;
  }
  
  /**
   * Gaussian mean and variance for each hidden class and feature, indexed [class][feature].
   */
  private class Params {
    private double[][] mu;
    private double[][] sigmaSqr;
    private Params() {
      mu = new double[nHiddenClasses][nFeatures];
      sigmaSqr = new double[nHiddenClasses][nFeatures];
    }
    @Override
    public String toString() {
      Table result = new Table(new Table.Populator() {
        @Override
        public void populate() {
          for (int hc = 0; hc < nHiddenClasses; hc++) {
            set(hc,0, "Class "+hc);
            for (int feat = 0; feat < nFeatures; feat++) {
              set(hc,1+feat, "N("+mu[hc][feat]+","+sigmaSqr[hc][feat]+")");
            }
          }
        }
      });
      return result.toString();
    }
    
    /**
     * Class prior from the shared piPos; ids other than 0 and 1 throw.
     */
    private double pi(int hiddenId) {
      if (hiddenId == 0) return 1-piPos;
      else if (hiddenId == 1) return piPos;
      else throw new RuntimeException();
    }
    /**
     * Label-noise table P(observed | hidden) built from the two shared rates; each hidden row sums
     * to 1.
     */
    private double hidden2observedClassPr(int hiddenId, int obsId) {
      if (hiddenId == 0) {
        if (obsId == 0) return 1-hiddenNeg2obsPos;
        else if (obsId == 1) return hiddenNeg2obsPos;
        else throw new RuntimeException();
      }
      else if (hiddenId == 1) {
        if (obsId == 0) return 1-hiddenPos2obsPos;
        else if (obsId == 1) return hiddenPos2obsPos;
        else throw new RuntimeException();
      } else {
        throw new RuntimeException();
      }
    }
    
    /**
     * Product of per-feature Gaussian densities for class hc, treating features as independent
     * given the class.
     */
    public double likelihood(int hc, double[] observedFeatures) {
      double product = 1.0;
      for (int feat = 0; feat < nFeatures; feat++) {
        product *= Math.exp(Gaussian.logProb(mu[hc][feat], sigmaSqr[hc][feat], observedFeatures[feat]));
      }
      return product;
    }

  } // end Params
  
  /**
   * Totals over one E pass: each class's posterior weight and the weighted sums of each feature
   * and its square, which m turns into means and variances.
   */
  private class SuffStats {
    private double[] hiddenClassSoftCounts;
    private double[][] featureSoftCounts;
    private double[][] featureSoftSqrCounts;

    private SuffStats() {
      hiddenClassSoftCounts = new double[nHiddenClasses];
      featureSoftCounts = new double[nHiddenClasses][nFeatures];
      featureSoftSqrCounts = new double[nHiddenClasses][nFeatures];
    }
  } // end SuffStats
  
  /**
   * Returns the first index of the largest value, since later ties fail the strict test; -1 for an
   * empty array or one holding only NaN or negative infinity.
   */
  private int argmax(double[] x) {
    double max = Double.NEGATIVE_INFINITY;
    int argmax = -1;
    for (int i = 0; i < x.length; i++) {
      if (max < x[i]) {
        argmax = i;
        max = x[i];
      }
    }
    return argmax;
  } // end argmax
  
  /**
   * Mean is weighted sum over weight; variance is weighted mean square minus squared mean. Points
   * 0.2 and 0.6 of weight 1 give mean 0.4 and variance 0.2 - 0.16 = 0.04. The assert only runs
   * when assertions are enabled.
   */
  private Params m(SuffStats suffStats) {
    Params result = new Params();
    for (int hc = 0; hc < nHiddenClasses; hc++) {
      assert(suffStats.hiddenClassSoftCounts[hc] > 0.0);
      for (int feat = 0; feat < nFeatures; feat++) {
        result.mu[hc][feat] = suffStats.featureSoftCounts[hc][feat]/suffStats.hiddenClassSoftCounts[hc];
        result.sigmaSqr[hc][feat] = suffStats.featureSoftSqrCounts[hc][feat]/suffStats.hiddenClassSoftCounts[hc]
            - result.mu[hc][feat]*result.mu[hc][feat];
        // A constant feature (0 after normalization) has no spread; it keeps the vague variance.
        if (result.sigmaSqr[hc][feat] == 0) result.sigmaSqr[hc][feat] = vagueSigmaSqr;
      }
    }
    return result;
  } // end m
  
  /**
   * Adds one instance's share to suffStats; the posterior uses the observed label, so each class
   * is also weighted by P(label | class).
   */
  private void e(Params params, Instance instance, SuffStats suffStats) {
    // Compute joint
    double[] posteriorHiddenClassPrs = posteriorHiddenClassPrs(params, instance, true);
    
    for (int hc = 0; hc < nHiddenClasses; hc++) {
      suffStats.hiddenClassSoftCounts[hc] += posteriorHiddenClassPrs[hc]; // contributes to expected value & weight
      for (int feat = 0; feat < nFeatures; feat++) {
        // contributes to expected value
        suffStats.featureSoftCounts[hc][feat] += 
            posteriorHiddenClassPrs[hc]*instance.observedFeatures[feat]; 
        // contributes to expected square
        suffStats.featureSoftSqrCounts[hc][feat] +=
            posteriorHiddenClassPrs[hc] * instance.observedFeatures[feat]*instance.observedFeatures[feat];
      }
    }
  } // end e
  
  /**
   * The prior and noise rates are set once from the labels and options before any posterior is
   * computed and stay fixed; only means and variances are re-estimated. Each iteration starts from
   * empty SuffStats, and with emIterations 0 the vague initial params are returned.
   */
  public Params em(List<? extends SemiSupAsym.Instance> instances) {
    TransitionParametrizationConverter converter = new TransitionParametrizationConverter();
    converter.compute(instances);
    LogInfo.logs(converter);
    piPos = converter.getPiPos();
    hiddenNeg2obsPos = converter.getHiddenNeg2obsPos();
    hiddenPos2obsPos = converter.getHiddenPos2obsPos();
    // Initialize and iterate
    Params params = initParams(rand, true);
    LogInfo.track("Computing MLE with EM", true);
    for (int i = 0; i < emIterations; i++) {
      SuffStats suffStats = new SuffStats();
      for (SemiSupAsym.Instance instance : instances) {
        e(params, instance, suffStats);
      }
      params = m(suffStats);
      LogInfo.logs("Params after iteration "+i+"\n"+params.toString());
    }
    LogInfo.end_track();
    return params;
  }
  
  /**
   * Prior times, when useObsClassId is set, P(label | class), times the feature likelihood,
   * normalized to sum to 1. With the example rates, label 1 and equal likelihoods: (0.725×0.0069,
   * 0.275×0.345) ≈ (0.005, 0.095), about (0.05, 0.95) after normalizing.
   */
  private double[] posteriorHiddenClassPrs(Params params, Instance instance, boolean useObsClassId) {
    double[] result = new double[nHiddenClasses];
    for (int hc = 0; hc < nHiddenClasses; hc++) {
      double product = 1.0;
      product *= params.pi(hc);
      if (useObsClassId) product *= params.hidden2observedClassPr(hc, instance.observedClassId);
      product *= params.likelihood(hc, instance.observedFeatures);
      result[hc] = product;
    }
    NumUtils.normalize(result);
    return result;
  }

  @Override
  public void run() {
    // Training is read first because its map normalizes the test data; reading the test header
    // then sets nFeatures again.
    Dataset train = new Dataset(trainingDataFile);
    Dataset test = new Dataset(testDataFile, train.normMap);
    Params mle = em(train.data);
    evaluateHeldout(test.data, mle);
  }

  /**
   * Predicts each test instance from its features alone and treats its label as truth. Precision
   * is matched positives over predicted positives, recall is matched positives over labeled
   * positives; either is NaN when its denominator is 0.
   */
  private void evaluateHeldout(List<Instance> instances, Params mle) {

    double matches = 0.0;
    double labeledPositives = 0.0;
    double predictedPositives = 0.0;
    
    LogInfo.track("Evaluating precision and recall", true);
    for (Instance instance : instances) {
      // Dist over hidden classes
      double[] posteriorHiddenClassPrs = posteriorHiddenClassPrs(mle, instance, false);
      int prediction = argmax(posteriorHiddenClassPrs);
      if (prediction == 1) predictedPositives++;
      if (instance.observedClassId == 1) labeledPositives++;
      // A match needs both prediction and label to be 1.
      if ((prediction == instance.observedClassId) && prediction == 1) matches++;
      LogInfo.logs("Truth: "+instance.observedClassId+", Pred: "+prediction+
          ", Pred dist: "+Arrays.toString(posteriorHiddenClassPrs)+", Features: "+Arrays.toString(instance.observedFeatures));
    }
    LogInfo.end_track();
    LogInfo.logs("Precision: "+(matches/predictedPositives));
    LogInfo.logs("Recall: "+(matches/labeledPositives));
  }


      
  ////////////////////////////////
  // Main
  public static void main(String[] args) {
    Execution.run(args, new SemiSupAsym());
  }

}
