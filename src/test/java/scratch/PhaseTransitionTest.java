package scratch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PhaseTransitionTest {
  /** Each line alpha,E[K] for N = 200 matches the closed form sum over i < N of alpha / (alpha + i). */
  @Test
  public void expectedTablesMatchClosedForm() throws Exception {
    String[] lines = MainRunner.out(() -> PhaseTransition.main(new String[0])).split("\n");
    assertEquals(2000, lines.length, 1);
    for (String line : lines) {
      double alpha = Double.parseDouble(line.split(",")[0]), expected = 0;
      for (int i = 0; i < 200; i++) expected += alpha / (alpha + i);
      assertEquals(line, expected, Double.parseDouble(line.split(",")[1]), 1e-9 * expected);
    }
  }
}
