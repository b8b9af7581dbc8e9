/*
 * Reads a phrase table of source phrases with target-phrase probabilities, then for each input
 * sentence samples a segmentation into table phrases and a translation of each phrase.
 * SegmentationSampler first counts, by memoized recursion over end positions, the segmentations of
 * each prefix, then walks back from the sentence end choosing each last phrase length in
 * proportion to those counts, so every valid segmentation is equally likely. convert turns the
 * sampled end positions into phrase sublists, sampleTranslation draws one target phrase per source
 * phrase, and render writes them out. One seeded Random serves both sampling steps.
 */
package scratch;

import fig.basic.IOUtils;
import fig.basic.NumUtils;
import fig.prob.SampleUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import nuts.io.IO;
import nuts.math.MeasureZeroException;
import nuts.math.Sampling;
import nuts.util.Counter;
import nuts.util.CounterMap;

/**
 * Generate noisy samples of segmentations and translations from a phrase table.
 */
public class CrazyGen {

  private final PhraseTable pt;
  /**
   * Fixed seed 1 makes runs on the same input produce the same segmentations and translations;
   * main also passes it to sampleTranslation.
   */
  private Random rand = new Random(1);

  public CrazyGen(String phraseTableFile) throws IOException {
    pt = new PhraseTable();
    // read must finish before any sampling, since maxFrenchPhraseLength bounds the phrase lengths
    // the sampler tries.
    pt.read(phraseTableFile);    
  }

  /**
   * TODO: precompute the partition function based on phrase length. (That's our main
   * assumption) Need number of phrases of length 0, 1, 2 ... etc. in the vocabulary.
   */
  public List<Integer> sampleSegmentation(List<String> sentence) throws MeasureZeroException {
    // A fresh sampler per sentence, because its memo table is sized and filled for that one
    // sentence; throws MeasureZeroException when no segmentation exists.
    return new SegmentationSampler(sentence).sample();
  }

  public static List<List<String>> convert(List<Integer> segments, List<String> sentence) {
    List<List<String>> result = new ArrayList<List<String>>();
    // Segments should start with zero
    if (segments.get(0) != 0) {
      List<Integer> segmentsCopy = new ArrayList<Integer>();
      segmentsCopy.add(0);
      segmentsCopy.addAll(segments);
      if (segmentsCopy.get(segmentsCopy.size() - 1) != sentence.size()) {
        segmentsCopy.add(sentence.size());
      }
      segments = segmentsCopy;
    }

    for (int i = 0; i < segments.size() - 1; ++i) {
      // Each phrase is a subList view over sentence between consecutive boundaries.
      result.add(sentence.subList(segments.get(i), segments.get(i + 1)));
    }
    return result;
  }

  /**
   * Samples a segmentation of a sentence into phrases of the phrase table, using a dynamic
   * program over the split positions.
   */
  private class SegmentationSampler {

    private final List<String> sentence;
    /**
     * costs[p] memoizes the number of segmentations of the first p words; index 0 is never read,
     * because cost(0) returns 1 directly.
     */
    private final double[] costs;
    /* Indicate the cost at position p has not been computed. */
    public final int UNDEF = -1;

    private SegmentationSampler(List<String> sent) {
      this.sentence = sent;
      costs = new double[sent.size() + 1];
      for (int i = 0; i < costs.length; ++i) {
        costs[i] = UNDEF;
      }
    }

    public List<Integer> sample() throws MeasureZeroException {
      // A zero count means no split of the whole sentence uses only table phrases.
      if (cost(sentence.size()) == 0d)
        throw new MeasureZeroException();
      return sampleSegmentation(sentence.size());
    }

