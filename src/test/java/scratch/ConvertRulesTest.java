/*
 * Runs scratch.ConvertRules through MainRunner.jvm from the temporary root. The arrow line NP ->
 * Det N must become a row with \textrm on both sides and \longrightarrow, and "Rules:" must pass
 * through unchanged. Standard output shows the same text plus one extra newline.
 */
package scratch;

import static org.junit.Assert.assertEquals;

import java.io.File;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertRulesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Runs where the program's relative path doc/results/dataAnalysis2/rules was created. */
  @Test
  public void arrowLinesBecomeLatexRows() throws Exception {
    File dir = new File(tmp.getRoot(), "doc/results/dataAnalysis2");
    dir.mkdirs();
    IO.writeToDisk(new File(dir, "rules"), "Rules:\nNP -> Det N\n");
    String expected = "Rules:\n\\textrm{NP} &\\longrightarrow\\ \\textrm{Det N}\\\\\n";
    String out = MainRunner.jvm(tmp.getRoot(), "", "scratch.ConvertRules");
    assertEquals(expected + "\n", out);
    assertEquals(expected, IO.f2s(new File(dir, "rules.tex")));
  }
}
