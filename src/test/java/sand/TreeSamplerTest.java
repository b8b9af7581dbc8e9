package sand;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TreeSamplerTest {

    /**
     * The root, nine hidden nodes and their nine emission leaves; given observations of 8 to 19
     * the hidden states stay far below the truncation.
     */
    @Test
    public void samplesTheWholeChain() {
        PoissonKernel.rateAdd = 1.0;
        PoissonKernel.rateMultiplier = 0.9;
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            TreeSampler.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String[] lines = out.toString().trim().split("\n");
        assertEquals("Starting to sample...", lines[0]);
        assertEquals(20, lines.length);
        for (int i = 1; i < lines.length; i++) {
            assertTrue(lines[i], Integer.parseInt(lines[i].replaceAll("[ +|-]", "")) < 100);
        }
    }
}
