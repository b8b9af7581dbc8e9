package scratch;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MonomerDimerTest {
  /** The standard and the Rao-Blackwellized dimer frequencies of main's 4x4 grid agree. */
  @Test
  public void samplersAgree() throws Exception {
    String[] lines = MainRunner.out(() -> MonomerDimer.main(new String[0])).trim().split("\n");
    String last = lines[lines.length - 1];
    assertTrue(last, last.startsWith("Mean absolute difference of the two: "));
    assertTrue(last, Double.parseDouble(last.split(": ")[1]) < 0.003);
  }
}
