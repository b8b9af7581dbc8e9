package scratch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BrownianMotionTest {
  /**
   * For a Brownian motion leaving (-b, a), a E[T; upper exit] + b E[T; lower exit]
   * = ab (a^2 + 4ab + b^2) / (3 (a + b)), which is 58.75 for a = 5, b = 3.
   */
  @Test
  public void meanMatchesExitTimeFormula() throws Exception {
    String out = MainRunner.out(() -> BrownianMotion.main(new String[0])).trim();
    assertEquals("(5.0,3.0) -> ", out.substring(0, out.indexOf("->") + 3));
    assertEquals(58.75, Double.parseDouble(out.substring(out.indexOf("->") + 3)), 10);
  }
}
