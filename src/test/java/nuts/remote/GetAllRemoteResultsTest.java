package nuts.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scratch.MainRunner;

public class GetAllRemoteResultsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Of the launched execs listed, only those containing a filter are downloaded, each by a child
   * GetRemoteResults; once the kill is confirmed, each downloaded exec is sent a kill file.
   */
  @Test
  public void downloadsFilteredExecsAndKillsThem() throws Exception {
    File root = tmp.newFolder("here"), cluster = tmp.newFolder("cluster");
    for (String exec : new String[] { "gp474-a", "gp474-b", "gp475-a" }) {
      new File(cluster, exec).mkdir();
      IO.writeToDisk(new File(cluster, exec + "/options.map"), "x\t" + exec + "\n");
    }
    new File(root, "state").mkdir();
    IO.writeToDisk(new File(root, LaunchLargeExperiment.LAUNCH_EXECS.getPath()),
        cluster + "/gp474-a\n\n" + cluster + "/gp474-b\n" + cluster + "/gp475-a\n");
    MainRunner.jvm(root, "y\n", "nuts.remote.GetAllRemoteResults", "-filters", "474", "-killAfterDownload", "true");
    assertEquals("x\tgp474-b\n", IO.f2s(new File(root, "state/remote/gp474-b/options.map")));
    assertEquals("[gp474-a, gp474-b]", IO.ls(new File(root, "state/remote")).toString().replace(root + "/state/remote/", ""));
    assertTrue(new File(cluster, "gp474-a/kill").exists());
    assertFalse(new File(cluster, "gp475-a/kill").exists());
  }
}
