package pepper.editmodel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import scratch.MainRunner;

public class BayesRiskMinimizerTest {
  /** main prints the kitten/sitting distance; the minimizer picks the word closest to all others. */
  @Test
  public void levenshteinAndMedoid() throws Exception {
    assertEquals("Dist:3.0\n", MainRunner.out(() -> BayesRiskMinimizer.main(new String[0])));
    assertEquals("abcd", new BayesRiskMinimizer().findBestWord(new String[] { "abxy", "abcd", "abcx", "zbcd" }));
  }
}
