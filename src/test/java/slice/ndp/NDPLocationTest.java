/*
 * Builds an NDPLocation from two unit-variance normals at -100 and 100, then checks that sampled
 * points split between the atoms by their weights and that the log-likelihood of one point matches
 * the weighted density.
 */
package slice.ndp;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import slice.likelihood.NormalLocation;

public class NDPLocationTest {

    /**
     * Two well separated atoms with weights 0.5 and 0.25: draws come from both, in proportion
     * 2:1, and the log-likelihood is the log of the weighted mixture.
     */
    @Test
    public void samplesAndScoresTheMixture() {
        NormalLocation low = new NormalLocation(Arrays.asList(-100.0), Arrays.asList(1.0));
        NormalLocation high = new NormalLocation(Arrays.asList(100.0), Arrays.asList(1.0));
        NDPLocation<NormalLocation, List<Double>> location = NDPLocation.createNDPLocationFromVs(
                Arrays.asList(low, high), Arrays.asList(0.5, 0.5));
        assertEquals(2, location.truncation());

        Random rand = new Random(1);
        int nLow = 0;
        for (int i = 0; i < 100; i++) {
            DistributionToken<List<Double>> token = location.sample(rand);
            // Each token holds 20 points, so 100 tokens give the 2000 points counted below, of
            // which about two thirds should be low.
            assertEquals(20, token.size());
            for (int p = 0; p < token.size(); p++)
                if (token.getPoint(p).get(0) < 0) nLow++;
        }
        assertEquals(2.0 / 3, nLow / 2000.0, 0.03);

        DistributionToken<List<Double>> one = new DistributionToken<List<Double>>(
                Arrays.asList(Arrays.asList(-100.0)), Arrays.asList(0), 2);
        // One point at -100 taken from atom 0: a standard normal's density at its mean is
        // 1/sqrt(2π), times weight 0.5, while high adds practically nothing at distance 200.
        assertEquals(Math.log(0.5 / Math.sqrt(2 * Math.PI)), location.unnormLoglikelihood(one), 1e-9);
    }
}
