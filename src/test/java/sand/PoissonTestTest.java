package sand;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import scratch.MainRunner;

/**
 * PoissonTest.kernel fixes its row normalisers at first use, so the run with the example rates
 * goes before the test that changes them (methods in name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PoissonTestTest {

    /** Both kinds of bounds end with a complete sample and an estimate. */
    @Test
    public void samplesWithFirstAndSecondOrderBounds() throws Exception {
        for (String secondOrder : new String[] { "false", "true" }) {
            String out = MainRunner.out(() -> PoissonTest.main(new String[] { "2", "5", "1.0", "0.5", secondOrder }));
            assertTrue(out, out.contains("Final approx size: "));
            assertTrue(out.matches("(?s).*Result: [0-9.]+\\s*"));
        }
    }

    /** The chain starts in state 0, so with rate 0 + m*0 the first observation is 0. */
    @Test
    public void startStateEmitsTheFirstObservation() {
        PoissonKernel.rateAdd = 0.0;
        PoissonKernel.rateMultiplier = 3.0;
        PoissonTest test = new PoissonTest();
        for (int i = 0; i < 20; i++) {
            test.generate();
            assertEquals(0, test.observations[0]);
        }
    }

    /** Truncation renormalises each row, so the escaped mass is 0 and the sampler's bounds meet. */
    @Test
    public void truncatedRowsSumToOne() {
        PoissonKernel.rateAdd = 3.0;
        PoissonKernel.rateMultiplier = 0.9;
        TransitionKernel kernel = new TruncatedKernel(new PoissonKernel(), 20);
        for (int c : new int[] { 0, 19 }) {
            double sum = 0;
            for (int n = 0; n < 20; n++) sum += kernel.pr(c, n);
            assertEquals(1.0, sum, 1e-12);
        }
        assertEquals(Math.exp(-3.9) * 3.9 * 3.9 / 2, new PoissonKernel().pr(1, 2), 1e-15);
    }
}
