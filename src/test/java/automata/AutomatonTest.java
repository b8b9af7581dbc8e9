/*
 * Runs Automaton.main with its output captured, then reads the numbers printed after fixed labels.
 */
package automata;

import static org.junit.Assert.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import scratch.MainRunner;

public class AutomatonTest {

	/** The geometric unigram and the twice-marginalised one both have norm 1; ten strings are sampled. */
	@Test
	public void mainNormsAndSamples() throws Exception {
		String s = MainRunner.out(() -> Automaton.main(new String[0]));
		assertEquals(1.0, number(s, "norm of geo:"), 1e-9);
		assertEquals(1.0, number(s, "Should be close to one:"), 1e-9);
		assertTrue(number(s, "norm of marginal:") > 0);
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of "Sample:[" occurrences.
		assertEquals(10, s.split("Sample:\\[", -1).length - 1);
	}

	private static double number(String s, String prefix) {
		// The prefix is used as a regex, and the number is the run of non-space characters right
		// after it; the assertion fails with the prefix as its message when the prefix is absent.
		Matcher m = Pattern.compile(prefix + "(\\S+)").matcher(s);
		assertTrue(prefix, m.find());
		return Double.parseDouble(m.group(1));
	}
}
