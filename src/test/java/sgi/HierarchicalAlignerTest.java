package sgi;

import static org.junit.Assert.*;

import org.junit.Test;

import scratch.MainRunner;

public class HierarchicalAlignerTest {

	/** Under the uniform score the root pair has 3 rule matches: no sync, B~C and E~C. */
	@Test
	public void samplesAnAlignmentOfTheDemoTrees() throws Exception {
		String[] lines = MainRunner.out(() -> HierarchicalAligner.main(new String[0])).trim().split("\n");
		assertTrue(lines[0], lines[0].startsWith("[(A ") && lines[0].contains(" applied @ (0, 0)"));
		assertEquals("3.0", lines[1]);
	}
}