    /**
     * Recursively compute a cost starting from the beginning of the sentence. Each splitting
     * position has the same fixed cost of 1.
     */
    private double cost(int exclLeftPos) {
      // Base case: the empty prefix has exactly one segmentation, which anchors every sum.
      if (exclLeftPos == 0)
        return 1d;
      // Counts are never negative, so UNDEF marks slots not yet computed. Example: for words a b
      // with table keys [a], [b] and [a b], cost(1) = 1 and cost(2) = cost(1) + cost(0) = 2.
      if (costs[exclLeftPos] == UNDEF) {
        double[] recursion = compute(exclLeftPos);
        double sum = 0;
        for (int i = 0; i < recursion.length; ++i) {
          sum += recursion[i];
        }
        costs[exclLeftPos] = sum;
      }
      return costs[exclLeftPos];
    }

    /**
     * Given the end position of this phrase, return the cost for each phrase length.
     * 
     * @return an array indexed by phrase length.
     */
    private double[] compute(int exclLeftPos) {
      // Index 0 stays 0, so length 0 is never sampled; entries also stay 0 for spans that are not
      // table keys.
      double[] result = new double[pt.maxFrenchPhraseLength + 1];
      // Stops at the longest source phrase in the table or at the sentence start, whichever comes
      // first.
      for (int phraseL = 1; phraseL <= pt.maxFrenchPhraseLength && exclLeftPos - phraseL >= 0; ++phraseL) {
        List<String> phrase = this.sentence.subList(exclLeftPos - phraseL, exclLeftPos);
        if (pt.table.keySet().contains(phrase)) {
          // The weight of ending with this phrase is the number of ways to segment everything left
          // of it.
          result[phraseL] = cost(exclLeftPos - phraseL);
        }
      }
      return result;
    }

    /**
     * Top-down sampling of a segmentation ending at the given position, based on the costs
     * computed for each phrase length.
     */
    private List<Integer> sampleSegmentation(int exclLeftPos) {
      if (exclLeftPos == 0)
        return new ArrayList<Integer>();
      // Reuses the costs memoized by sample. Continuing the example, compute(2) = [0, 1, 1]
      // normalizes to [0, .5, .5], so [a b] and [a][b] are each chosen half the time.
      double[] prs = compute(exclLeftPos);
      NumUtils.normalize(prs);
      int selectedPhraseLength = SampleUtils.sampleMultinomial(rand, prs);
      // Recursing first and appending afterwards keeps end positions ascending, e.g. [1, 2]; 0 is
      // never included.
      List<Integer> result = sampleSegmentation(exclLeftPos - selectedPhraseLength);
      result.add(exclLeftPos);

      return result;
    }

  }

  public static void main(String [] args) throws IOException {
    if (args.length != 3) {
      System.err.println("[gold phrasetable used to generate] [spanish text] [english output prefix]");
      return;
    }
    String phraseTable = args[0];
    String inputSpanishText = args[1];
    String outputEngligh = args[2];
    // Outputs append .sentout for the phrases as plain text and .segout for the same with |
    // between phrases, beside the input file and under the given English prefix.
    PrintWriter outputSpanishText = IOUtils.openOut(inputSpanishText + ".sentout");
    PrintWriter outputEnglishText = IOUtils.openOut(outputEngligh + ".sentout");
    PrintWriter outputSpSegments = IOUtils.openOut(inputSpanishText + ".segout");
    PrintWriter outputEnSegments = IOUtils.openOut(outputEngligh + ".segout");

    System.out.println("Loading phrase table");
    CrazyGen cg = new CrazyGen(phraseTable);

    for (String line: IO.i(inputSpanishText)) {
      List<String> words = Arrays.asList(line.split("\\s+"));
      try {
        List<Integer> indices = cg.sampleSegmentation(words);
        List<List<String>> phrases = convert(indices, words);        
        // Throws RuntimeException if a sampled phrase is not a table source phrase, which ends the
        // whole run.
        sanityCheck(cg.pt.table, phrases);
        List<List<String>> translation = sampleTranslation(phrases, cg.pt.table, cg.rand);

        outputSpanishText.append(render(phrases, false) + "\n");
        outputSpSegments.append(render(phrases, true) + "\n");
        outputEnglishText.append(render(translation, false) + "\n");
        outputEnSegments.append(render(translation, true) + "\n");
        System.out.print(".");
      } catch (MeasureZeroException mze) {
        System.err.println("No segmentation found for " + words);
      }
    }
    outputSpanishText.close();
    outputEnglishText.close();
    outputSpSegments.close();
    outputEnSegments.close();
  }

