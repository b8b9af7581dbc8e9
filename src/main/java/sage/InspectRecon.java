/*
 * Prints a report for each held-out cognate set, using the snapshot and evaluation files for the
 * iteration given as the single argument. Each entry shows the snapshot tree and its induced
 * multiple alignment, the gold reconstruction, the reconstruction read from the evaluation file
 * and an oracle baseline's reconstruction, each with its Levenshtein loss against the gold; the
 * summed gold and reconstruction lengths follow at the end. The argument selects the snapshot file
 * through Extensions.extension2String and names the evaluation file as given.
 */
package sage;

import fig.basic.IOUtils;

import goblin.Baseline;
import goblin.BayesRiskMinimizer;
import goblin.CognateId;
import goblin.CognateSet;
import goblin.DataLoader;
import goblin.ReadEval;

import java.io.ObjectInputStream;
import java.util.List;
import java.util.Map;

import ma.MultiAlignment;

import nuts.io.Extensions;
import nuts.io.IO;

public class InspectRecon {

  public static void main(String[] args) {
    double reconLen = 0.0;
    double trueLen = 0.0;
    try {
      int iteration = Integer.parseInt(args[0]);
      String iterStr = Extensions.extension2String(iteration);
      CognateSet cs = CognateSet.restoreCognateSet("snapshot" + iterStr
          + ".CognateSet");
      ObjectInputStream ois = IOUtils.openBinIn("heldout.List_HeldoutEntry");
      @SuppressWarnings("unchecked")
      List<DataLoader.HeldoutEntry> heldout = (List<DataLoader.HeldoutEntry>) ois.readObject();
      ois.close();
      Map<CognateId, String> oracle =
          new Baseline.OracleBaseline(BayesRiskMinimizer.levenshteinLoss).baseline(cs,
              heldout);
      Map<CognateId, ReadEval.Evaluation> recons =
          ReadEval.read("GOBLIN-" + args[0] + ".eval");
      for (DataLoader.HeldoutEntry entry : heldout) {
        CognateId id = entry.id;
        IO.so("Id:" + id);
        IO.so("Tree\n" + cs.getTree(id).deepToString());
        IO.so("Multialign\n" + MultiAlignment.inducedMultiAlignment(cs.getTree(id)));
        IO.so("Gold:" + entry.trueReconstruction);
        // A held-out id missing from the evaluation file makes this line throw, which ends the
        // listing at the catch.
        String recon = recons.get(id).recon;
        reconLen += recon.length();
        trueLen += entry.trueReconstruction.length();
        IO.so("MBR recon:" + recon);
        IO.so("Loss:" +
            BayesRiskMinimizer.levenshteinLoss.loss(entry.trueReconstruction, recon));
        IO.so("Oracle:" + oracle.get(id));
        IO.so("Oracle loss:"
            + BayesRiskMinimizer.levenshteinLoss.loss(entry.trueReconstruction, oracle.get(id)));
        IO.so("----");
      }
      IO.so("===");
      IO.so("True length:" + trueLen);
      IO.so("Recon length:" + reconLen);
    } catch (Exception e) {
      e.printStackTrace();
      // Any failure, including a missing or non-numeric argument, prints this usage line.
      System.err.println("InspectRecon <iteration#>");
    }
  }

}
