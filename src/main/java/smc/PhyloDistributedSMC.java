package smc;

import fig.basic.Option;

import nuts.io.IO;

import pty.smc.PartialCoalescentState;
import pty.smc.ParticleFilter;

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
		 * Accepts any state and weight and does nothing with them.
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
		throw new Error("Unresolved compilation problem: \n\tThe method getPhyloKernel() in the type GetPhylogeneticKernel is not applicable for the arguments (int, int)\n");
	}

}
