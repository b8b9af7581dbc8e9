package sgi;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ScoreFctTest {

	/** b and e are collapsed, c becomes a nonterminal leaf. */
	@Test
	public void extractsTheTreelet() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			ScoreFct.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String[] lines = out.toString().trim().split("\n");
		assertEquals("s trs:[(c h i)]", lines[1]);
		assertEquals("(a d f g c )", lines[2]);
	}
}
