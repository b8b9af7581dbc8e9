/*
 * Runs the flashcard program in a separate JVM on a one-card deck written under its fixed install
 * directory, feeds its prompts through stdin, then checks the printed quiz and the single new log
 * file. Log files present beforehand are recorded so that cleanup removes only what this run
 * added, and directories the test made are removed again.
 */
package scratch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nuts.io.IO;

import org.junit.Test;

public class FlashcardTest {
  /**
   * One card quizzed on its English field, answered "y": the hex references decode to Hanzi, the
   * deck empties and the log records the quiz. The cards live under the program's install path.
   */
  @Test
  public void quizOneCard() throws Exception {
    File install = new File("/Users/someuser/Documents/chinese/flashCards/"), log = new File(install, "log");
    File created = MainRunner.mkdirs(log);
    File cards = new File(install, "flashcard-test-cards.xml");
    List<File> before = Arrays.asList(log.listFiles());
    try {
      IO.writeToDisk(cards, "<cards>\n<CARD><a1>7</a1><a2>&#x4e2d; &#x6587;</a2>\n"
          + "<a3>zhongwen</a3><a4>Chinese</a4></CARD>\n</cards>\n");
      // The UTF-8 file encoding makes the child print the decoded Hanzi in the same encoding jvm
      // reads its output back in.
      String out = MainRunner.jvm(new File("."), "\ny\n", "-Dfile.encoding=UTF-8", "scratch.Flashcard", cards.getName(), "E");
      assertTrue(out, out.contains("Question   : Chinese\n"));
      assertTrue(out, out.contains("Answer was: 7\t中文\tzhongwen\tChinese\t\n"));
      assertTrue(out, out.contains("Good job!---0 left"));
      List<File> logs = new ArrayList<File>(Arrays.asList(log.listFiles()));
      logs.removeAll(before);
      assertEquals(1, logs.size());
      // Each log line starts with a number and a tab; stripping them leaves only the event names
      // to compare.
      String entries = IO.f2s(logs.get(0)).replaceAll("(?m)^[0-9]+\t", "");
      assertEquals("QUIZ STARTED " + cards + "\nASKING Chinese\nANSWER PRINTED\nSUCCESS\nEXIT\n", entries);
    } finally {
      cards.delete();
      for (File f : log.listFiles()) if (!before.contains(f)) f.delete();
      MainRunner.delete(log, created);
    }
  }
}
