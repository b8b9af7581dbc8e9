/*
 * Runs the stick-breaking step of DPMSample against a one-dimensional prior, then fills in one
 * data point and checks how the sample prints.
 */
package slice.stickrep;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import slice.likelihood.NormalLocation;

public class DPMSampleTest {

    /** Sticks are broken, each with a location from the prior, until less than u is left. */
    @Test
    public void ensureEnoughSticksBreaksUntilBelowU() {
        DPMSample<NormalLocation, List<Double>> sample = new DPMSample<NormalLocation, List<Double>>();
        // Seeded with 1, so the number of sticks broken and the drawn locations repeat on every
        // run.
        final Random rand = new Random(1);
        // Each location has a single coordinate drawn from a standard Gaussian and a fixed second
        // entry of 1.0.
        LocationDistribution<NormalLocation, List<Double>> prior = new LocationDistribution<NormalLocation, List<Double>>() {
            public NormalLocation sample(Random r) {
                return new NormalLocation(Arrays.asList(r.nextGaussian()), Arrays.asList(1.0));
            }
        };
        sample.ensureEnoughSticks(0.01, prior, rand);
        Sticks sticks = sample.getSticks();
        assertTrue(sticks.remainingStickLength() < 0.01);
        // One location parameter must exist per stick, so the two lists stay index-aligned.
        assertEquals(sticks.nSticks(), sample.getLocationParams().size());

        sample.setData(Arrays.asList(Arrays.asList(0.0)));
        // Indicator 0 assigns the only point to stick 0, which is why it prints under "Stick 0".
        sample.setIndicators(Arrays.asList(0));
        String text = sample.toString();
        assertTrue(text, text.startsWith("Stick 0, length: "));
        // Only the prefix and the minus sign are checked, because the log value depends on the
        // random location.
        assertTrue(text, text.contains("\tPoint 0, value: [0.0], log p(y|loc) propto -"));
    }
}
