/*
 * Writes one tab-separated curve file into each of two folders and checks the n and mean of the
 * m2o and m2m summaries CompilePOSResults.main prints.
 */
package scratch;

import static org.junit.Assert.assertTrue;

import java.io.File;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompilePOSResultsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Only the last line of each curve counts: m2m 0.25 and 0.5, m2o 0.5 and 0.75. */
  @Test
  public void summarizesLastLines() throws Exception {
    File d1 = tmp.newFolder("d1"), d2 = tmp.newFolder("d2");
    IO.writeToDisk(new File(d1, "curve"), "1\t2\t0.1\t0.1\n2\t3\t0.25\t0.5\n");
    IO.writeToDisk(new File(d2, "curve"), "1\t2\t0.5\t0.75\n");
    String out = MainRunner.out(() -> CompilePOSResults.main(new String[] {d1.getPath(), d2.getPath()}));
    // m2o is printed first, so the text before "m2m:" is its block and the rest belongs to m2m.
    String m2o = out.substring(0, out.indexOf("m2m:")), m2m = out.substring(out.indexOf("m2m:"));
    assertTrue(out, m2o.startsWith("m2o:") && m2o.contains("n: 2") && m2o.contains("mean: 0.625"));
    assertTrue(out, m2m.contains("n: 2") && m2m.contains("mean: 0.375"));
  }
}
