package infer;

import static org.junit.Assert.*;

import org.junit.Test;

import scratch.MainRunner;

public class BAMFTest {

	/** main's free energy on the 4x4 grid settles just under the exact log Z, with edge (0,1) close. */
	@Test
	public void mainConvergesBelowExactLogZ() throws Exception {
		String[] lines = MainRunner.out(() -> BAMF.main(new String[0])).split("\n");
		double exact = Double.parseDouble(lines[0].substring("Exact logZ=".length()));
		String[] f = lines[4].split("[=\t ]");
		double logZ = Double.parseDouble(f[3]);
		assertEquals("20", f[1]);
		assertEquals(Double.parseDouble(lines[3].split("[=\t ]")[3]), logZ, 1e-9);
		assertTrue(logZ < exact && logZ > exact - 0.6);
		assertTrue(Double.parseDouble(f[f.length - 1]) < 0.05);
	}
}
