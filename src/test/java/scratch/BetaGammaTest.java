/*
 * For each "MC:" line in BetaGamma.main's output, reads the "Analytic:" value on the next line and
 * requires the two within 0.005. Exactly ten such pairs must occur.
 */
package scratch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BetaGammaTest {
  /** Each Monte Carlo Laplace transform of Gamma(a+b)*Beta(a,b) matches the Gamma(k) one. */
  @Test
  public void monteCarloMatchesAnalytic() throws Exception {
    String[] lines = MainRunner.out(() -> BetaGamma.main(new String[0])).split("\n");
    int checked = 0;
    for (int i = 0; i < lines.length; i++) {
      if (lines[i].startsWith("MC:")) {
        double mc = Double.parseDouble(lines[i].substring(3));
        double analytic = Double.parseDouble(lines[i + 1].substring("Analytic:".length()));
        assertEquals(analytic, mc, 0.005);
        checked++;
      }
    }
    assertEquals(10, checked);
  }
}
