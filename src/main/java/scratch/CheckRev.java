/*
 * Restores saved parameters from the file named by the first argument, scores an affine-gap
 * alignment of the two given strings in both argument orders with the branch parameters stored for
 * taxon "Hawaiian", and prints each total log probability so the two directions can be compared.
 */
package scratch;

import goblin.HLParams;
import goblin.Taxon;

import java.io.IOException;

import ma.AffineGapAlignmentSampler;

public class CheckRev {
  public static void main(String args[]) throws IOException, ClassNotFoundException {
    HLParams hlParams = HLParams.restoreHLParams(args[0]);
    String top = args[1];
    String bot = args[2];
    AffineGapAlignmentSampler sampler =
      AffineGapAlignmentSampler.createAffineGapAlignmentSampler(top, bot,
        (AffineGapAlignmentSampler.GapAlignmentParams) hlParams.getBranchParams().get(new Taxon("Hawaiian")));
    System.out.println("Dir1: " + sampler.getSumLogPr());
    sampler =
      AffineGapAlignmentSampler.createAffineGapAlignmentSampler(bot, top,
        (AffineGapAlignmentSampler.GapAlignmentParams) hlParams.getBranchParams().get(new Taxon("Hawaiian")));
    System.out.println("Dir2: " + sampler.getSumLogPr());
  }
}