  public static List<List<String>> sampleTranslation(List<List<String>> phrases, CounterMap<List<String>, List<String>> phraseTable, Random rand) {
    List<List<String>> result = new ArrayList<List<String>>();
    for (List<String> phrase: phrases) {
      // The counter holds p(e|f) scores for this source phrase; normalizing makes them sum to 1
      // before one target phrase is drawn.
      Counter<List<String>> dist = phraseTable.getCounter(phrase);
      dist.normalize();
      result.add(sample(dist, rand));
    }
    return result;
  }

  public static <T> T sample(Counter<T> counter, Random rand) {
    // Keys and counts go into parallel lists, so the index Sampling.sample returns picks the
    // matching key.
    List<T> objects = new ArrayList<T>();
    List<Double> prs = new ArrayList<Double>();
    for (T obj: counter.keySet()) {
      objects.add(obj);
      prs.add(counter.getCount(obj));    
    }
    return objects.get(Sampling.sample(rand, prs));
  }

  public static String render(List<List<String>> phrases, boolean showSegments) {
    // With segments shown, [[a, b], [c]] renders as "| a b | c | "; otherwise as "a b c ", each
    // with a trailing space.
    String result = showSegments ? "| " : "";
    for (List<String> phrase: phrases) {
      for (String word: phrase) {
        result += word + " ";
      }
      if (showSegments) result += "| ";
    }
    return result;
  }

  /**
   * Every segment must be a source phrase of the table, otherwise a RuntimeException without a
   * message is thrown.
   */
  public static void sanityCheck(CounterMap<List<String>, List<String>> phraseTable, List<List<String>> segments) {
    for (List<String> segment: segments) {
      if (!phraseTable.keySet().contains(segment))
        throw new RuntimeException();
    }
  }


  public static class PhraseTable {
    /** conditional probability model of the target language phrase given
     * the source language phrase: p( Eng | Fr )
     */
    public final CounterMap<List<String>, List<String>> table = new CounterMap<List<String>, List<String>>();
    /**
     * Length in words of the longest source phrase read; bounds the phrase lengths compute tries.
     */
    private int maxFrenchPhraseLength = 0;

    public void read(String file) throws IOException {
      double total = 0;
      double reject = 0;
      for (String line: IO.i(file)) {
        total++;
        try {
          // Fields are separated by ||| with any surrounding whitespace: field 0 is the source
          // phrase, field 1 the target phrase, and the fifth field holds whitespace-separated
          // scores, of which the fourth is stored as p(e|f).
          String [] fields = line.split("\\s*\\|\\|\\|\\s*");
          List<String> f = phrase(fields[0]);
          List<String> e = phrase(fields[1]);
          // Updated before the scores are parsed, so a line rejected afterwards still counts
          // toward the maximum.
          if (f.size() > maxFrenchPhraseLength) {
            maxFrenchPhraseLength = f.size();
          }
          String [] scoreFields = fields[4].split("\\s+");
          double eGivenF = Double.parseDouble(scoreFields[3]);
          table.setCount(f, e, eGivenF);
        } catch (Exception e) {
          System.err.println("Bad line: " + line);
          reject++;
        }
      }
      System.out.println(reject + "/" + total + " phrase table lines rejected");
    }

    public static List<String> phrase(String field) {
      String [] words = field.split("\\s+");
      List<String> result = new ArrayList<String>(words.length);
      for (String word: words) {
        // Interning makes equal words share one String instance.
        result.add(word.intern());
      }
      return result;
    }
  }

}
