/*
 * Runs a Gibbs sampler for a hidden Markov model that labels each position of a sequence with a
 * hidden state, and measures how well it flags the H, B and E states. loadData reads training and
 * test pairs, indexes symbols, and counts transitions and emissions. run then alternates between
 * sampling hidden paths for the test sequences under the current parameters and redrawing the
 * parameters from Dirichlet posteriors over training counts plus sampled counts. Each test
 * posterior is scored both directly and from the draws the samples field keeps across iterations.
 */
package ev.ex;

import static fig.basic.LogInfo.logs;
import static fig.basic.LogInfo.logsForce;
import static nuts.util.CollUtils.list;
import static nuts.util.CollUtils.map;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.Pair;
import fig.basic.StrUtils;
import fig.prob.Dirichlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import nuts.io.CmlSequenceReader;
import nuts.io.IO;
import nuts.math.DynamicBinHistogram;
import nuts.math.GMFct;
import nuts.math.GMFctUtils;
import nuts.math.Graphs;
import nuts.math.TabularGMFct;
import nuts.math.TreeSumProd;
import nuts.util.CollUtils;
import nuts.util.CounterMap;
import nuts.util.Indexer;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

public class HmmQuestion implements Runnable {

  public static void main(String[] args) {
    IO.run(args, new HmmQuestion());
  }

  private static final String BEG = "<BEGINNING>";
  private static final String END = "<END>";

  @Option
  public int nTest = 10;

  @Option
  public int nTrain = 10;

  @Option
  public Random rand = new Random(1);

  /**
   * Pseudo-count added to every cell before each Dirichlet draw, so transitions and emissions
   * never counted still get positive weight.
   */
  @Option
  public double alpha0 = 0.5;

  /**
   * A position is predicted as a target only when its summed target mass is strictly above this
   * value.
   */
  @Option
  public double threshold = 0.5;

  @Option
  public int nGibbsIters = 100;
  
  // Data
  private boolean isTarget(String str) {
    return targets.contains(str);
  }
  private List<String> targets =
      Arrays.asList(new String[] { "H", "B", "E" });
  private Indexer<String> hiddenIdx;
  private Indexer<String> obsIdx;
  private CounterMap<String, String> backboneSuffStats;
  private CounterMap<String, String> observationSuffStats;
  private CounterMap<String, String> backboneMLE;
  private CounterMap<String, String> observationMLE;
  private int stspsize;
  /**
   * Holds one list per test sequence with the state assignments drawn in every inference pass
   * after the first; its size tells doInference whether it is on its first pass.
   */
  private List<List<Map<Integer, Integer>>> samples;

  private List<Pair<List<String>, List<String>>> train = list();
  private List<Pair<List<String>, List<String>>> test = list();

  /**
   * Each counter is checked after it is incremented, so at most nTrain and nTest pairs are kept;
   * with nTrain 10, the eleventh read breaks the loop.
   */
  private void loadData() {
    samples = list();
    int nData = 0;
    for (Pair<List<String>, List<String>> datum : CmlSequenceReader
        .i("/Users/user1/w/evolvere/data/secondaryStructure/train")) {
      nData++;
      if (nData > nTrain)
        break;
      train.add(datum);
    }
    nData = 0;
    SummaryStatistics propBeta = new SummaryStatistics();
    for (Pair<List<String>, List<String>> datum : CmlSequenceReader
        .i("/Users/user1/w/evolvere/data/secondaryStructure/test")) {
      nData++;
      if (nData > nTest)
        break;
      test.add(datum);
      for (String cur : datum.getSecond())
        propBeta.addValue(isTarget(cur) ? 1 : 0);
    }
    logsForce("Target structures proportion:" + propBeta.getMean());
    // END gets index 0 and BEG index 1, so real labels start at 2 and both markers are part of the
    // stspsize state space.
    hiddenIdx = new Indexer<String>();
    hiddenIdx.addToIndex(END); // skip 0.
    hiddenIdx.addToIndex(BEG);
    obsIdx = new Indexer<String>();
    backboneSuffStats = new CounterMap<String, String>();
    observationSuffStats = new CounterMap<String, String>();
    for (Pair<List<String>, List<String>> datum : train) {
      for (String str : datum.getFirst())
        obsIdx.addToIndex(str);
      for (String str : datum.getSecond())
        hiddenIdx.addToIndex(str);
      addBackBoneStats(datum.getSecond(), backboneSuffStats);
      addObsStats(datum, observationSuffStats);
    }
    // Test symbols and labels only enter the indexers, giving them indices without adding to any
    // counts.
    for (Pair<List<String>, List<String>> datum : test) {
      for (String str : datum.getFirst())
        obsIdx.addToIndex(str);
      for (String str : datum.getSecond())
        hiddenIdx.addToIndex(str);
    }
    stspsize = hiddenIdx.size();

    // The normalized copies serve as the starting parameters and as the model for the sample-based
    // posterior, while the raw counts stay untouched for every later update.
    backboneMLE = new CounterMap<String, String>();
    observationMLE = new CounterMap<String, String>();
    backboneMLE.incrementAll(backboneSuffStats);
    observationMLE.incrementAll(observationSuffStats);
    backboneMLE.normalize();
    observationMLE.normalize();
  }

