/*
 * Each of the eleven lines DurantKerner.main prints pairs a root with the polynomial's value
 * there. Both parts of that value must be within 1e-9 of zero, and the real root must appear.
 */
package poly;

import static org.junit.Assert.*;

import org.junit.Test;

import scratch.MainRunner;

public class DurantKernerTest {

	/** Eleven roots of (z^3-3z^2+3z-5)(z^8+z^4+1), each with |p(root)| near 0. */
	@Test
	public void findsAllElevenRoots() throws Exception {
		String[] lines = MainRunner.out(() -> DurantKerner.main(new String[0])).trim().split("\n");
		assertEquals(11, lines.length);
		boolean realRoot = false;
		for (String line : lines) {
			String[] rootAndValue = line.split(" : ");
			// Splitting on " + " or " - " leaves the real part and the imaginary part with its
			// trailing i. The sign is lost, which the zero check does not need.
			String[] value = rootAndValue[1].split(" [+-] ");
			assertEquals(line, 0, Double.parseDouble(value[0]), 1e-9);
			assertEquals(line, 0, Double.parseDouble(value[1].replace("i", "")), 1e-9);
			// the real root 1 + 4^(1/3)
			if (rootAndValue[0].startsWith("2.58740105")) realRoot = true;
		}
		assertTrue(realRoot);
	}
}
