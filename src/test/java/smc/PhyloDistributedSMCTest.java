/*
 * Runs the phylogenetic distributed SMC program end to end on a generated alignment and checks the
 * work count it logs.
 */
package smc;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import scratch.MainRunner;

public class PhyloDistributedSMCTest {
	@Test
	public void runsOverGeneratedAlignment() throws Exception {
		// A small run: 5 taxa, 20 sites, 12 particles split over 3 machines, one run.
		String out = MainRunner.out(() -> PhyloDistributedSMC.main(new String[] { "-nTax", "5", "-nSites", "20",
				"-N", "12", "-numMachines", "3", "-numRuns", "1", "-particleOptimizationStyle", "MOST_AVAILABLE" }));
		// Only the first "Next=" value in the output is read.
		Matcher next = Pattern.compile("Next=(\\d+)").matcher(out);
		// The whole output is the failure message, so a failing run shows its log.
		assertTrue(out, out.contains("Iteration=0") && next.find());
		// At least one merge per particle in each of the nTax - 1 >= 4 generations.
		assertTrue(out, Integer.parseInt(next.group(1)) >= 12 * 4);
	}
}
