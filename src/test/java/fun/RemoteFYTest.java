package fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scratch.MainRunner;

public class RemoteFYTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A deck of three cards, commands from stdin: two seen cards, then two hidden ones, the second
   * after a reshuffle, then exit. Each deck load draws the check number first.
   */
  @Test
  public void drawsSeenAndHiddenCards() throws Exception {
    IO.writeToDisk(new File(tmp.getRoot(), "deck"), "2*ace\nno star\n1*king\n");
    String out = MainRunner.jvm(tmp.getRoot(), "y2\nn2\nx\n", "fun.RemoteFY", "-deckSpec", "deck");
    assertEquals(out, 2, out.split("Check this random number is the same as your friend: ", -1).length - 1);
    assertEquals(out, 2, out.split("Current card: (ace|king)\n", -1).length - 1);
    assertEquals(out, 2, out.split("Current card: [?]{4}\n", -1).length - 1);
    int firstHidden = out.indexOf("Current card: ????"), reshuffle = out.indexOf("Reshuffling");
    assertTrue(out, firstHidden < reshuffle && reshuffle < out.lastIndexOf("Current card: ????"));
    assertTrue(out, new File(tmp.getRoot(), "state/execs").isDirectory());
  }
}
