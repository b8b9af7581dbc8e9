package scratch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RandomFactorizedIntegerTest {
  /** main draws 1e7 integers (about 11 s); 2e5 draws the same way are already uniform on 1..100. */
  @Test
  public void drawsAreUniformOn1To100() {
    RandomFactorizedInteger rfi = new RandomFactorizedInteger();
    int[] counts = new int[101];
    for (int i = 0; i < 200000; i++) counts[rfi.next()]++;
    assertEquals(0, counts[0]);
    for (int v = 1; v <= 100; v++) assertEquals("count of " + v, 2000, counts[v], 250);
  }
}
