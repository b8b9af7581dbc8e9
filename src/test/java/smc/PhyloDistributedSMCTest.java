package smc;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class PhyloDistributedSMCTest {
	@Test
	public void runsOverGeneratedAlignment() {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			PhyloDistributedSMC.main(new String[] { "-nTax", "5", "-nSites", "20", "-N", "12", "-numMachines", "3",
					"-numRuns", "1", "-particleOptimizationStyle", "MOST_AVAILABLE" });
		} finally {
			System.setOut(old);
		}
		String out = buf.toString();
		Matcher next = Pattern.compile("Next=(\\d+)").matcher(out);
		assertTrue(out, out.contains("Iteration=0") && next.find());
		// At least one merge per particle in each of the nTax - 1 >= 4 generations.
		assertTrue(out, Integer.parseInt(next.group(1)) >= 12 * 4);
	}
}
