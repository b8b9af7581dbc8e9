package nuts.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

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
}
