package sgi;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class HierarchicalAlignerTest {

	/** Under the uniform score the root pair has 3 rule matches: no sync, B~C and E~C. */
	@Test
	public void samplesAnAlignmentOfTheDemoTrees() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			HierarchicalAligner.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String[] lines = out.toString().trim().split("\n");
		assertTrue(lines[0], lines[0].startsWith("[(A ") && lines[0].contains(" applied @ (0, 0)"));
		assertEquals("3.0", lines[1]);
	}
}