  /**
   * Builds a chain with one node per observation, each node ranging over all stspsize state
   * indices. Edge potentials come from transition values, node potentials from emission values for
   * the observed symbol, and the first and last nodes are further scaled by the BEG and END
   * transitions. A one-symbol sequence has no edges, and its single node takes both scalings.
   */
  private GMFct<Integer> getGraphicalModel(List<String> observations,
      CounterMap<String, String> backboneStats,
      CounterMap<String, String> observationStats) {
    int size = observations.size();
    Map<Integer, Integer> sizes = map();
    for (int j = 0; j < size; j++)
      sizes.put(j, stspsize);
    TabularGMFct<Integer> pots =
        GMFctUtils.zeroes(Graphs.chainGraph(size), sizes);
    for (int t = 1; t < size; t++) {
      for (int prev = 0; prev < stspsize; prev++)
        for (int next = 0; next < stspsize; next++)
          pots.set(t - 1, t, prev, next,
              backboneStats.getCount(hiddenIdx.i2o(prev), hiddenIdx.i2o(next)));
    }
    for (int t = 0; t < size; t++)
      for (int s = 0; s < stspsize; s++)
        pots.set(t, s,
            observationStats.getCount(hiddenIdx.i2o(s), observations.get(t)));
    for (int s = 0; s < stspsize; s++)
      pots.scale(0, s, backboneStats.getCount(BEG, hiddenIdx.i2o(s)));
    for (int s = 0; s < stspsize; s++)
      pots.scale(size - 1, s, backboneStats.getCount(hiddenIdx.i2o(s), END));
    return pots;
  }

  /**
   * Thresholds the target mass at each position into 1 or 0; evaluate uses it only for the logged
   * prediction string.
   */
  private List<Integer> predictionMAP(GMFct<Integer> post) {
    List<Double> predictionPost = prediction(post);
    List<Integer> predicteds = CollUtils.list();
    for (Double d : predictionPost) {
      double curPost = d;
      boolean predIsEB = curPost > threshold;
      predicteds.add(predIsEB ? 1 : 0);
    }
    return predicteds;
  }

  /**
   * Sums the H, B and E marginals at each position; for example, 0.3, 0.1 and 0.2 give 0.6, which
   * beats the default threshold of 0.5.
   */
  private List<Double> prediction(GMFct<Integer> post) {
    int size = post.graph().vertexSet().size();
    List<Double> predicteds = CollUtils.list();
    for (int t = 0; t < size; t++) {
      double curPost = 0;
      for (String target : targets)
        curPost += post.get(t, hiddenIdx.o2i(target));
      predicteds.add(curPost);
    }
    return predicteds;
  }

  private List<Integer> truth(List<String> states) {
    int size = states.size();
    List<Integer> truths = list();
    for (int t = 0; t < size; t++) {
      String truth = states.get(t);
      boolean trueIsEB = isTarget(truth);
      truths.add(trueIsEB ? 1 : 0);
    }
    return truths;
  }

  private int nMatches(List<Integer> l1, List<Integer> l2) {
    int result = 0;
    for (int i = 0; i < l1.size(); i++)
      result += l1.get(i).equals(l2.get(i)) ? 1 : 0;
    return result;
  }

