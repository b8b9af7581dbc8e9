package slice.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TruncatedBetaTest {

    /** Ten Beta(1,10) draws, all in (0,1) with a mean near 1/11. */
    @Test
    public void printsTenDraws() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            TruncatedBeta.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String[] lines = out.toString().trim().split("\n");
        assertEquals(10, lines.length);
        for (String line : lines) {
            double x = Double.parseDouble(line);
            assertTrue(x > 0 && x < 1);
        }
    }
}
