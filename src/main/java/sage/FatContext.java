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
      if (node.isRoot()) {
        String word = Encodings.BOUNDARY + contents.getWord() + Encodings.BOUNDARY;
        for (int i = 1; i < word.length(); i++) {
          counter.incrementCount(new LabeledInstance<FatContext, HLParams.HLOutcome>(
              new HLParams.HLOutcome(enc, enc.char2PhoneId(word.charAt(i))),
              baseFatContext(new HLParams.HLContext(contents.getLanguage(), enc,
                  enc.char2PhoneId(word.charAt(i - 1))))), 1.0);
        }
      } else {
        new BranchStats(counter, contents.getDerivation(), contents.getLanguage(), granularities,
            enc, id).extract();
      }
    }
  }

  private static final class BranchStats {
    private final Counter<LabeledInstance<FatContext, HLParams.HLOutcome>> counter;
    private final DerivationTree.Derivation d;
    private final Taxon lang;
    private final List<Integer> granularities;
    private final Encodings enc;
    private final CognateId id;
    private final String topWord;
    private final StringBuilder bot = new StringBuilder();
    private int j = 0, insLength = 0, delLength = 0;

    BranchStats(Counter<LabeledInstance<FatContext, HLParams.HLOutcome>> counter,
        DerivationTree.Derivation d, Taxon lang, List<Integer> granularities, Encodings enc,
        CognateId id) {
      this.counter = counter;
      this.d = d;
      this.lang = lang;
      this.granularities = granularities;
      this.enc = enc;
      this.id = id;
      this.topWord = Encodings.BOUNDARY + d.getAncestorWord();
      bot.append(Encodings.BOUNDARY);
    }

    void extract() {
      DerivationTree.Derivation inverse = d.invert();
      insertions(0);
      for (int topPos = 1; topPos < topWord.length(); topPos++) {
        if (inverse.hasAncestor(topPos - 1)) {
          add(topPos, HLParams.ChoiceType.SUBDEL, enc.char2PhoneId(d.getCurrentWord().charAt(j)));
          bot.append(d.getCurrentWord().charAt(j++));
          insLength = delLength = 0;
          insertions(topPos);
        } else {
          add(topPos, HLParams.ChoiceType.SUBDEL, HLParams.specialOutcomeCode(enc));
          delLength++;
        }
      }
    }

    private void insertions(int topPos) {
      for (; j < d.getCurrentWord().length() && !d.hasAncestor(j); j++) {
        add(topPos, HLParams.ChoiceType.INS, enc.char2PhoneId(d.getCurrentWord().charAt(j)));
        insLength++;
        bot.append(d.getCurrentWord().charAt(j));
      }
      add(topPos, HLParams.ChoiceType.INS, HLParams.specialOutcomeCode(enc));
      insLength = delLength = 0;
    }

    private void add(int topPos, HLParams.ChoiceType type, int outcome) {
      HLParams.HLContext context = new HLParams.HLContext(lang, enc, type,
          enc.char2PhoneId(bot.charAt(bot.length() - 1)), enc.char2PhoneId(topWord.charAt(topPos)));
      FatContext fat = fatContext(context,
          FatFeatureExtractor.runLengthClass(insLength, granularities),
          FatFeatureExtractor.runLengthClass(delLength, granularities),
          enc.charAt(topWord, topPos - 1), enc.charAt(topWord, topPos + 1),
          enc.charAt(bot.toString(), bot.length() - 2), id);
      counter.incrementCount(new LabeledInstance<FatContext, HLParams.HLOutcome>(
          new HLParams.HLOutcome(enc, outcome), fat), 1.0);
    }
  }

  @Override
  public int hashCode() {
    return ((((base.hashCode() * 31 + insRunLength) * 31 + delRunLength) * 31 + topPrev) * 31
        + topNext) * 31 + botPrevPrev;
  }

  @Override
  public boolean equals(Object obj) {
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
