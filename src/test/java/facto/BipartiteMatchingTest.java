package facto;

import static org.junit.Assert.*;

import org.junit.Test;

import scratch.MainRunner;

public class BipartiteMatchingTest {

	/** main enumerates every size up to 11 (lazily); a 2x2 table gives Z = ad + bc and posterior ad / Z. */
	@Test
	public void mainAndExactPosteriors() throws Exception {
		String out = MainRunner.out(() -> BipartiteMatching.main(new String[0]));
		assertTrue(out.startsWith("Size=0\nTime="));
		assertTrue(out.contains("Partition fct=1.0\nPosteriors=[]\nSize=1"));
		assertTrue(out.contains("Size=11\n"));

		BipartiteMatching m = new BipartiteMatching(new double[][] { { 1, 2 }, { 3, 4 } });
		assertEquals(1 * 4 + 2 * 3, m.partitionFct, 1e-12);
		assertEquals(0.4, m.posteriors[0][0], 1e-12);
		assertEquals(0.6, m.posteriors[1][0], 1e-12);
	}
}
