/*
 * Defines the contexts of a maxent model of Holmes-Ladd choices and counts every choice in one
 * derivation tree as sufficient statistics. The root word is counted as a chain of phone bigrams
 * with base contexts. Each branch is walked by a BranchStats, which tracks how long the current
 * insertion and deletion runs are between choices. LikelihoodModel scores trees from these counts.
 */
package sage;

import goblin.CognateId;
import goblin.DerivationTree;
import goblin.HLParams;
import goblin.Taxon;

import java.io.Serializable;
import java.util.List;

import nuts.maxent.LabeledInstance;
import nuts.util.Arbre;
import nuts.util.Counter;

import pepper.Encodings;

/**
 * A Holmes-Ladd context with more of the surroundings of the choice: the length of the current
 * insertion and deletion runs, the top phones before and after the top phone, and the bottom phone
 * before the previous one (the boundary where there is none).
 */
public final class FatContext implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Every field is final and takes part in equals and hashCode, because contexts serve as counter
   * and map keys.
   */
  public final HLParams.HLContext base;
  public final int insRunLength, delRunLength;
  public final char topPrev, topNext, botPrevPrev;

  private FatContext(HLParams.HLContext base, int insRunLength, int delRunLength, char topPrev,
      char topNext, char botPrevPrev) {
    this.base = base;
    this.insRunLength = insRunLength;
    this.delRunLength = delRunLength;
    this.topPrev = topPrev;
    this.topNext = topNext;
    this.botPrevPrev = botPrevPrev;
  }

  public static FatContext baseFatContext(HLParams.HLContext context) {
    // Root contexts have zero run lengths and boundary neighbours, so two of them differ only in
    // their base context.
    return new FatContext(context, 0, 0, Encodings.BOUNDARY, Encodings.BOUNDARY, Encodings.BOUNDARY);
  }

  public static FatContext fatContext(HLParams.HLContext context, int curInsRunLength,
      int curDelRunLength, char topPrev, char topNext, char botPrevPrev, CognateId id) {
    return new FatContext(context, curInsRunLength, curDelRunLength, topPrev, topNext, botPrevPrev);
  }

  /**
   * An insertion choice inside an insertion run.
   */
  public static boolean isLongIns(LabeledInstance<FatContext, HLParams.HLOutcome> stat) {
    return stat.getInput().base.type == HLParams.ChoiceType.INS && stat.getInput().insRunLength > 0;
  }

  /**
   * A substitution/deletion choice right after a deletion.
   */
  public static boolean isLongDel(LabeledInstance<FatContext, HLParams.HLOutcome> stat) {
    return stat.getInput().base.type == HLParams.ChoiceType.SUBDEL && stat.getInput().delRunLength > 0;
  }

  /**
   * Counts the choices that generate the tree, in the order and with the contexts FatGenerator
   * uses; run lengths are reduced to their classes (FatFeatureExtractor.runLengthClass).
   */
  public static void addSuffStats(Counter<LabeledInstance<FatContext, HLParams.HLOutcome>> counter,
      Arbre<DerivationTree.DerivationNode> tree, List<Integer> granularities, Encodings enc,
      CognateId id) {
    for (Arbre<DerivationTree.DerivationNode> node : tree.nodes()) {
      DerivationTree.DerivationNode contents = node.getContents();
      // The root word is padded with the boundary at both ends, and each phone from the second on
      // is counted given the one before it. For example, the root "ab" gives boundary→a, a→b and
      // b→boundary: three counts.
      if (node.isRoot()) {
        String word = Encodings.BOUNDARY + contents.getWord() + Encodings.BOUNDARY;
        for (int i = 1; i < word.length(); i++) {
          counter.incrementCount(new LabeledInstance<FatContext, HLParams.HLOutcome>(
              new HLParams.HLOutcome(enc, enc.char2PhoneId(word.charAt(i))),
              baseFatContext(new HLParams.HLContext(contents.getLanguage(), enc,
                  enc.char2PhoneId(word.charAt(i - 1))))), 1.0);
        }
      } else {
        // A new BranchStats is made for each non-root node, so run lengths start at zero on every
        // branch.
        new BranchStats(counter, contents.getDerivation(), contents.getLanguage(), granularities,
            enc, id).extract();
      }
    }
  }

  // the choices of a branch, in the order HLParams.StatExtractor walks them, with the run lengths
  private static final class BranchStats extends HLParams.StatExtractor {
    private final Counter<LabeledInstance<FatContext, HLParams.HLOutcome>> counter;
    private final Taxon lang;
    private final List<Integer> granularities;
    private final Encodings enc;
    private final CognateId id;
    /**
     * Runs of the choices made so far on this branch. Each add reads them before its caller
     * changes them, so a choice sees the run that came before it.
     */
    private int insLength = 0, delLength = 0;

    BranchStats(Counter<LabeledInstance<FatContext, HLParams.HLOutcome>> counter,
        DerivationTree.Derivation d, Taxon lang, List<Integer> granularities, Encodings enc,
        CognateId id) {
      super(d);
      this.counter = counter;
      this.lang = lang;
      this.granularities = granularities;
      this.enc = enc;
      this.id = id;
    }

    protected void addSub(int tp, int bp) {
      add(tp, bp, HLParams.ChoiceType.SUBDEL, enc.idAt(d.getCurrentWord(), bp));
      // A substitution ends both the insertion run and the deletion run.
      insLength = delLength = 0;
    }

    protected void addDel(int tp, int pbp) {
      // A deletion writes no bottom phone. Passing pbp + 1 makes the context's previous bottom
      // phone the one at pbp. The outcome is the special code.
      add(tp, pbp + 1, HLParams.ChoiceType.SUBDEL, HLParams.specialOutcomeCode(enc));
      // Only the deletion run grows here; the insertion run is left as it is.
      delLength++;
    }

    protected void addIns(int tp, int bp) {
      add(tp, bp, HLParams.ChoiceType.INS, enc.idAt(d.getCurrentWord(), bp));
      insLength++;
    }

    protected void addEoIns(int tp, int bp) {
      add(tp, bp, HLParams.ChoiceType.INS, HLParams.specialOutcomeCode(enc));
      // Ending an insertion resets both runs, just as a substitution does.
      insLength = delLength = 0;
    }

    // the choice at top position tp (-1: the start) once the bottom word is generated up to bp
    private void add(int tp, int bp, HLParams.ChoiceType type, int outcome) {
      String top = d.getAncestorWord(), bot = d.getCurrentWord();
      // The context holds the bottom phone just generated (bp - 1) and the top phone at tp. tp -
      // 1, tp + 1 and bp - 2 may lie outside the words; for example, tp = -1 at the start gives tp
      // - 1 = -2.
      HLParams.HLContext context = new HLParams.HLContext(lang, enc, type, enc.idAt(bot, bp - 1),
          enc.idAt(top, tp));
      // Run lengths are stored by class so that long runs share one context. For example, with
      // granularities 1 2 3 a run of 5 is stored as 3.
      FatContext fat = fatContext(context,
          FatFeatureExtractor.runLengthClass(insLength, granularities),
          FatFeatureExtractor.runLengthClass(delLength, granularities),
          enc.charAt(top, tp - 1), enc.charAt(top, tp + 1), enc.charAt(bot, bp - 2), id);
      counter.incrementCount(new LabeledInstance<FatContext, HLParams.HLOutcome>(
          new HLParams.HLOutcome(enc, outcome), fat), 1.0);
    }
  }

  @Override
  public int hashCode() {
    // Mixes the fields with multiplier 31, in the order equals compares them; the chars widen to
    // int.
    return ((((base.hashCode() * 31 + insRunLength) * 31 + delRunLength) * 31 + topPrev) * 31
        + topNext) * 31 + botPrevPrev;
  }

  @Override
  public boolean equals(Object obj) {
    // instanceof is also false for null, so null is never equal to a context.
    if (!(obj instanceof FatContext)) {
      return false;
    }
    FatContext other = (FatContext) obj;
    return base.equals(other.base) && insRunLength == other.insRunLength
        && delRunLength == other.delRunLength && topPrev == other.topPrev
        && topNext == other.topNext && botPrevPrev == other.botPrevPrev;
  }

  @Override
  public String toString() {
    return base + "{ins=" + insRunLength + ",del=" + delRunLength + "," + topPrev + "_"
        + topNext + "," + botPrevPrev + "}";
  }
}