  private int nPositives(List<Integer> l) {
    int result = 0;
    for (int i : l)
      if (i == 1)
        result++;
    return result;
  }

  /**
   * Handles up to nTest test sequences in order. Only the first call grows samples, so
   * isFirstRound is true just then and its draws are not stored. Each sequence's sampled path is
   * turned back into labels and counted into fresh transition and emission stats, which are
   * returned for the parameter update.
   */
  public Pair<CounterMap<String, String>, CounterMap<String, String>> doInference(
      CounterMap<String, String> bbParams, CounterMap<String, String> obsParams) {
    SummaryStatistics globalAccuracyStats = new SummaryStatistics();
    DynamicBinHistogram hist = new DynamicBinHistogram();
    SummaryStatistics globalAccuracyStats2 = new SummaryStatistics();
    DynamicBinHistogram hist2 = new DynamicBinHistogram();
    CounterMap<String, String> currentBackSS =
        new CounterMap<String, String>();
    CounterMap<String, String> currentObsSS = new CounterMap<String, String>();
    LogInfo.track("Doing inference");
    int k = 0;
    boolean isFirstRound = false;
    for (Pair<List<String>, List<String>> datum : test) {
      if (k >= nTest)
        break;
      if (samples.size() <= k) {
        isFirstRound = true;
        samples.add(new ArrayList<Map<Integer, Integer>>());
      }
      List<Map<Integer, Integer>> currentListOfSamples = samples.get(k);
      logs("Sequence " + k);
      GMFct<Integer> pots =
          getGraphicalModel(datum.getFirst(), bbParams, obsParams);
      GMFct<Integer> post = null;
      // When the potentials make the sequence impossible, the moment computation throws. All-one
      // potentials then give uniform marginals so the pass can continue.
      try {
        post = TreeSumProd.computeMoments(pots);
      } catch (Exception e) {
        LogInfo.warning("Warning: zero probability sequence!  Backing off to uniform prediction!");
        pots = GMFctUtils.ones(pots);
        post = TreeSumProd.computeMoments(pots);
      }
      Map<Integer, Integer> current = GMFctUtils.sample(post, rand);
      if (!isFirstRound)
        currentListOfSamples.add(current);
      addBackBoneStats(convert(current), currentBackSS);
      addObsStats(Pair.makePair(datum.getFirst(), convert(current)),
          currentObsSS);
      List<Integer> truths = truth(datum.getSecond());
      // Scores the posterior under the current parameters; on the first pass these are the MLE,
      // which is what the closing log line reports then.
      evaluate(truths, post, globalAccuracyStats, hist);
      // Builds a posterior from this sequence's stored draws over the MLE chain for the same
      // observations; on the first pass that list is still empty.
      GMFct<Integer> finalPost =
          GMFctUtils.fromSamples(getGraphicalModel(
              datum.getFirst(), backboneMLE, observationMLE),
              currentListOfSamples);
      evaluate(truth(datum.getSecond()),
          finalPost, globalAccuracyStats2, hist2);
      k++;
    }
    LogInfo.end_track();
    if (!isFirstRound)
      logsForce("Mean accuracy for posterior:"
          + globalAccuracyStats2.getMean());
    if (isFirstRound)
      logsForce("Mean accuracy for MLE:" + globalAccuracyStats.getMean());
    return Pair.makePair(currentBackSS, currentObsSS);
  }

  /**
   * Starts from the MLE parameters. Each iteration adds the sampled test counts to the fixed
   * training counts and redraws both parameter tables, so the training counts enter every update
   * unchanged.
   */
  public void run() {
    loadData();
    Random rand = new Random(1);
    CounterMap<String, String> currentBackBoneParam = backboneMLE;
    CounterMap<String, String> currentObservationParam = observationMLE;
    List<Pair<CounterMap<String, String>, CounterMap<String, String>>> result =
        list();
    int gibbsIter = 0;
    while (gibbsIter < nGibbsIters) {
      LogInfo.track("Gibbs iteration " + gibbsIter);
      Pair<CounterMap<String, String>, CounterMap<String, String>> currentSS =
          doInference(currentBackBoneParam, currentObservationParam);
      CounterMap<String, String> currentBackSS =
          new CounterMap<String, String>();
      CounterMap<String, String> currentObsSS =
          new CounterMap<String, String>();
      currentBackSS.incrementAll(backboneSuffStats);
      currentObsSS.incrementAll(observationSuffStats);
      currentBackSS.incrementAll(currentSS.getFirst());
      currentObsSS.incrementAll(currentSS.getSecond());
      currentBackBoneParam = resampleParam(currentBackSS, hiddenIdx, hiddenIdx);
      currentObservationParam = resampleParam(currentObsSS, hiddenIdx, obsIdx);
      LogInfo.end_track();
      gibbsIter++;
    }
  }

