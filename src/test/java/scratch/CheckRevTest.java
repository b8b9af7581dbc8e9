/*
 * Saves random HLParams for Hawaiian and Proto, runs CheckRev.main on abca and acb, and compares
 * its two printed log probabilities with a brute-force sum. logSum enumerates every derivation of
 * bottom from top and builds a Proto-over-Hawaiian tree for each. It adds the branch probabilities
 * and takes one log at the end.
 */
package scratch;

import static org.junit.Assert.*;

import goblin.CognateId;
import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;
import goblin.HLParams;
import goblin.Taxon;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import ma.LongGapAlignmentSampler;

import nuts.util.Arbre;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pepper.Encodings;

public class CheckRevTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Both directions print log P(bottom | top) on the Hawaiian branch, summed over all alignments. */
  @Test
  public void printsTheLogProbabilityOfBothDirections() throws Exception {
    Taxon hawaiian = new Taxon("Hawaiian");
    // The fixed seed 2 gives the same parameters on every run.
    HLParams params = HLParams.randomHLParams(new Random(2), Encodings.toyEncodings(),
        new HashSet<Taxon>(Arrays.asList(hawaiian, new Taxon("Proto"))), false);
    String path = new File(tmp.getRoot(), "p.HLParams").getPath();
    HLParams.saveHLParams(params, path);
    String[] lines = MainRunner.out(() -> CheckRev.main(new String[] {path, "abca", "acb"})).split("\n");
    // Dir1 is abca over acb and Dir2 the reverse, so the two checks swap top and bottom.
    assertEquals(logSum(params, "abca", "acb"), Double.parseDouble(lines[0].substring("Dir1: ".length())), 1e-9);
    assertEquals(logSum(params, "acb", "abca"), Double.parseDouble(lines[1].substring("Dir2: ".length())), 1e-9);
  }

  // brute force through HLParams' own likelihood of a two-node tree, less its root term
  private static double logSum(HLParams params, String top, String bottom) {
    double sum = 0.0;
    for (Derivation d : LongGapAlignmentSampler.allDerivations(top, bottom)) {
      Arbre<DerivationNode> tree = new Arbre<DerivationNode>(new DerivationNode(new Taxon("Proto"), top));
      tree.addLeaves(new Arbre<DerivationNode>(new DerivationNode(new Taxon("Hawaiian"), bottom, d)));
      // The differences are exponentiated so that probabilities, not log values, are added across
      // alignments before the final log.
      sum += Math.exp(params.fullLogLikelihood(tree, CognateId.dummy)
          - params.getRootLogPr(top, new Taxon("Proto")));
    }
    return Math.log(sum);
  }
}
