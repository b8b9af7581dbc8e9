package scratch;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class DrunkBirdTest {
  /**
   * main's walk with fewer steps (10^4 instead of 10^7, which takes minutes): a 3-D walk returns
   * with probability 0.34 (Polya), so about two thirds get lost.
   */
  @Test
  public void aboutTwoThirdsGetLost() {
    Random rand = new Random(1);
    double lost = 0;
    for (int n = 0; n < 1000; n++)
      if (!DrunkBird.birdGetsLost(10000, rand)) lost++;
    assertEquals(0.67, lost / 1000, 0.05);
  }
}
