/*
 * Builds a state/remote tree with three result directories, runs AnalyzeCSVs in a child JVM, then
 * compares the summary CSV exactly and checks that one plot is a PDF.
 */
package nuts.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import nuts.io.IO;
import nuts.math.Plot2DTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scratch.MainRunner;

public class AnalyzeCSVsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Rows of the matching directories are grouped by (gen.nTaxa from options.map, Metric, Method
   * with LAZYSMC renamed SMC, IterScale); a directory the filter does not match is left out.
   */
  @Test
  public void summarizesMatchingDirectoriesAndPlots() throws Exception {
    Plot2DTest.assumeR();
    File root = tmp.getRoot(), a = new File(root, "state/remote/gp474-a"), b = new File(root, "state/remote/gp474-b"),
        other = new File(root, "state/remote/other");
    // All three directories get gen.nTaxa 10 and the same two rows, so other is left out only
    // because of its name.
    for (File d : new File[] { a, b, other }) {
      d.mkdirs();
      IO.writeToDisk(new File(d, "options.map"), "gen.nTaxa\t10\n");
      IO.writeToDisk(new File(d, "r.csv"), "Metric,Method,IterScale,Value\nRF,LAZYSMC,1,0.5\nRF,MCMC,2,0.25\n");
    }
    // b's file is replaced by one LAZYSMC row of 0.75, so the SMC group pools 0.5 from a and 0.75
    // from b: mean and median 0.625, sample sd sqrt(2 * 0.125^2 / 1) ≈ 0.1768, n 2. MCMC comes
    // from a alone.
    IO.writeToDisk(new File(b, "r.csv"), "Metric,Method,IterScale,Value\nRF,LAZYSMC,1,0.75\n");
    MainRunner.jvm(root, "", "nuts.remote.AnalyzeCSVs");
    File exec = new File(root, "state/execs/0.exec");
    assertEquals("gen.nTaxa,Metric,Method,IterScale,Value (mean),Value (med),Value (sd),Value (n)\n"
        + "10,RF,MCMC,2,0.25,0.25,0.0,1\n10,RF,SMC,1,0.625,0.625,0.1767766952966369,2\n",
        IO.f2s(new File(exec, "summary.csv")));
    // The plot file name joins the gen.nTaxa value and the Metric, here 10 and RF.
    assertTrue(IO.f2s(new File(exec, "plots/plot10_RF.pdf")).startsWith("%PDF"));
  }
}
