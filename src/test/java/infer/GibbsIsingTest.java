package infer;

import static org.junit.Assert.*;

import org.junit.Test;

import scratch.MainRunner;

public class GibbsIsingTest {

	/** Naive and structured Gibbs on main's 4x4 grid both end close to the exact posterior of edge (0,1). */
	@Test
	public void mainApproachesExactEdgePosterior() throws Exception {
		String[] lines = MainRunner.out(() -> GibbsIsing.main(new String[0])).split("\n");
		assertEquals("Naive Gibbs", lines[1]);
		assertEquals("Structured Gibbs", lines[7]);
		for (int i : new int[] { 6, 12 }) {
			assertTrue(lines[i], lines[i].startsWith("iter=5000\tL1 edge error="));
			assertTrue(lines[i], Double.parseDouble(lines[i].split("=")[2]) < 0.08);
		}
	}
}
