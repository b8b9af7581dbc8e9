/*
 * Draws synthetic cognate words down a language tree from a fat likelihood model. The root word is
 * sampled phoneme by phoneme until a boundary draw. Each child word is derived from its parent's
 * word by sampling, at each parent position, a substitution or deletion followed by a run of
 * insertions. generate recurses over the topology, calling generateRoot once at the root and
 * generateEvolution on every branch. generateEvolution stores the parent word, target language and
 * random source in fields and resets the run counters, which generateSub, generateIns and sample
 * then read and update, so those helpers only work inside a generateEvolution call.
 */
package sage;

import fig.basic.Option;
import fig.prob.SampleUtils;

import goblin.CognateId;
import goblin.DerivationTree;
import goblin.HLParams;
import goblin.Taxon;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.SortedSet;

import nuts.maxent.LabeledInstance;
import nuts.util.Arbre;
import nuts.util.Tree;

import pepper.Encodings;

/**
 * Samples derivation trees from a {@link LikelihoodModel.FatLikelihoodModel}.
 */
public final class FatGenerator {

  /**
   * Caps the length of the root word and of each insertion run, so sampling ends even when the
   * model rarely draws the stop outcome.
   */
  @Option
  public int maxInsert = 1000;

  private final LikelihoodModel.FatLikelihoodModel model;
  /**
   * Number of phonemes; as a drawn outcome it marks a deletion in generateSub and the end of an
   * insertion run in generateIns.
   */
  private final int N;

  /**
   * Boundary character, prepended to words so the first real phoneme has a previous symbol to
   * condition on.
   */
  private final char B;
  /**
   * Parent word with B prepended, so position 0 is the boundary and positions from 1 on are the
   * parent's phonemes; set per branch by generateEvolution.
   */
  private String topWord;
  private Taxon botLang;
  private Random rand;


  public Arbre<DerivationTree.DerivationNode> generate(Tree<String> languages,
      Random rand, CognateId id) {
    return generate(languages, null, rand, id);
  }

  /**
   * A null parent marks the root; each child is generated from this node's word, so siblings
   * evolve independently from the same parent word while sharing rand.
   */
  private Arbre<DerivationTree.DerivationNode> generate(
      Tree<String> languages, String parent, Random rand, CognateId id) {
    Taxon lang = new Taxon(languages.getLabel());
    DerivationTree.Derivation d = null;
    String word;
    if (parent == null) {
      word = generateRoot(lang, rand);
    } else {
      d = generateEvolution(parent, rand, lang, id);
      word = d.getCurrentWord();
    }
    DerivationTree.DerivationNode derivNode = new DerivationTree.DerivationNode(lang, word,
        d);
    Arbre<DerivationTree.DerivationNode> result = new Arbre<DerivationTree.DerivationNode>(
        derivNode);
    for (Tree<String> childrenLang : languages.getChildren()) {
      result.addLeaves(generate(childrenLang, word, rand, id));
    }
    return result;
  }

  public FatGenerator(LikelihoodModel.FatLikelihoodModel model) {
    this.model = model;
    B = model.getEncodings().phoneId2Char(
        model.getEncodings().getBoundaryPhoneId());
    N = model.getEncodings().getNumberOfPhonemes();
  }

  /**
   * Lengths of the current runs of consecutive insertions and deletions, passed into each
   * FatContext; a substitution or the end of an insertion run sets both back to zero.
   */
  private int cInsLength = 0;
  private int cDelLength = 0;

  private void resetInDelLengths() {
    this.cInsLength = 0;
    this.cDelLength = 0;
  }

  public String generateRoot(Taxon lang, Random rand) {
    StringBuilder result = new StringBuilder();
    result.append(B);
    for (int j = 0; j < maxInsert; ++j) {
      Encodings enc = model.getEncodings();
      // Each draw is conditioned on the last symbol so far, which is B on the first pass.
      int prev = enc.char2PhoneId(result.charAt(result.length() - 1));
      HLParams.HLContext context = new HLParams.HLContext(lang, enc, prev);
      FatContext fatContext = FatContext.baseFatContext(context);
      SortedSet<HLParams.HLOutcome> outcomes = model.outcomes(fatContext);
      double[] prs = new double[outcomes.size()];
      int i = 0;
      for (HLParams.HLOutcome out : outcomes) {
        prs[i++] = Math.exp(model.logLikelihood(new LabeledInstance<FatContext, HLParams.HLOutcome>(
            out, fatContext)));
      }
      // The drawn index into outcomes is treated directly as a phone id: the boundary id ends the
      // word, and any other id is appended.
      int choice = SampleUtils.sampleMultinomial(rand, prs);
      if (choice == enc.getBoundaryPhoneId()) {
        break;
      }
      result.append(enc.phoneId2Char(choice));
    }
    // Drops the leading B; if maxInsert draws pass without a boundary, the word has maxInsert
    // phonemes.
    return result.substring(1, result.length());
  }

