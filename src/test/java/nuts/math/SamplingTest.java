package nuts.math;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Random;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;
import org.junit.Test;

public class SamplingTest {

    /** Unnormalised weights; a zero weight is never drawn. */
    @Test
    public void sampleFollowsUnnormalisedWeights() {
        Random rand = new Random(1);
        int[] counts = new int[3];
        for (int i = 0; i < 10000; i++) {
            counts[Sampling.sample(rand, Arrays.asList(3.0, 0.0, 1.0))]++;
        }
        assertEquals(0, counts[1]);
        assertEquals(0.75, counts[0] / 10000.0, 0.02);
    }

    /**
     * mhRatio describes the proposal just drawn, so proposed() comes first; a ratio of 0 returns
     * initial() and records 0, a ratio of 1 returns the proposal and records 1.
     */
    @Test
    public void metropolisHastingsDrawsBeforeReadingTheRatio() {
        final double[] ratio = { 0.0 };
        Sampling.Proposal<String> proposal = new Sampling.Proposal<String>() {
            private String current = "init";

            public String proposed() {
                current = "proposed";
                return current;
            }

            public double mhRatio() {
                return current.equals("proposed") ? ratio[0] : Double.NaN;
            }

            public String initial() {
                return "init";
            }
        };
        SummaryStatistics stats = new SummaryStatistics();
        Random rand = new Random(1);
        assertEquals("init", Sampling.metropolisHastingsStep(rand, proposal, stats));
        ratio[0] = 1.0;
        assertEquals("proposed", Sampling.metropolisHastingsStep(rand, proposal, stats));
        assertEquals(2, stats.getN());
        assertEquals(0.5, stats.getMean(), 0.0);
    }
}
