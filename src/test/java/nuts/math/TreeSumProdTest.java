/*
 * Runs TreeSumProd.main with stdout captured by MainRunner.out and stderr redirected to a buffer.
 * It then parses numbers from the printed lines and checks the pass messages and the absence of
 * warnings.
 */
package nuts.math;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import scratch.MainRunner;

public class TreeSumProdTest {

	/** main's own checks pass, logZ of the 4-chain is log 16, and the HMM likelihood and edge posteriors agree with RescaledBaumWelch. */
	@Test
	public void mainChecksPass() throws Exception {
		PrintStream oldErr = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// Stderr is swapped for a buffer so that warnings from main can be asserted absent; the
		// finally block restores it even if main throws.
		System.setErr(new PrintStream(err, true));
		String s;
		try {
			s = MainRunner.out(() -> TreeSumProd.main(new String[0]));
		} finally {
			System.setErr(oldErr);
		}
		assertEquals(Math.log(16), number(s, "log z="), 1e-12);
		assertEquals(Math.log(2), number(s, "subt log z\\(1,0\\)="), 1e-12);
		assertTrue(s.contains("Normalization of post... PASSED"));
		assertTrue(s.contains("Local consistency... PASSED"));
		// The OLD: and NEW: lines hold the two likelihoods being compared, which must agree to
		// 1e-12.
		assertEquals(number(s, "OLD:"), number(s, "NEW:"), 1e-12);
		assertFalse(err.toString(), err.toString().contains("not close") || err.toString().contains("Bad norm"));
	}

	/**
	 * Finds the first line made of the prefix and one non-space token, and parses that token. The
	 * prefix is a regex, so callers escape parentheses, and a missing line fails with the prefix
	 * as message.
	 */
	private static double number(String s, String prefix) {
		Matcher m = Pattern.compile("(?m)^" + prefix + "(\\S+)$").matcher(s);
		assertTrue(prefix, m.find());
		return Double.parseDouble(m.group(1));
	}
}
