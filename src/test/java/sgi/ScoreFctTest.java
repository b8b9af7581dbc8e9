package sgi;

import static org.junit.Assert.*;

import org.junit.Test;

import scratch.MainRunner;

public class ScoreFctTest {

	/** b and e are collapsed, c becomes a nonterminal leaf. */
	@Test
	public void extractsTheTreelet() throws Exception {
		String[] lines = MainRunner.out(() -> ScoreFct.main(new String[0])).trim().split("\n");
		assertEquals("s trs:[(c h i)]", lines[1]);
		assertEquals("(a d f g c )", lines[2]);
	}
}
