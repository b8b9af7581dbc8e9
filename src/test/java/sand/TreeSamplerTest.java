package sand;

import static org.junit.Assert.*;

import org.junit.Test;

import scratch.MainRunner;

public class TreeSamplerTest {

    /**
     * The root, ten hidden nodes and their ten emission leaves, one per observation; given
     * observations of 8 to 19 the hidden states stay far below the truncation.
     */
    @Test
    public void samplesTheWholeChain() throws Exception {
        PoissonKernel.rateAdd = 1.0;
        PoissonKernel.rateMultiplier = 0.9;
        String[] lines = MainRunner.out(() -> TreeSampler.main(new String[0])).trim().split("\n");
        assertEquals("Starting to sample...", lines[0]);
        assertEquals(22, lines.length);
        for (int i = 1; i < lines.length; i++) {
            assertTrue(lines[i], Integer.parseInt(lines[i].replaceAll("[ +|-]", "")) < 100);
        }
    }
}
