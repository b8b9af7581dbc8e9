/*
 * Builds a one-tree cognate set with root p (abc) and leaves x (abd) and y (bc), saves it beside a
 * held-out list and an evaluation file, and runs InspectRecon.main. It then checks the alignment
 * and the gold, reconstruction, oracle and length lines of its report.
 */
package sage;

import static org.junit.Assert.*;

import goblin.CognateId;
import goblin.CognateSet;
import goblin.DataLoader;
import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;
import goblin.ExecRun;
import goblin.ObservationsTracker;
import goblin.Taxon;

import java.io.File;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fig.basic.IOUtils;

import nuts.io.IO;
import nuts.util.Arbre;

import org.junit.Test;

public class InspectReconTest {

  /** Reads the three files of iteration 3 from the working directory and reports the one entry. */
  @Test
  public void reportsTheHeldoutEntries() throws Exception {
    Arbre<DerivationNode> tree = new Arbre<DerivationNode>(new DerivationNode(new Taxon("p"), "abc"));
    tree.addLeaves(new Arbre<DerivationNode>(new DerivationNode(new Taxon("x"), "abd",
        new Derivation(new int[] {0, 1, -1}, "abc", "abd"))));
    tree.addLeaves(new Arbre<DerivationNode>(new DerivationNode(new Taxon("y"), "bc",
        new Derivation(new int[] {1, 2}, "abc", "bc"))));
    CognateSet cs = new CognateSet();
    cs.addCognate(new CognateId("c1"), tree,
        new ObservationsTracker(Arrays.asList(new Taxon("x"), new Taxon("y"))));
    // Each name carries the iteration number 3 passed to main; the snapshot pads it to five
    // digits.
    File[] files = {new File("snapshot00003.CognateSet"), new File("heldout.List_HeldoutEntry"),
        new File("GOBLIN-3.eval")};
    // The files sit in the working directory, not a temporary folder, so finally removes them even
    // when an assertion fails.
    try {
      CognateSet.saveCognateSet(cs, files[0].getPath());
      List<DataLoader.HeldoutEntry> heldout = new ArrayList<DataLoader.HeldoutEntry>();
      heldout.add(new DataLoader.HeldoutEntry(new CognateId("c1"), "abc"));
      ObjectOutputStream oos = IOUtils.openBinOut(files[1].getPath());
      oos.writeObject(heldout);
      oos.close();
      IO.writeToDisk(files[2], "ID c1\nTRUTH abc\nGOBLIN abd\nLOSS 1.0\n");
      String out = ExecRun.run(false, () -> InspectRecon.main(new String[] {"3"}));
      // Columns are a, b and c of abc, then the inserted d. x reads ab-d with its c deleted, and
      // y, which lost a, reads -bc-.
      assertTrue(out, out.contains("Multialign\nx ab-d\ny -bc-\n\nGold:abc\nMBR recon:abd\nLoss:1.0\n"
          + "Oracle:abd\nOracle loss:1.0\n"));
      assertTrue(out.endsWith("True length:3.0\nRecon length:3.0\n"));
    } finally {
      for (File f : files) {
        f.delete();
      }
    }
  }
}
