/*
 * Serializes a Counter of gold parameters to a temporary file, runs FatModelTester.main on it and
 * parses the printed tables. Each row matched as a long insertion or deletion must have a nonzero
 * count of its kind. Its delta must equal the absolute difference of its gold and estimated
 * columns.
 */
package sage;

import static org.junit.Assert.*;

import fig.basic.IOUtils;

import goblin.ExecRun;

import java.io.File;
import java.io.ObjectOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuts.util.Counter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FatModelTesterTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * With sampling on (the default), each evaluation lists gold and refitted probabilities of the
   * long insertions and the long deletions met in the construction trees.
   */
  @Test
  public void evaluatesLongInsertionsAndDeletions() throws Exception {
    Counter<Object> gold = new Counter<Object>();
    gold.setCount("OUTCOME|ROOT:#", 2.0);
    gold.setCount("OUTCOME|INS:<S>", 3.0);
    gold.setCount("OUTCOME|SUBDEL:<S>", 1.0);
    gold.setCount("DELRUN1:del", 1.0);
    gold.setCount("IDENTITY|SUBDEL:same", 3.0);
    String path = new File(tmp.getRoot(), "gold.ser").getPath();
    ObjectOutputStream oos = IOUtils.openBinOut(path);
    oos.writeObject(gold);
    oos.close();
    String out = ExecRun.run(false, () -> FatModelTester.main(new String[] {"-goldParams", path,
        "-nTrees", "4", "-constructionEvalIters", "3", "-evalInterval", "2", "-nEval", "1000"}));
    // Limit -1 keeps trailing empty pieces, so the piece count less one is the header count even
    // when a header ends the output.
    assertEquals(2, out.split("Stat\tGold\tEstimated\tDelta", -1).length - 1);
    // Group 1 is the arrow's middle character ("=" for insertion, "-" for deletion), groups 2 and
    // 3 are the ins and del counts, and groups 4 to 6 are gold, estimated and delta.
    Matcher m = Pattern.compile("\\[. ([-=])> .*\\]\\{ins=(\\d+),del=(\\d+),.*\t(.*)\t(.*)\t(.*)").matcher(out);
    boolean longIns = false, longDel = false;
    while (m.find()) {
      boolean ins = m.group(1).equals("=");
      assertTrue(m.group(), ins ? !m.group(2).equals("0") : !m.group(3).equals("0"));
      longIns |= ins;
      longDel |= !ins;
      double g = Double.parseDouble(m.group(4)), e = Double.parseDouble(m.group(5));
      assertEquals(Math.abs(g - e), Double.parseDouble(m.group(6)), 1e-12);
    }
    assertTrue(out, longIns && longDel);
  }
}
