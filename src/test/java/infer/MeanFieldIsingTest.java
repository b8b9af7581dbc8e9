package infer;

import static org.junit.Assert.*;

import org.junit.Test;

import scratch.MainRunner;

public class MeanFieldIsingTest {

	/**
	 * main's lower bounds on log Z rise from naive to chain to comb mean field, all below the exact
	 * value; the structured ones get edge (0,1) close, naive mean field breaks the symmetry.
	 */
	@Test
	public void mainBoundsLogZ() throws Exception {
		String[] lines = MainRunner.out(() -> MeanFieldIsing.main(new String[0])).split("\n");
		double exact = Double.parseDouble(lines[0].substring("Exact logZ=".length()));
		double[] logZ = new double[3], error = new double[3];
		for (int i = 0; i < 3; i++) {
			String[] f = lines[5 + 5 * i].split("[=\t ]");
			assertEquals("20", f[1]);
			logZ[i] = Double.parseDouble(f[3]);
			error[i] = Double.parseDouble(f[f.length - 1]);
		}
		assertTrue(logZ[0] < logZ[2] && logZ[2] < logZ[1] && logZ[1] < exact && logZ[0] > exact - 1.5);
		assertTrue(error[0] > 0.2 && error[1] < 0.05 && error[2] < 0.05);
	}
}
