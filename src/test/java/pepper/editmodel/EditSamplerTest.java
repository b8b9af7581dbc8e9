package pepper.editmodel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import scratch.MainRunner;

public class EditSamplerTest {

	/**
	 * Each context's prior is Dirichlet(1, 1) over {identity, one edit}, so every draw sums to 1
	 * and the average of 100 independent draws is near 1/2 (sd 0.03).
	 */
	@Test
	public void mainAveragesIndependentPriorDraws() throws Exception {
		String[] lines = MainRunner.out(() -> EditSampler.main(new String[0])).trim().split("\\s+");
		assertEquals(4, lines.length);
		double a2a = Double.parseDouble(lines[0]), a2b = Double.parseDouble(lines[1]);
		double b2b = Double.parseDouble(lines[2]), b2c = Double.parseDouble(lines[3]);
		assertEquals(1.0, a2a + a2b, 1e-9);
		assertEquals(1.0, b2b + b2c, 1e-9);
		assertEquals(0.5, a2a, 0.15);
		assertEquals(0.5, b2b, 0.15);
	}
}
