/*
 * Runs the weight-grid program in its own JVM from a temporary folder and checks the
 * pepper/data/linesearch folder beside it: 64 files, plus the exact first and last of them.
 */
package scratch;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HACKTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Run from a directory beside pepper/data/linesearch, it writes the 64 weight files w0..w63. */
  @Test
  public void writesAllCombinations() throws Exception {
    File run = tmp.newFolder("run");
    // The output folder sits at the temp root beside run, not inside it, and must exist before the
    // program starts.
    File ls = new File(tmp.getRoot(), "pepper/data/linesearch");
    ls.mkdirs();
    MainRunner.jvm(run, "", "scratch.HACK");
    assertEquals(64, ls.list().length);
    assertEquals("INSERT\t-5\nDELETION\t-5\nSUBSTITUTION\t2\nSELFSUBSTITUTION\t2\nINSERTIONSTOP\t-2\n",
        new String(Files.readAllBytes(new File(ls, "w0").toPath()), "UTF-8"));
    assertEquals("INSERT\t-3\nDELETION\t-3\nSUBSTITUTION\t4\nSELFSUBSTITUTION\t4\nINSERTIONSTOP\t4\n",
        new String(Files.readAllBytes(new File(ls, "w63").toPath()), "UTF-8"));
  }
}
