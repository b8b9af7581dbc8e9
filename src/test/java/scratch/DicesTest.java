package scratch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DicesTest {
  /** The sum of 1000 faces 0..5 spreads over many residues, so about 1/19 of the trials divide by 19. */
  @Test
  public void fractionNearOneNineteenth() throws Exception {
    double fraction = Double.parseDouble(MainRunner.out(() -> Dices.main(new String[0])).trim());
    assertEquals(1.0 / 19, fraction, 0.012);
  }
}
