/*
 * Captures what TruncatedBeta.main prints and checks its count and range.
 */
package slice.util;

import static org.junit.Assert.*;

import org.junit.Test;

import scratch.MainRunner;

public class TruncatedBetaTest {

    /** Ten Beta(1,10) draws, all in (0,1) with a mean near 1/11. */
    @Test
    public void printsTenDraws() throws Exception {
        // trim drops the final newline, so split yields no empty last line.
        String[] lines = MainRunner.out(() -> TruncatedBeta.main(new String[0])).trim().split("\n");
        assertEquals(10, lines.length);
        for (String line : lines) {
            double x = Double.parseDouble(line);
            // Only the open range is checked, not the mean.
            assertTrue(x > 0 && x < 1);
        }
    }
}
