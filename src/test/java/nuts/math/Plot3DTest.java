/*
 * Runs the Plot3D program in a child JVM, then checks both the PDF it leaves and the matrix R was
 * given.
 */
package nuts.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scratch.MainRunner;

public class Plot3DTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The Tester's x + y^2 is drawn to out.pdf, and the matrix R draws holds f(x[i], y[j]) at (i, j)
   * although matrix() fills by column.
   */
  @Test
  public void mainDrawsTheGridUntransposed() throws Exception {
    Plot2DTest.assumeR();
    MainRunner.jvm(tmp.getRoot(), "", "nuts.math.Plot3D");
    File pdf = new File(tmp.getRoot(), "state/execs/0.exec/out.pdf");
    assertTrue(IO.f2s(pdf).startsWith("%PDF"));
    // The R script is found by scanning the system temp directory for an r-temp folder whose
    // script.r names this run's PDF, so folders left by other runs are passed over.
    File rDir = null;
    for (File d : new File(System.getProperty("java.io.tmpdir")).listFiles())
      if (d.getName().startsWith("r-temp") && new File(d, "script.r").exists()
          && IO.f2s(new File(d, "script.r")).contains(pdf.getAbsolutePath()))
        rDir = d;
    // check.r sources only the script lines that define data_ vectors and z, then compares z with
    // outer(data_x, data_y, ...), which puts f(x[i], y[j]) at row i, column j. A transposed matrix
    // fails all.equal.
    IO.writeToDisk(new File(rDir, "check.r"), "source(textConnection(grep('^data_|^z', readLines('script.r'), value=TRUE)))\n"
        + "cat(isTRUE(all.equal(z, outer(data_x, data_y, function(x, y) x + y^2))))\n");
    // The call is given rDir so that readLines('script.r') in check.r finds the script; the
    // expected output is the single word cat prints.
    assertEquals("TRUE", IO.call("Rscript check.r", null, rDir));
  }
}
