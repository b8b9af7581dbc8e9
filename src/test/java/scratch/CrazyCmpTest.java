/*
 * Writes a segmentation file and two phrase tables to temporary files, runs CrazyCmp.main on them,
 * and compares the number after "Answer: " with a hand-computed distance.
 */
package scratch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CrazyCmpTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private String file(String contents) throws Exception {
    File result = tmp.newFile();
    IO.writeToDisk(result, contents);
    return result.getPath();
  }

  /**
   * Segments a and b have weight 1/2; only a differs (A: 1 vs 1/4, A2: 0 vs 3/4), giving
   * 0.5*((sqrt(.5)-sqrt(.125))^2 + .375) = 0.25.
   */
  @Test
  public void hellingerDistanceOfTwoTables() throws Exception {
    String seg = file("| a | b | \n");
    // Each line is source ||| target ||| two fields ||| four numbers. The expected answer uses the
    // last number as the probability, so pt2 splits a's mass 0.25 and 0.75 between A and A2.
    String pt1 = file("a ||| A ||| 0 ||| 0 ||| 0 0 0 1\nb ||| B ||| 0 ||| 0 ||| 0 0 0 1\n");
    String pt2 = file("a ||| A ||| 0 ||| 0 ||| 0 0 0 0.25\na ||| A2 ||| 0 ||| 0 ||| 0 0 0 0.75\n"
        + "b ||| B ||| 0 ||| 0 ||| 0 0 0 1\n");
    String out = MainRunner.out(() -> CrazyCmp.main(new String[] {seg, pt1, pt2}));
    String answer = "Answer: ";
    assertTrue(out, out.contains(answer));
    assertEquals(0.25, Double.parseDouble(out.substring(out.indexOf(answer) + answer.length()).trim()), 1e-12);
  }
}
