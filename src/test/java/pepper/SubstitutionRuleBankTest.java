/*
 * Captures the two lines SubstitutionRuleBank.main prints and checks the sas and sbs values on
 * each. Both lines total 1.0001 (1.0 + 1.0E-4, then 0.1 + 0.9001).
 */
package pepper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import scratch.MainRunner;

public class SubstitutionRuleBankTest {

	@Test
	public void mainMovesMassFromInitialToFinalEnvironment() throws Exception {
		String[] lines = MainRunner.out(() -> SubstitutionRuleBank.main(new String[0])).trim().split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0], lines[0].contains("sas:1.0") && lines[0].contains("sbs:1.0E-4"));
		assertTrue(lines[1], lines[1].contains("sas:0.1") && lines[1].contains("sbs:0.9001"));
	}
}
