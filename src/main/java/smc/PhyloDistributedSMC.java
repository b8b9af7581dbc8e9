/*
 * Command-line driver: IO.run fills the required options and calls run. run builds a phylogenetic
 * kernel for nTax taxa and nSites sites and takes the number of generations from the kernel's
 * initial state. It then runs numRuns independent distributed samplers and logs each run's
 * statistics.
 */
package smc;

import ev.ex.GetPhylogeneticKernel;

import fig.basic.LogInfo;
import fig.basic.Option;

import nuts.io.IO;

import pty.smc.PartialCoalescentState;
import pty.smc.ParticleFilter;
import pty.smc.ParticleKernel;

public class PhyloDistributedSMC implements Runnable {
	@Option(required = true)
	public int nTax;

	@Option(required = true)
	public int nSites;

	@Option(required = true)
	public int N;

	@Option(required = true)
	public int numMachines;

	@Option(required = true)
	public DistributedSMC.ParticleOptimizationStyle particleOptimizationStyle;

	@Option(required = true)
	public int numRuns;

	public static class PartialCoalescentProcessor implements
			ParticleFilter.ParticleProcessor<PartialCoalescentState> {

		/**
		 * Ignores every sample and weight, so a run yields only the logged statistics.
		 */
		@Override
		public void process(PartialCoalescentState part, double weight) {
		}

	}

	public static void main(String[] args) {
		IO.run(args, new PhyloDistributedSMC());
	}

	@Override
	public void run() {
		ParticleKernel<PartialCoalescentState> kernel = GetPhylogeneticKernel.getPhyloKernel(nTax, nSites);
		// Each generation merges two subtrees, so nTax - 1 generations complete the trees.
		int T = kernel.nIterationsLeft(kernel.getInitial());
		// Each machine starts with, and may take, N / numMachines particles, so N should divide
		// evenly. With N = 10 over 3 machines only 9 particles exist, and resample, which expects
		// N sampled weights, throws.
		int[][] machineConfig = new int[numMachines][2];
		for (int k = 0; k < numMachines; ++k) {
			machineConfig[k][0] = N / numMachines;
			machineConfig[k][1] = N / numMachines;
		}
		for (int i = 0; i < numRuns; ++i) {
			LogInfo.logs("Iteration=" + i);
			DistributedSMC.runDistributedSMC(T, N, kernel, machineConfig,
					new PartialCoalescentProcessor(), particleOptimizationStyle).printStats();
		}
	}

}
