package nuts.math;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import nuts.io.IO;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scratch.MainRunner;

public class Plot2DTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Skips the calling test when the R command (Debian's r-base-core) is absent. */
  public static void assumeR() throws InterruptedException {
    try {
      Assume.assumeTrue(new ProcessBuilder("R", "--version").start().waitFor() == 0);
    } catch (IOException e) {
      Assume.assumeNoException(e);
    }
  }

  /** The Tester's two series come out as a PDF that R draws in the execution directory. */
  @Test
  public void mainDrawsPdfThroughR() throws Exception {
    assumeR();
    MainRunner.jvm(tmp.getRoot(), "", "nuts.math.Plot2D");
    assertTrue(IO.f2s(new File(tmp.getRoot(), "state/execs/0.exec/output.pdf")).startsWith("%PDF"));
  }
}
