package smc;

import static org.junit.Assert.assertEquals;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import scratch.MainRunner;

public class TestSMC2Test {
	/**
	 * Reads data/question1B.gmf from the working directory; the particle means must match the exact
	 * means printed beside them.
	 */
	@Test
	public void estimatesMatchExactMeans() throws Exception {
		String out = MainRunner.out(() -> TestSMC2.main(new String[0]));
		Matcher m = Pattern.compile("est=(\\S+) actual=(\\S+)").matcher(out);
		int steps = 0;
		for (; m.find(); steps++)
			assertEquals(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(1)), 0.05);
		assertEquals(new TestSMC2().T, steps);
	}
}
