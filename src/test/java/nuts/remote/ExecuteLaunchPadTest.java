package nuts.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scratch.MainRunner;

public class ExecuteLaunchPadTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Runs each pending (">") command of state/launchPad in turn and marks it with the execution
   * directory the command reports (RemoteFY, here on an empty deck: 1.exec, after the launcher's own
   * 0.exec), or UNK.
   */
  @Test
  public void runsPendingCommandsInTurn() throws Exception {
    File root = tmp.getRoot(), state = new File(root, "state");
    state.mkdir();
    IO.writeToDisk(new File(root, "deck"), "0*ace\n");
    IO.writeToDisk(new File(root, "notes"), "a\n\nb\n");
    IO.writeToDisk(new File(state, "launchPad"), "# queue\n > fun.RemoteFY -deckSpec deck\n"
        + "UNK:done before\n>scratch.RemoveEmptyLines notes\n");
    String out = MainRunner.jvm(root, "", "nuts.remote.ExecuteLaunchPad");
    assertTrue(out, out.startsWith("Execution directory: state/execs/0.exec\n"));
    assertEquals("# queue\n1.exec:fun.RemoteFY -deckSpec deck\nUNK:done before\nUNK:scratch.RemoveEmptyLines notes\n",
        IO.f2s(new File(state, "launchPad")));
    assertEquals("a\nb\n", IO.f2s(new File(root, "notes.remempty")));
  }

  /** With no java on the PATH every launch fails; each command is marked UNK once and the run ends. */
  @Test
  public void failedLaunchIsMarkedAndTheRunEnds() throws Exception {
    File root = tmp.getRoot(), state = new File(root, "state");
    state.mkdir();
    IO.writeToDisk(new File(state, "launchPad"), ">scratch.RemoveEmptyLines a\n>scratch.RemoveEmptyLines b\n");
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), "nuts.remote.ExecuteLaunchPad").directory(root)
        .redirectOutput(new File(root, "out")).redirectErrorStream(true);
    pb.environment().put("PATH", new File(root, "none").getPath());
    Process p = pb.start();
    boolean ended = p.waitFor(30, TimeUnit.SECONDS);
    p.destroyForcibly();
    assertTrue(ended);
    assertEquals("UNK:scratch.RemoveEmptyLines a\nUNK:scratch.RemoveEmptyLines b\n",
        IO.f2s(new File(state, "launchPad")));
  }
}
