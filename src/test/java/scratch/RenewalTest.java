package scratch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RenewalTest {
  /** The range of a simple walk grows like sqrt(8n/pi), so range/n after 9e6 steps is near 5e-4. */
  @Test
  public void rangeOverTimeShrinks() throws Exception {
    String[] lines = MainRunner.out(() -> Renewal.main(new String[0])).split("\n");
    assertEquals(10, lines.length);
    double last = Double.parseDouble(lines[9]);
    assertTrue(lines[9], 1e-4 < last && last < 2e-3);
  }
}
