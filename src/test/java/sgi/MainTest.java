package sgi;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import nuts.io.IO;

import org.junit.Test;

import scratch.MainRunner;

public class MainTest {

	/**
	 * The English labels (S, VB) do not occur in the Chinese trees; every datum is still scored,
	 * and with the inside scores computed, rules with synced children are sampled below the root.
	 */
	@Test
	public void samplesRuleMatchesOverBothTreebanks() throws Exception {
		File zh = File.createTempFile("zhtrees", ".mrg");
		File en = File.createTempFile("entrees", ".mrg");
		zh.deleteOnExit();
		en.deleteOnExit();
		IO.writeToDisk(zh, "( (IP (NP (NN a)) (VP (VV b) (NP (NN c)))) )\n( (IP (NP (NN d)) (VP (VV e))) )\n");
		IO.writeToDisk(en, "( (S (NP (NN x)) (VP (VB y) (NP (NN z)))) )\n( (S (NP (NN u)) (VP (VB v))) )\n");
		PrintStream oldErr = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err));
		String text;
		try {
			text = MainRunner.out(() -> Main.main(new String[] { zh.getPath(), en.getPath() }));
		} finally {
			System.setErr(oldErr);
		}
		assertEquals("", err.toString());
		assertTrue(text, text.startsWith("..Index sizes:8,10"));
		assertEquals(20, text.split("tree sizes:").length - 1);
		assertTrue(text, text.matches("(?s).*applied @ \\([1-9]\\d*, [1-9]\\d*\\).*"));
	}
}
