/*
 * Builds a PBS layout in a temporary folder and runs ev.ex.GetExecs in a separate JVM with
 * argument 7, which names the exec whose remote-execs file lists job 12.
 */
package ev.ex;

import static org.junit.Assert.assertEquals;

import java.io.File;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scratch.MainRunner;

public class GetExecsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Of the PBS files only the .o file of a listed job id counts, with its first directory line. */
  @Test
  public void listsExecDirsOfLaunchedJobs() throws Exception {
    File root = tmp.getRoot(), pbs = new File(root, "pbs-files"), ids = new File(root, "state/execs/7.exec");
    pbs.mkdirs();
    ids.mkdirs();
    IO.writeToDisk(new File(ids, "remote-execs"), "12\n");
    // Only the first directory line of pbs-1.o12 is expected; the .e12 file and job 13's .o file
    // are decoys that must not be reported.
    IO.writeToDisk(new File(pbs, "pbs-1.o12"), "start\nExecution directory: state/execs/5.exec\nExecution directory: x\n");
    IO.writeToDisk(new File(pbs, "pbs-1.e12"), "Execution directory: state/execs/err.exec\n");
    IO.writeToDisk(new File(pbs, "pbs-2.o13"), "Execution directory: state/execs/6.exec\n");
    assertEquals("Ids: [12]\nNIds: 1\nstate/execs/5.exec\n", MainRunner.jvm(root, "", "ev.ex.GetExecs", "7"));
  }
}
