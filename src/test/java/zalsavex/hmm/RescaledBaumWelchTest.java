/*
 * Runs RescaledBaumWelch.main and requires its whole output to be one "time: number" line.
 */
package zalsavex.hmm;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import scratch.MainRunner;

public class RescaledBaumWelchTest {

	@Test
	public void mainTimesTheForwardBackward() throws Exception {
		String out = MainRunner.out(() -> RescaledBaumWelch.main(new String[0]));
		assertTrue(out, out.trim().matches("time: [0-9.]+"));
	}
}
