package scratch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoverTimeTest {
  /** The mean cover time of the 20-cycle is n(n-1)/2 = 190. */
  @Test
  public void meanCoverTimeIsAbout190() throws Exception {
    String out = MainRunner.out(() -> CoverTime.main(new String[0]));
    String mean = out.substring(out.indexOf("Mean cover time: ") + "Mean cover time: ".length()).trim();
    assertEquals(190.0, Double.parseDouble(mean), 2.0);
  }
}