  /**
   * A position counts as correct when its thresholded target mass equals its 0/1 truth; each
   * result feeds both the per-sequence and the global accuracy, and each mass is recorded with its
   * truth in the histogram.
   */
  public void evaluate(List<Integer> truths, GMFct<Integer> posterior,
      SummaryStatistics globalAccuracyStats, DynamicBinHistogram hist) {
    LogInfo.track("Evaluating data point", true);
    logs("Pred : " + StrUtils.join(predictionMAP(posterior), "") + "\n"
        + "Truth: " + StrUtils.join(truths, ""));
    SummaryStatistics accuracy = new SummaryStatistics();
    List<Double> posteriors = prediction(posterior);
    for (int i = 0; i < truths.size(); i++) {
      double curPost = posteriors.get(i);
      int predIsEB = curPost > threshold ? 1 : 0;
      boolean correct = predIsEB == truths.get(i);
      accuracy.addValue(correct ? 1 : 0);
      globalAccuracyStats.addValue(correct ? 1 : 0);
      hist.add(curPost, truths.get(i));
    }
    logs("Accuracy: " + accuracy.getMean());
    LogInfo.end_track();
  }

  /**
   * Draws each row s1 from a Dirichlet whose weights are alpha0 plus the count for every s2 in
   * indexer2; counts of 30 and 2 with alpha0 0.5 give weights 30.5 and 2.5, and 0.5 for each
   * unseen column. Each sampled row sums to one, and the rows include the BEG and END markers.
   */
  private CounterMap<String, String> resampleParam(
      CounterMap<String, String> suffStats, Indexer<String> indexer1,
      Indexer<String> indexer2) {
    CounterMap<String, String> result = new CounterMap<String, String>();
    for (String s1 : indexer1.objects()) {
      double alpha[] = new double[indexer2.size()];
      for (int i = 0; i < alpha.length; i++) {
        String s2 = indexer2.i2o(i);
        double currentAlpha = alpha0;
        alpha[i] = currentAlpha + suffStats.getCount(s1, s2);
      }
      double[] sample = Dirichlet.sample(rand, alpha);
      for (int i = 0; i < alpha.length; i++)
        result.setCount(s1, indexer2.i2o(i), sample[i]);
    }
    return result;
  }

  /**
   * Reads keys 0 to size minus one, so the map must be keyed by consecutive positions from zero.
   */
  private List<String> convert(Map<Integer, Integer> current) {
    List<String> result = list();
    for (int i = 0; i < current.size(); i++)
      result.add(hiddenIdx.i2o(current.get(i)));
    return result;
  }

  /**
   * Counts each pair of hidden label and observed symbol at the same position; the label list must
   * be at least as long as the observations.
   */
  private void addObsStats(Pair<List<String>, List<String>> datum,
      CounterMap<String, String> observationStats) {
    for (int i = 0; i < datum.getFirst().size(); i++)
      observationStats.incrementCount(datum.getSecond().get(i), datum
          .getFirst().get(i), 1);
  }

  /**
   * For H, H, E this adds BEG to H, H to H, H to E and E to END; an empty sequence throws at the
   * first lookup.
   */
  private void addBackBoneStats(List<String> seq,
      CounterMap<String, String> backboneStats) {
    backboneStats.incrementCount(BEG, seq.get(0), 1);
    for (int i = 1; i < seq.size(); i++)
      backboneStats.incrementCount(seq.get(i - 1), seq.get(i), 1);
    backboneStats.incrementCount(seq.get(seq.size() - 1), END, 1);
  }
}
