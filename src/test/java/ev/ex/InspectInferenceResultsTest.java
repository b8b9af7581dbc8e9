/*
 * Places a results.csv under e/745.exec/results in the temporary root and runs
 * ev.ex.InspectInferenceResults in a separate JVM from the here subfolder, with -scpStr naming e/
 * as the source.
 */
package ev.ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import nuts.io.IO;
import nuts.math.Plot2DTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scratch.MainRunner;

public class InspectInferenceResultsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Each exec's results.csv is copied (from a local folder here) and plotted for its tree size. */
  @Test
  public void downloadsAndPlotsEachExec() throws Exception {
    Plot2DTest.assumeR();
    // Working from a subfolder keeps the run's state/execs output apart from the e tree it reads.
    File root = tmp.newFolder("here"), results = new File(tmp.getRoot(), "e/745.exec/results");
    results.mkdirs();
    String csv = "Method,IterScale,Value\nSMC,1,0.5\nSMC,1,0.7\nSMC,2,0.3\nMCMC,1,0.9\n";
    IO.writeToDisk(new File(results, "results.csv"), csv);
    MainRunner.jvm(root, "", "ev.ex.InspectInferenceResults", "-scpStr", tmp.getRoot() + "/e/");
    File data = new File(root, "state/execs/0.exec/downloadedData");
    // The CSV must arrive unchanged under a name that joins the exec name and the file name, and
    // the -10 plot must start with the PDF header.
    assertEquals(csv, IO.f2s(new File(data, "745.exec.results.csv")));
    assertTrue(IO.f2s(new File(data, "745.exec.results-10.pdf")).startsWith("%PDF"));
  }
}
