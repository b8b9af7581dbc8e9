package scratch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShrinkingBallsTest {
  /** The radius of a uniform point in the quarter disc has density 2r, so E[log r] = -1/2. */
  @Test
  public void meanLogRadiusIsMinusHalf() throws Exception {
    String out = MainRunner.out(() -> ShrinkingBalls.main(new String[0])).trim();
    assertTrue(out, out.startsWith("Exp = "));
    assertEquals(-0.5, Double.parseDouble(out.substring("Exp = ".length())), 0.03);
  }
}
