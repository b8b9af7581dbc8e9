package infer;

import static org.junit.Assert.*;

import nuts.math.Graphs;

import org.junit.Test;

public class Exact2DIsingTest {

	/** logZ is log 16 on main's 2x2 all-ones grid, and equals a brute-force sum on a 3x3 grid with attractive potentials. */
	@Test
	public void logZMatchesEnumeration() {
		assertEquals(Math.log(16), new Exact2DIsing(2, new double[][] { { 1, 1 }, { 1, 1 } }).logZ(), 1e-12);
		double[][] pot = { { 2, 0.5 }, { 0.5, 3 } };
		int L = 3;
		double z = 0;
		for (int code = 0; code < 1 << (L * L); code++) {
			int[] x = Graphs.Grid.int2coord(code, L * L, 2);
			double w = 1;
			for (int r = 0; r < L; r++)
				for (int c = 0; c < L; c++) {
					if (c + 1 < L) w *= pot[x[r * L + c]][x[r * L + c + 1]];
					if (r + 1 < L) w *= pot[x[r * L + c]][x[(r + 1) * L + c]];
				}
			z += w;
		}
		assertEquals(Math.log(z), new Exact2DIsing(L, pot).logZ(), 1e-10);
	}
}
