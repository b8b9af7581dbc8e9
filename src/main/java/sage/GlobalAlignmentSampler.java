/*
 * Resamples the alignment on one branch of a derivation tree, from a chosen language up to its
 * parent. It draws a new alignment inside the two nodes' windows with an affine-gap sampler built
 * from the proposal's branch parameters, then splices it into the full derivation. In
 * Metropolis-Hastings mode, mhRatio corrects for the proposal when a separate model is given; in
 * rejection-annealing mode, rejectAnneal draws several candidates and keeps the highest-scoring
 * one. The public whole-tree next visits every non-root node in turn, each call starting from the
 * previous result. The per-language next cuts out a two-node lineage tree, runs a fresh sampler on
 * it and writes the chosen node back into a copy of the input tree.
 */
package sage;

import fig.basic.IOUtils;

import goblin.CognateId;
import goblin.DerivationTree;
import goblin.HLParams;
import goblin.LineageSampler;
import goblin.Taxon;

import java.io.ObjectOutputStream;
import java.util.Random;

import ma.AffineGapAlignmentSampler;

import nuts.math.MeasureZeroException;
import nuts.math.Sampling;
import nuts.util.Arbre;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

public class GlobalAlignmentSampler implements
    Sampling.Proposal<Arbre<DerivationTree.DerivationNode>> {

  /**
   * Number of candidates drawn by rejectAnneal.
   */
  private final double nRejectAnneal;

  private final boolean rejAnneal;

  private final HLParams proposal;

  /**
   * Target model; when it is null or the same object as proposal, proposals count as exact draws
   * and are always accepted.
   */
  private final LikelihoodModel model;

  /**
   * Root of the lineage tree from which every proposal starts; _sample works on initial.copy() and
   * changes that copy.
   */
  private final Arbre<DerivationTree.LineagedNode> initial;

  /**
   * Latest proposal, set by _sample and read by mhRatio and by the fallback in proposed.
   */
  private Arbre<DerivationTree.LineagedNode> cSample;

  private final Taxon botLang;

  private final AffineGapAlignmentSampler affineGapAlignSampler;

  private final Random rand;

  private final DerivationTree.Derivation initialDerivation;

  private final DerivationTree.Window topWindow;

  private final DerivationTree.Window botWindow;

  private final CognateId id;

  public boolean usePairedModel() {
    return (model == null) || proposal == model ? false : true;
  }

  private GlobalAlignmentSampler(
      Taxon botLang,
      Arbre<DerivationTree.LineagedNode> initial,
      LikelihoodModel model,
      HLParams proposal,
      Random rand,
      boolean rejAnneal,
      int nRejectAnneal,
      CognateId id) {
    this.rejAnneal = rejAnneal;
    this.nRejectAnneal = nRejectAnneal;
    this.botLang = botLang;
    this.initial = initial.root();
    this.model = model;
    this.proposal = proposal;
    this.rand = rand;
    this.id = id;
    Arbre<DerivationTree.LineagedNode> node =
        DerivationTree.findLineagedNodeByLangName(initial, botLang);
    this.initialDerivation = node.getContents().getDerivationNode()
        .getDerivation();
    this.botWindow = node.getContents().getWindow();
    this.topWindow =
        node.getParent().getContents().getWindow();
    this.affineGapAlignSampler =
        AffineGapAlignmentSampler.createHLAlignmentSampler(topWindow,
            botWindow, initialDerivation, proposal.getBranchParams().get(
                botLang));
  }

  // Cached log ratio of the initial state under proposal and model.
  private double _initialLogRatio = Double.NaN;

  private double initialLogRatio() {
    if (!rejAnneal && usePairedModel()) {
      // NaN marks a value not yet computed, so the ratio is computed at most once per sampler.
      if (!Double.isNaN(_initialLogRatio)) {
        return _initialLogRatio;
      }
      _initialLogRatio =
          proposal.partialLogLikelihood(initial, id)
              - model.partialLogLikelihood(initial, id);
      return _initialLogRatio;
    } else {
      return Double.NaN;
    }
  }

  public double mhRatio() {
    if (!rejAnneal && usePairedModel()) {
      // Log of p(new) q(initial) / (p(initial) q(new)), with p the model and q the proposal.
      // Example: a cached initial term of -2 and a model-minus-proposal score of 1 for the new
      // sample give -1, an acceptance probability of about 0.37; any positive sum is capped at 1.
      double logRatio = initialLogRatio() +
          model.partialLogLikelihood(cSample, id)
          - proposal.partialLogLikelihood(cSample, id);
      return Math.min(1.0, Math.exp(logRatio));
    } else {
      // Without a distinct model, or under annealing, every proposal is accepted.
      return 1.0;
    }
  }

  private Arbre<DerivationTree.LineagedNode> _sample()
      throws MeasureZeroException {
    // Each call starts again from initial, not from the previous proposal.
    cSample = initial.copy();
    Arbre<DerivationTree.LineagedNode> node =
        DerivationTree.findLineagedNodeByLangName(cSample, botLang);
    DerivationTree.Derivation newPartialDerivation = affineGapAlignSampler
        .sample(rand);
    // The sampler only covers the windows; replaceDerivation puts the new partial alignment back
    // into the rest of the initial derivation.
    DerivationTree.Derivation newFullDerivation = LineageSampler.LongGapAlignmentSamplerAdaptor
        .replaceDerivation(initialDerivation, topWindow, botWindow,
            newPartialDerivation);
    // Keeps the node's word and window; only its derivation changes.
    node.setContents(new DerivationTree.LineagedNode(new DerivationTree.DerivationNode(botLang, node
        .getContents().getDerivationNode().getWord(), newFullDerivation),
        botWindow));
    return cSample;
  }

  public Arbre<DerivationTree.DerivationNode> proposed() {
    try {
      return DerivationTree.derivation(rejAnneal ? rejectAnneal() : _sample());
    } catch (Exception e) {
      // On any failure, the alignment sampler is written to a file named "core-" followed by the
      // current time in milliseconds, and the alignments of the current sample are then resampled
      // from the proposal instead.
      e.printStackTrace();
      try {
        ObjectOutputStream oos =
            IOUtils.openBinOut("core-" + System.currentTimeMillis());
        try {
          oos.writeObject(affineGapAlignSampler);
        } finally {
          oos.close();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      try {
        return proposal.resampleAlignments(DerivationTree
            .derivation(cSample), rand);
      } catch (MeasureZeroException e1) {
        throw new RuntimeException(e1);
      }
    }

  }

  private Arbre<DerivationTree.LineagedNode> rejectAnneal()
      throws MeasureZeroException {
    // Candidates are scored with the model when it is distinct, otherwise with the proposal.
    LikelihoodModel llm = usePairedModel() ? model : proposal;
    double max = Double.NEGATIVE_INFINITY;
    Arbre<DerivationTree.LineagedNode> argmax = null;
    // If nRejectAnneal is zero, or no candidate scores above negative infinity, argmax stays null.
    for (int i = 0; i < nRejectAnneal; ++i) {
      Arbre<DerivationTree.LineagedNode> current = _sample();
      double curScore = llm.partialLogLikelihood(current, id);
      if (curScore > max) {
        max = curScore;
        argmax = current;
      }
    }
    return argmax;
  }

  public static Arbre<DerivationTree.DerivationNode> next(
      Arbre<DerivationTree.DerivationNode> initial, LikelihoodModel model,
      HLParams proposal, Random rand, boolean anneal,
      int nRounds, SummaryStatistics acceptStats, CognateId id) {
    Arbre<DerivationTree.DerivationNode> result = initial;
    // Nodes are enumerated from initial, but each update applies to result, matched by language
    // name.
    for (Arbre<DerivationTree.DerivationNode> subt : initial.nodes()) {
      if (!subt.isRoot()) {
        result = next(result, subt.getContents().getLanguage(), model,
            proposal, rand, anneal,
            nRounds,
            acceptStats, id);
      }
    }
    return result;
  }

  public static Arbre<DerivationTree.DerivationNode> next(
      Arbre<DerivationTree.DerivationNode> initial,
      Taxon lang,
      LikelihoodModel model,
      HLParams proposal,
      Random rand,
      boolean isAnneal,
      int nRounds,
      SummaryStatistics acceptStats,
      CognateId id) {
    Arbre<DerivationTree.DerivationNode> result = initial.copy();
    // See if we need to resample alignments
    if (result.root().getChildren().get(0).getContents().getDerivation() == null) {
      try {
        result = proposal.resampleAlignments(result, rand);
      } catch (MeasureZeroException e) {
        throw new RuntimeException(e);
      }
    }
    Arbre<DerivationTree.DerivationNode> subt =
        DerivationTree.findNodeByLangName(initial.root(), lang);
    // The root has no incoming branch to resample.
    if (subt.isRoot()) {
      throw new RuntimeException();
    }

    Arbre<DerivationTree.LineagedNode> fullLineage = DerivationTree.fullLineage(result);
    Arbre<DerivationTree.LineagedNode> lineagedNode = DerivationTree.findLineagedNodeByLangName(
        fullLineage, lang);
    DerivationTree.LineagedNode node = lineagedNode.getContents();
    DerivationTree.LineagedNode parent = lineagedNode.getParent().getContents();
    // The parent copy carries the word and the window but no derivation.
    DerivationTree.DerivationNode newParent = new DerivationTree.DerivationNode(
        parent.getDerivationNode()
            .getLanguage(), parent.getDerivationNode().getWord());
    DerivationTree.Window topWin = parent.getWindow();
    DerivationTree.LineagedNode newParentLin = new DerivationTree.LineagedNode(
        newParent, topWin);
    Arbre<DerivationTree.LineagedNode> subTree = Arbre.arbre(node, Arbre
        .arbre(newParentLin)).root();
    Arbre<DerivationTree.DerivationNode> newSample =
        next(lang, subTree, model, proposal, rand, isAnneal, nRounds,
            acceptStats, id);
    // The resampled node is taken as the first child of the returned tree's root and written into
    // result under lang; all other nodes keep their copied values.
    DerivationTree.findNodeByLangName(result, lang).setContents(
        newSample.root().getChildren().get(0).getContents());
    return result;
  }

  private static Arbre<DerivationTree.DerivationNode> next(Taxon botLang,
      Arbre<DerivationTree.LineagedNode> initial,
      LikelihoodModel model, HLParams proposal, Random rand,
      boolean rejAnneal, int nRounds,
      SummaryStatistics acceptStats, CognateId id) {
    GlobalAlignmentSampler gas = new GlobalAlignmentSampler(
        botLang, initial, model, proposal, rand, rejAnneal, nRounds,
        id);
    // Annealing returns its best candidate directly, with no acceptance test.
    if (rejAnneal) {
      return gas.proposed();
    } else {
      return Sampling.metropolisHastingsStep(rand, gas, acceptStats);

    }
  }

  public Arbre<DerivationTree.DerivationNode> initial() {
    return DerivationTree.derivation(initial);
  }

}
