/*
 * Runs GetRemoteResults in a child JVM, giving a local folder as -scpStr. It checks that the
 * launch exec's folder, with its options.map and nested results, arrives under state/remote
 * without a kill file left behind.
 */
package nuts.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scratch.MainRunner;

public class GetRemoteResultsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** scp copies the exec folder from the remote location (a local folder here) into state/remote. */
  @Test
  public void copiesExecFolderIntoStateRemote() throws Exception {
    // The working folder and the cluster folder are siblings, so the copy under here cannot be
    // mistaken for the source.
    File root = tmp.newFolder("here"), remote = new File(tmp.getRoot(), "cluster/e/gp474-a/results");
    remote.mkdirs();
    IO.writeToDisk(new File(remote.getParentFile(), "options.map"), "gen.nTaxa\t10\n");
    IO.writeToDisk(new File(remote, "r.csv"), "Metric,Value\nRF,0.5\n");
    // The folder copied is the one named by -launchExec under the -scpStr location.
    MainRunner.jvm(root, "", "nuts.remote.GetRemoteResults", "-scpStr", tmp.getRoot() + "/cluster/e/",
        "-launchExec", "gp474-a");
    assertEquals("Metric,Value\nRF,0.5\n", IO.f2s(new File(root, "state/remote/gp474-a/results/r.csv")));
    assertEquals("gen.nTaxa\t10\n", IO.f2s(new File(root, "state/remote/gp474-a/options.map")));
    // This run must not write a kill file into the source folder.
    assertFalse(new File(remote.getParentFile(), "kill").exists());
  }
}
