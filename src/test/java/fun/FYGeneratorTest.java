package fun;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import org.junit.Test;

import scratch.MainRunner;

public class FYGeneratorTest {
  /** Prints 2^0 .. 2^99 three to a row, exactly even past 2^62 where a long overflows. */
  @Test
  public void printsPowersOfTwo() throws Exception {
    String[] values = MainRunner.out(() -> FYGenerator.main(new String[0])).split("( & | \\\\\\\\\n)");
    assertEquals(100, values.length);
    for (int i = 0; i < 100; i++) assertEquals(BigInteger.ONE.shiftLeft(i).toString(), values[i].trim());
  }
}
