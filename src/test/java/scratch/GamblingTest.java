package scratch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GamblingTest {
  /** A fair walk from 3 reaches 5 before 0 with probability 3/5. */
  @Test
  public void winsThreeFifths() throws Exception {
    assertEquals(0.6, Double.parseDouble(MainRunner.out(() -> Gambling.main(new String[0])).trim()), 0.05);
  }
}
