package scratch;

import static org.junit.Assert.assertEquals;

import java.io.File;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogFLTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** x is scaled by its maximum 4 before the log; the pair with a zero is skipped. */
  @Test
  public void logLogPairs() throws Exception {
    File in = tmp.newFile();
    IO.writeToDisk(in, "1 2\n4 8\n0 3\n");
    String out = MainRunner.out(() -> LogFL.main(new String[] {in.getPath()}));
    assertEquals(Math.log(0.25) + " " + Math.log(2) + "\n0.0 " + Math.log(8) + "\n", out);
  }
}
