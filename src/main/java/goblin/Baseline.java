/*
 * Predicts a reconstruction for each held-out cognate set from the words observed in modern
 * languages. The shared driver looks up each held-out entry's tree and observations, gathers one
 * word per observed language, and hands them to a subclass's per-entry baseline. It stores the
 * resulting map in result, which later calls return unchanged. Subclasses minimise expected loss
 * over word counts, pick the observed word closest to the truth, pick a random word, or filter the
 * truth down to observed characters.
 */
package goblin;

import goblin.BayesRiskMinimizer.LossFct;
import goblin.DataLoader.HeldoutEntry;
import goblin.DerivationTree.DerivationNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import nuts.util.Arbre;
import nuts.util.Counter;
import nuts.util.Tree;

/**
 * Baselines that predict a reconstruction from the observed modern words.
 */
public abstract class Baseline {
  /**
   * Filled by the first call; later calls ignore their arguments and return this map.
   */
  protected Map<CognateId, String> result = null;

  public Map<CognateId, String> baseline(final DataLoaderInterface dataLoader) {
    return baseline(dataLoader.getCognateSet(), dataLoader.getHeldout());
  }

  public Map<CognateId, String> baseline(final CognateSet cs,
      Collection<HeldoutEntry> heldout) {
    if (result != null)
      return result;
    else {
      result = new HashMap<>();
      for (HeldoutEntry entry : heldout) {
        Arbre<DerivationNode> tree = cs.getTree(entry.id);
        ObservationsTracker obs = cs.getObs(entry.id);
        Map<Taxon, String> words = new HashMap<>();
        for (Taxon lang : obs.observedLanguages()) {
          // Each observed language's word is read from that language's node in the cognate tree.
          words.put(lang,
              DerivationTree.findNodeByLangName(tree, lang).getContents()
                  .getWord());
        }
        result.put(entry.id, baseline(words, entry.trueReconstruction));
      }
    }
    return result;
  }

  public abstract String baseline(Map<Taxon, String> words, String truth);

  public static class RestrictToModernCharsUpperBound extends Baseline {
    @Override
    public Map<CognateId, String> baseline(DataLoaderInterface dataLoader) {
      if (result != null)
        return result;
      else {
        result = new HashMap<>();

        for (HeldoutEntry entry : dataLoader.getHeldout()) {
          Arbre<DerivationNode> tree = dataLoader.getCognateSet().getTree(entry.id);
          ObservationsTracker obs = dataLoader.getCognateSet().getObs(entry.id);

          Set<Character> obsChars = new HashSet<>();
          for (Taxon lang : obs.observedLanguages()) {
            for (char c : DerivationTree.findNodeByLangName(tree, lang)
                .getContents().getWord().toCharArray()) {
              obsChars.add(c);
            }
          }
          // Keeps only the characters of the true reconstruction that appear in some observed
          // word: truth "abcd" with observed "ac" and "xa" gives "ac".
          StringBuilder withRemovedChars = new StringBuilder();
          for (char c : entry.trueReconstruction.toCharArray()) {
            if (obsChars.contains(c))
              withRemovedChars.append(c);
          }
          result.put(entry.id, withRemovedChars.toString());
        }
      }
      return result;
    }

    @Override
    public String baseline(Map<Taxon, String> words, String truth) {
      // The per-entry form always throws, so results come only from the loader-level override
      // above.
      throw new RuntimeException();
    }
  }

  public static <T> Tree<T> findNode(Tree<T> root, T target) {
    // Returns the first node in pre-order whose label equals target, and throws if none matches.
    for (Tree<T> node : root.getPreOrderTraversal()) {
      if (node.getLabel().equals(target)) {
        return node;
      }
    }
    throw new RuntimeException("Node not found:" + target);
  }

  public static class FlatMinRiskBaseline extends Baseline {
    private final LossFct<String> loss;
    /**
     * Null means every language counts; otherwise the set holds the held-out language and all taxa
     * below it in the topology.
     */
    private final Set<Taxon> restriction;
    private final boolean useFrank;

    public FlatMinRiskBaseline(LossFct<String> loss, boolean useFrank) {
      this.useFrank = useFrank;
      this.loss = loss;
      this.restriction = null;
    }

    public FlatMinRiskBaseline(LossFct<String> loss, DataLoader loader, boolean useFrank) {
      this.useFrank = useFrank;
      this.loss = loss;
      this.restriction = new HashSet<>();
      List<Tree<String>> desc = findNode(loader.getTopology(), loader.heldoutLang)
          .getPreOrderTraversal();
      for (Tree<String> node : desc) {
        restriction.add(new Taxon(node.getLabel()));
      }
    }

    @Override
    public String baseline(Map<Taxon, String> words, String truth) {
      // Each word is weighted by how many languages attest it. Two languages with "pa" and one
      // with "ba" give counts 2 and 1, and the result is whatever findMin returns for these
      // counts.
      Counter<String> multiplicities = new Counter<>();
      for (Taxon lang : words.keySet()) {
        if (restriction == null || restriction.contains(lang))
          multiplicities.incrementCount(words.get(lang), 1.0);
      }
      // if no language in the restriction has a word attested, back off to all observed words
      if (multiplicities.totalCount() == 0.0)
        for (Taxon lang : words.keySet())
          multiplicities.incrementCount(words.get(lang), 1.0);

      BayesRiskMinimizer<String> riskMinimizer = new BayesRiskMinimizer<String>(loss,
          useFrank);
      return riskMinimizer.findMin(multiplicities);
    }
  }

  public static class OracleBaseline extends Baseline {
    private final LossFct<String> loss;
    private final Counter<Taxon> bestPredictiveLanguages = new Counter<>();

    public OracleBaseline(LossFct<String> loss) {
      this.loss = loss;
    }

    @Override
    public String baseline(Map<Taxon, String> words, String truth) {
      String result = null;
      double min = Double.POSITIVE_INFINITY;
      Taxon bestLang = null;
      for (Taxon lang : words.keySet()) {
        String word = words.get(lang);
        double cLoss = loss.loss(word, truth);
        // The strict comparison keeps the first of tied languages in map iteration order. With no
        // words, the result is null and a null language is counted.
        if (cLoss < min) {
          result = word;
          min = cLoss;
          bestLang = lang;
        }
      }
      // Tallies which language was closest; toString reports one language per line with its count.
      bestPredictiveLanguages.incrementCount(bestLang, 1.0);
      return result;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      for (Taxon lang : bestPredictiveLanguages) {
        builder.append(lang + "\t" + bestPredictiveLanguages.getCount(lang) + "\n");
      }
      return builder.toString();
    }
  }

  public static class OracleLanguageBaseline extends Baseline {
    @Override
    public String baseline(Map<Taxon, String> words, String truth) {
      throw new RuntimeException();
    }

  }

  public static class RandomBaseline extends Baseline {
    private final Random randomBaselineRand;

    public RandomBaseline(Random randomBaselineRand) {
      this.randomBaselineRand = randomBaselineRand;
    }

    @Override
    public String baseline(Map<Taxon, String> words, String truth) {
      List<String> wordList = new ArrayList<String>();
      for (Taxon lang : words.keySet()) {
        wordList.add(words.get(lang));
      }
      // A uniform choice among the observed words, so a word attested by several languages is more
      // likely; an empty map makes nextInt throw.
      return wordList.get(randomBaselineRand.nextInt(words.size()));
    }

  }
}
