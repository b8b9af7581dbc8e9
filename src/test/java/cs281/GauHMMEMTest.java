package cs281;

import static org.junit.Assert.*;

import org.junit.Test;

import scratch.MainRunner;

public class GauHMMEMTest {

    /**
     * Reads the 15 values of test/hw5-1.data (about -1.3 and +1.3); EM separates the two means and
     * Viterbi puts 7 nodes in one state and 8 in the other.
     */
    @Test
    public void estimatesTwoMeans() throws Exception {
        String text = MainRunner.out(() -> GauHMMEM.main(new String[0]));
        assertTrue(text.contains("Iteration 9 is starting."));
        String mu = text.substring(text.indexOf("Estimate:")).split("\n")[2];
        String[] means = mu.replaceAll("Mu: \\[|\\]", "").split(", ");
        assertEquals(-1.27, Double.parseDouble(means[0]), 0.01);
        assertEquals(1.27, Double.parseDouble(means[1]), 0.01);
        String[] lines = text.trim().split("\n");
        assertEquals(8, lines[lines.length - 2].replaceAll("[^;]", "").length());
        assertEquals(7, lines[lines.length - 1].replaceAll("[^;]", "").length());
    }

    /**
     * Both leaves favour state 0 (mean -2), but the root's own value 2 favours state 1 so strongly
     * that the most likely configuration puts the root in state 1.
     */
    @Test
    public void maxConfWeighsTheRootObservation() {
        GauHMMEM em = new GauHMMEM(GauHMMEM.Param.symInitParam(0.1, 2, 1),
                new GauHMMEM.Observations(new double[] {2, -2, -2}));
        GauHMMEM.State conf = em.maxConf();
        assertEquals(1, conf.getHiddenStates(0));
        assertEquals(0, conf.getHiddenStates(1));
        assertEquals(0, conf.getHiddenStates(2));
    }
}