  public DerivationTree.Derivation generateEvolution(String top, Random rand, Taxon botLang,
      CognateId id) {
    this.topWord = B + top;
    this.botLang = botLang;
    this.rand = rand;
    this.cInsLength = 0;
    this.cDelLength = 0;
    CharSequence insertions;
    List<Integer> ancestors = new ArrayList<Integer>();
    StringBuilder result = new StringBuilder();
    result.append(B);
    // Insertions at position 0 come before the first parent phoneme; each inserted character gets
    // ancestor -1.
    insertions = generateIns(0, result, id);
    for (int i = 0; i < insertions.length(); ++i) {
      ancestors.add(-1);
    }
    result.append(insertions);
    for (int topPos = 1; topPos < topWord.length(); ++topPos) {
      // A null sub is a deletion: no character is emitted, no ancestor is recorded and no
      // insertion run follows that position.
      Character sub = generateSub(topPos, result, id);
      if (sub != null) {
        ancestors.add(topPos);
        result.append(sub);
        insertions = generateIns(topPos, result, id);
        result.append(insertions);
        for (int i = 0; i < insertions.length(); ++i) {
          ancestors.add(-1);
        }
      }
    }
    String generated = result.toString().substring(1, result.length());
    int[] convertedAncestors = new int[ancestors.size()];
    for (int i = 0; i < ancestors.size(); ++i) {
      // Shifts ancestors down by one to undo the B offset. Example: for parent "ab", with a
      // substituted by x, y inserted after it and b deleted, ancestors [1, -1] become [0, -1] and
      // the derived word is "xy".
      convertedAncestors[i] = ancestors.get(i) == -1 ? -1 : ancestors.get(i) - 1;
    }
    return new DerivationTree.Derivation(convertedAncestors, top, generated);
  }

  private Character generateSub(int topPosition, CharSequence generatedSoFar, CognateId id) {
    int draw = sample(topPosition, generatedSoFar, HLParams.ChoiceType.SUBDEL, id);
    if (draw == N) {
      ++cDelLength;
      return null;
    } else {
      resetInDelLengths();
      return model.getEncodings().phoneId2Char(draw);
    }
  }

  private CharSequence generateIns(int topPosition, CharSequence generatedSoFar, CognateId id) {
    StringBuilder result = new StringBuilder();
    result.append(generatedSoFar);
    for (int i = 0; i < maxInsert; ++i) {
      int draw = sample(topPosition, result, HLParams.ChoiceType.INS, id);
      if (draw == N) {
        break;
      }
      ++cInsLength;
      result.append(model.getEncodings().phoneId2Char(draw));
    }
    // Both counters restart after every run, so the next substitution or deletion sees zero run
    // lengths.
    resetInDelLengths();
    String resultString = result.subSequence(generatedSoFar.length(),
        result.length()).toString();
    if (resultString.contains("#")) {
      throw new RuntimeException();
    }
    return resultString;
  }

  private int sample(int topPosition, CharSequence botPrefix,
      HLParams.ChoiceType type, CognateId id) {
    if (type != HLParams.ChoiceType.INS && type != HLParams.ChoiceType.SUBDEL) {
      throw new RuntimeException();
    }
    Encodings enc = model.getEncodings();
    // The parent phoneme here and the last bottom symbol form the base context; the fat context
    // adds the run lengths, the parent's neighbours on both sides and the bottom symbol two back.
    int top = enc.char2PhoneId(topWord.charAt(topPosition));
    int prev = enc.char2PhoneId(botPrefix.charAt(botPrefix.length() - 1));
    HLParams.HLContext context = new HLParams.HLContext(
        botLang, enc, type, prev, top);
    FatContext fatContext = FatContext.fatContext(context,
        cInsLength, cDelLength,
        enc.charAt(topWord, topPosition - 1),
        enc.charAt(topWord, topPosition + 1),
        enc.charAt(botPrefix.toString(), botPrefix.length() - 2), id);
    List<HLParams.HLOutcome> outcomes = new ArrayList<HLParams.HLOutcome>(model.outcomes(fatContext));
    double[] prs = new double[outcomes.size()];
    for (int i = 0; i < outcomes.size(); ++i) {
      prs[i] = Math.exp(model.logLikelihood(
          new LabeledInstance<FatContext, HLParams.HLOutcome>(outcomes.get(i), fatContext)));
    }
    // Unlike generateRoot, returns the outcome value of the drawn element rather than its index.
    return outcomes.get(SampleUtils.sampleMultinomial(rand, prs)).outcome;
  }

}
