/*
 * Checks the distributed SMC demo on the chain model in data/question1B.gmf. It does so once
 * through main's logged counts and once by calling runDistributedSMC directly and comparing the
 * final particles' mean with the exact marginal mean.
 */
package smc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuts.math.GMFct;
import nuts.math.GMFctUtils;
import nuts.math.TreeSumProd;

import org.junit.Test;

import scratch.MainRunner;

public class TestDistributedSMCTest {
	@Test
	public void logsAveragedReconstructionStatistics() throws Exception {
		// Two runs of 12 particles over 3 machines with RANDOM particle placement.
		String out = MainRunner.out(() -> TestDistributedSMC.main(new String[] { "-N", "12", "-numMachines", "3",
				"-numRuns", "2", "-particleOptimizationStyle", "RANDOM" }));
		assertTrue(out, out.contains("Iteration=1"));
		// \S+ rather than digits, since the value is parsed as a double.
		Matcher next = Pattern.compile("Next=(\\S+)").matcher(out);
		assertTrue(out, next.find());
		// At least one kernel step per particle and generation.
		int T = GMFctUtils.readChain(new File("data", "question1B.gmf")).graph().vertexSet().size();
		// T is the chain's vertex count, so with 12 particles at least 12 * T steps are expected.
		assertTrue(Double.parseDouble(next.group(1)) >= 12 * T);
	}

	/**
	 * The processor receives the N final particles, whose mean state is that of the exact marginal.
	 */
	@Test
	public void processorGetsFinalParticles() {
		GMFct<Integer> model = GMFctUtils.readChain(new File("data", "question1B.gmf"));
		// TreeSumProd gives exact per-vertex marginals, which serve both as the kernel's input and
		// as the reference answer.
		GMFct<Integer> moments = new TreeSumProd<Integer>(model).moments();
		int T = model.graph().vertexSet().size();
		TestDistributedSMC.HMMProcessor processor = new TestDistributedSMC.HMMProcessor(3000);
		// The three machines' entries add up to 3000, matching the particle count given to the
		// processor and the run.
		DistributedSMC.runDistributedSMC(T, 3000, new TestDistributedSMC.HmmKernel(moments),
				new int[][] { { 1000, 1000 }, { 1000, 1000 }, { 1000, 1000 } }, processor,
				DistributedSMC.ParticleOptimizationStyle.POWER_OF_TWO);
		// Exact mean at the last vertex: the sum over states i of i * P(state i).
		double exact = 0;
		for (int i = 0; i < moments.nStates(T - 1); i++)
			exact += i * moments.get(T - 1, i);
		assertEquals(1, processor.estimates.size());
		// With 3000 particles the estimate must land within 0.05 of the exact mean.
		assertEquals(exact, processor.getEstimate(0), 0.05);
	}
}
