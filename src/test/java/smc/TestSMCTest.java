/*
 * Runs TestSMC.main on a 20-step setup and checks that it logs one finite estimate and true value
 * per step.
 */
package smc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import scratch.MainRunner;

public class TestSMCTest {
	@Test
	public void logsOneFiniteEstimatePerStep() throws Exception {
		// These variance settings, 100 particles and T = 20 steps are the run under test.
		String out = MainRunner.out(() -> TestSMC.main(new String[] { "-varOne", "5", "-varV", "10", "-varW", "1",
				"-N", "100", "-T", "20" }));
		// Each match is one step's logged pair; a value like NaN or Infinity parses but fails
		// isFinite.
		Matcher m = Pattern.compile("Estimate=(\\S+) Actual=(\\S+)").matcher(out);
		int steps = 0;
		for (; m.find(); steps++) {
			assertTrue(Double.isFinite(Double.parseDouble(m.group(1))));
			assertTrue(Double.isFinite(Double.parseDouble(m.group(2))));
		}
		// The step count must equal -T.
		assertEquals(20, steps);
	}
}
