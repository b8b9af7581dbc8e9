/*
 * Simulates a sequential Monte Carlo sampler spread over machines. Every machine keeps its own
 * list of all particles, but holds samples only for those assigned to it and keeps just a seed for
 * the rest. In run, every machine first resamples from the pooled weights and assigns the copies
 * to machines, and only then does any machine build the next generation. A machine that receives a
 * particle it has no sample for replays the stored seeds through the kernel, starting from the
 * nearest ancestor that has a sample. At the end each machine hands its sampled leaves to the
 * processor.
 */
package smc;

import fig.basic.LogInfo;
import fig.basic.Pair;

import graphics.Visualizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

import nuts.maxent.SloppyMath;
import nuts.util.CollUtils;

import pty.smc.ParticleFilter;
import pty.smc.ParticleKernel;

public class DistributedSMC<S> {
	/**
	 * Policies that optimize uses to place resampled copies that exceed the capacity of the
	 * machine owning their particle.
	 */
	public enum ParticleOptimizationStyle {
		FIRST_OPEN, RANDOM, POWER_OF_TWO, MOST_AVAILABLE;
	}
	private ParticleOptimizationStyle optimizationStyle;
	private int T;
	private int N = 0;
	private List<Machine> machines;
	private RandomGenerator random;
	private DistributedParticleKernel<S> kernel;
	private ParticleFilter.ParticleProcessor<S> processor;
	/**
	 * Collects how many generations had to be rebuilt each time a machine received a particle it
	 * held no sample for.
	 */
	private ReconstructionStatistics reconstructionStat = new ReconstructionStatistics();
	public class ReconstructionStatistics {
		List<Integer> generationCounts = CollUtils.list();
		int max = 0;
		int maxT = 0;
		int totalSum = 0;

		/**
		 * Records one reconstruction. max keeps the largest trace-back and maxT the first
		 * generation that reached it, because a tie does not replace it.
		 */
		public void addStat(int t, int numGenerationsTraced) {
			generationCounts.add(numGenerationsTraced);
			totalSum += numGenerationsTraced;
			if (numGenerationsTraced > max) {
				max = numGenerationsTraced;
				this.maxT = t;
			}
		}

		/**
		 * Yields NaN when no reconstruction was recorded, since the division is then 0.0 / 0.
		 */
		public double getMean() {
			return (double) totalSum / generationCounts.size();
		}

		public double getMax() {
			return max;
		}

		public int getMaxT() {
			return maxT;
		}
	}

	public static <S> DistributedSMC<S> runDistributedSMC(int T, int N,
			ParticleKernel<S> kernel, int[][] machineConfig,
			ParticleFilter.ParticleProcessor<S> processor, ParticleOptimizationStyle optimizationStyle) {
		DistributedSMC<S> dSMC = new DistributedSMC<S>(T, N, kernel,
				machineConfig, processor, optimizationStyle);
		dSMC.run();
		return dSMC;
	}

	public DistributedSMC(int T, int N, ParticleKernel<S> kernel,
			int[][] machineConfig, ParticleFilter.ParticleProcessor<S> processor, ParticleOptimizationStyle optStyle) {
		this.T = T;
		this.N = N;
		// Wrapping the kernel lets printStats report how many transitions were drawn, counting
		// both fresh samples and seed replays on every machine.
		this.kernel = new DistributedParticleKernel<S>(kernel);
		this.optimizationStyle = optStyle;
		random = new RandomGenerator(T);
		machines = new ArrayList<Machine>();
		for (int k = 0; k < machineConfig.length; k++) {
			Machine m = new Machine(k, N, machineConfig, random);
			machines.add(m);
		}
		this.processor = processor;
	}

	private void run() {
		for (int k = 0; k < this.machines.size(); k++) {
			machines.get(k).initializeMachine();
		}

		// Generation 0 is created by initialization, so this loop covers 1 to T-1. All machines
		// finish resampling before any of them samples, because resample reads the leaves of every
		// machine and generateSamples replaces them.
		for (int t = 1; t < T; t++) {

			// Resampling phase
			for (int k = 0; k < this.machines.size(); k++) {
				machines.get(k).resampleAndOptimize(t);
			}

			// Sampling phase
			for (int k = 0; k < this.machines.size(); k++) {
				machines.get(k).generateSamples(t);
			}
		}

		for (int k = 0; k < this.machines.size(); k++) {
			machines.get(k).process(processor);
		}
	}

	public int getNumMachines() {
		return machines.size();
	}

	/**
	 * Builds the parent-to-children tree over the given machine's final particles and draws it for
	 * N particles over T generations.
	 */
	public void printInvertedTreeForMachine(int machineId) {
		ArrayList<SMC.Particle<S>> invertedTree = machines.get(machineId)
				.invertTree();
		Visualizer.createImage(N, T, invertedTree);
	}

	public void printStats() {
		LogInfo.logs("Max=" + reconstructionStat.getMax() + " at t="
				+ reconstructionStat.getMaxT());
		LogInfo.logs("Mean=" + reconstructionStat.getMean());
		LogInfo.logs("Next=" + kernel.getNextCount());
	}

	public int getNexts() {
		return kernel.getNextCount();
	}

	/**
	 * Returns the largest and the mean trace-back length, in that order.
	 */
	public Pair<Double, Double> getStats() {
		return new Pair<Double, Double>(reconstructionStat.getMax(),
				reconstructionStat.getMean());
	}

	/**
	 * Holds one machine's view of the current generation. machineConfig[k][0] is the number of
	 * initial particles placed on machine k, and machineConfig[k][1] is the number of copies
	 * machine k may take per generation.
	 */
	public class Machine {

		int machineId;
		int maxCapacity;
		int[][] machineConfig;
		double[] probs;
		/**
		 * Each particle's id is its position in this list, so resample and optimize can rely on
		 * leaves.get(n) having id n.
		 */
		ArrayList<SMC.Particle<S>> leaves;
		RandomGenerator rg;

		public Machine(int id, int N, int[][] machineConfig, RandomGenerator rg) {
			this.machineId = id;
			this.maxCapacity = machineConfig[id][1];
			this.machineConfig = machineConfig;
			this.rg = rg;
			leaves = new ArrayList<SMC.Particle<S>>();
		}

		/**
		 * Climbs from the leaves one generation per step. Each step makes one copy of every
		 * distinct parent id and attaches the current nodes to it as children. The copy keeps the
		 * original parent link, so the next step can climb further. The climb stops once a single
		 * common ancestor remains and otherwise ends after T-1 steps; it returns the top level.
		 */
		public ArrayList<SMC.Particle<S>> invertTree() {
			ArrayList<SMC.Particle<S>> particles = (ArrayList<SMC.Particle<S>>) leaves
					.clone();
			for (int t = T - 1; t >= 1; t--) {
				HashMap<Integer, SMC.Particle<S>> mapOfParticles = new HashMap<Integer, SMC.Particle<S>>();
				ArrayList<SMC.Particle<S>> tempParticleStorage = new ArrayList<SMC.Particle<S>>();
				for (SMC.Particle<S> p : particles) {
					SMC.Particle<S> parent = p.parent;
					SMC.Particle<S> newParticle = null;
					if (mapOfParticles.containsKey(parent.id)) {
						newParticle = mapOfParticles.get(parent.id);
					} else {
						newParticle = new SMC.Particle<S>(parent.id, parent.time,
								parent.weight, parent.sample, parent.parent);
						mapOfParticles.put(newParticle.id, newParticle);
						tempParticleStorage.add(newParticle);
					}
					newParticle.addChild(p);
				}
				particles = tempParticleStorage;
				if (tempParticleStorage.size() == 1)
					break;
			}
			return particles;
		}

		public void process(ParticleFilter.ParticleProcessor<S> processor) {
			// Only leaves holding a sample are passed on, so each machine reports just the
			// particles it sampled in the last generation.
			for (SMC.Particle<S> p : leaves) {
				if (p.sample != null)
					processor.process(p.sample, p.weight);
			}
		}

		public void resampleAndOptimize(int t) {
			// resample has to run before optimize, which records the chosen machines on these
			// leaves for generateSamples to read.
			int[] sampled = resample(t);
			optimize(t, sampled);
		}

		/**
		 * Each child's seed comes from the generation and its position in the list. A sending
		 * machine stores a seed-only copy from the same pair, so positions have to line up across
		 * machines for other machines to replay this exact sample.
		 */
		private void generateSampleAndAddLeaves(int t, int mult,
				SMC.Particle<S> parent, S currentSample, List<SMC.Particle<S>> list) {
			for (int i = 0; i < mult; i++) {
				long seed = rg.getSeed(t, list.size());
				Pair<S, Double> pair = kernel.next(new Random(seed),
						currentSample);
				double w = pair.getSecond();
				SMC.Particle<S> p = new SMC.Particle<S>(list.size(), t, machineId, w,
						pair.getFirst(), parent);
				list.add(p);
			}
		}

		// In the initialization phase there are no particles to process and
		// resample. We simply
		// generate the particles here and move to the next stage
		public void initializeMachine() {

			for (int k = 0; k < machineConfig.length; k++) {
				for (int j = 0; j < machineConfig[k][0]; j++) {
					SMC.Particle<S> p = null;
					// Seeds are requested for generation 0 and the list position. For another
					// machine's particle only the seed is kept; this machine's own particles are
					// sampled from the kernel's initial state with that seed.
					long seed = random.getSeed(0, leaves.size());
					if (k != this.machineId) {
						p = new SMC.Particle<S>(leaves.size(), 0, k, null, seed);
					} else {
						S initialSample = kernel.getInitial();
						Pair<S, Double> pair = kernel.next(new Random(seed),
								initialSample);
						double w = pair.getSecond();

						p = new SMC.Particle<S>(leaves.size(), 0, this.machineId,
								w, pair.getFirst(), null);
					}
					leaves.add(p);
				}
			}
		}

		/**
		 * Builds the next generation from the machine map each leaf received in optimize. For
		 * every (destination, count) entry, this machine samples count children itself when it is
		 * the destination. Otherwise it appends count seed-only children assigned to the
		 * destination machine.
		 */
		public void generateSamples(int t) {
			// Temp list of particles
			ArrayList<SMC.Particle<S>> tempList = new ArrayList<SMC.Particle<S>>();
			for (SMC.Particle<S> particle : leaves) {
				particle.isDead();
				for (Map.Entry<Integer, Integer> entry : particle.getMachineMap()
						.entrySet()) {
					int particleDestinationId = entry.getKey();
					int mult = entry.getValue();
					if (particleDestinationId == this.machineId) {
						// Case when I am receiving back my own particle(s). This
						// should correspond to the same sample unless it died.
						// So I should reuse this sample
						if (particle.machineId == this.machineId) {

							if (particle.sample == null) {
								throw new RuntimeException("Sample is null");
							} else {
								generateSampleAndAddLeaves(t, mult, particle,
										particle.sample, tempList);
							}
						} else {

							// The particle came from another machine; trace
							// back to the root (i.e, either a time where I
							// generate
							// the first sample or a received times that has a
							// sample
							S currentSample = null;
							Stack<SMC.Particle<S>> seeds = new Stack<SMC.Particle<S>>();
							SMC.Particle<S> curr = particle;
							// traceBack counts the sample-less particles climbed, starting with
							// this one. For example, if the particle and its parent lack a sample
							// but the grandparent has one, it is 2 and two seeds are replayed.
							int traceBack = 0;
							while (curr != null) {
								if (curr != null && curr.sample != null) {
									currentSample = curr.sample;
									break;
								}
								seeds.push(curr);
								curr = curr.parent;
								traceBack++;
							}
							reconstructionStat.addStat(t, traceBack);
							// A root without a sample is a generation-0 particle of another
							// machine, so replay starts from the kernel's initial state, as
							// initializeMachine did.
							if (currentSample == null) {
								currentSample = kernel.getInitial();
							}

							// Reconstruct the parents as necessary
							while (!seeds.empty()) {
								SMC.Particle<S> p = seeds.pop();
								Pair<S, Double> pair = kernel.next(new Random(
										p.seed), currentSample);

								if (p.sample != null) {
									throw new RuntimeException(
											"Error in re-constructing samples");
								} else {
									p.sample = pair.getFirst();
									double w = pair.getSecond();
									p.setRawWeight(w);
								}

								currentSample = p.sample;
							}

							generateSampleAndAddLeaves(t, mult, particle,
									currentSample, tempList);

						}
					} else if (particleDestinationId != this.machineId) {
						// I the sender need to create the particle
						// and send to another machine; I only need to seed the
						// random generator as the sample will
						// be generated by the receiver.
						// In the reconstruction phase we will recreate this
						// particle
						for (int i = 0; i < mult; i++) {
							SMC.Particle<S> p = new SMC.Particle<S>(tempList.size(), t,
									particleDestinationId, particle,
									rg.getSeed(t, tempList.size()));
							tempList.add(p);
						}

					}

				}

			}

			// Finally we update the current list particle
			this.leaves = tempList;
		}

		/**
		 * Pools the log weights of the sampled particles held by every machine, indexed by
		 * particle id. Exactly N particles across all machines must carry a sample, otherwise this
		 * throws after normalizing.
		 */
		public int[] resample(int t) {
			StringBuffer sb = new StringBuffer();
			double[] weights = new double[N];
			double norm = 0.0D;
			int numWeightsReceived = 0;
			// Resample the particles
			// Collect all the weights
			for (int k = 0; k < machines.size(); k++) {
				Machine m = machines.get(k);
				for (SMC.Particle<S> p : m.leaves) {
					if (p.sample != null) {
						weights[p.id] = p.getRawWeight();
						numWeightsReceived++;
					}
				}
			}

			// The weights are in log space: logAdd gives the log of their sum, so subtracting it
			// and exponentiating normalizes them. For example, log weights 0 and ln 3 become 0.25
			// and 0.75.
			norm = SloppyMath.logAdd(weights);
			for (int n = 0; n < N; n++) {
				weights[n] -= norm;
				weights[n] = Math.exp(weights[n]);
				sb.append(weights[n] + " ");
			}

			if (numWeightsReceived != N) {
				throw new RuntimeException("Error in resampling");
			}

			int[] samples = new int[N];
			Random rand = random.getReSamplingSeed(t);
			// Makes N draws with replacement, each with a fresh seed from this generation's
			// resampling generator. samples[n] ends as the number of copies of particle n, and the
			// counts sum to N.
			for (int n = 0; n < N; n++) {
				long resampleSeed = rand.nextLong();
				int sampled = RandomGenerator.discreteMultinomial(resampleSeed,
						weights, 1.0D);
				samples[sampled]++;
			}
			return samples;
		}

		/**
		 * Assigns every resampled copy to a machine through addMachine on this machine's leaves.
		 * spaces[k] counts the copies placed on machine k in this generation and is compared
		 * against its capacity machineConfig[k][1].
		 */
		public void optimize(int t, int[] sampled) {
			int[] spaces = new int[this.machineConfig.length];

			Hashtable<Integer, Integer> rejects = new Hashtable<Integer, Integer>();
			// Each resampled copy stays on its particle's own machine while
			// that machine has capacity; the remaining copies are rejects

			for (int n = 0; n < sampled.length; n++) {
				if (sampled[n] == 0)
					continue;
				SMC.Particle<S> p = leaves.get(n);

				for (int i = 0; i < sampled[n]; i++) {
					if (spaces[p.machineId] < machineConfig[p.machineId][1]) {
						p.addMachine(p.machineId);
						spaces[p.machineId]++;
					} else {
						int value = 0;
						if (rejects.containsKey(n)) {
							value = rejects.get(n);
						}
						value++;
						rejects.put(n, value);
					}
				}
			}

			// The rejects are particles that dont have an available machine to
			// be processed on. We use different policies to resolve them

			if (rejects.isEmpty())
				return;
			// Scans machines in index order, skipping the particle's own machine, and places each
			// copy on the first machine with a free slot.
			if (optimizationStyle == ParticleOptimizationStyle.FIRST_OPEN) {
				// We find the first available machine
				for (Map.Entry<Integer, Integer> entry : rejects.entrySet()) {
					SMC.Particle<S> p = leaves.get(entry.getKey());
					for (int j = 0; j < entry.getValue(); j++) {
						for (int k = 0; k < machineConfig.length; k++) {
							if (k == p.machineId)
								continue;
							if (spaces[k] < machineConfig[k][1]) {
								p.addMachine(k);
								spaces[k]++;
								break;
							}

						}
					}
				}
			} else if (optimizationStyle == ParticleOptimizationStyle.MOST_AVAILABLE) {
				// Machines are sampled in proportion to their free capacity
				double[] candidateMachines = new double[machineConfig.length];
				int totalAvailable = 0;
				for (int k = 0; k < machineConfig.length; k++) {
					if (spaces[k] < machineConfig[k][1]) {
						// The weight of each machine is its free slots. After a pick, both that
						// weight and the total drop by one; with free slots 0 and 3, the second
						// machine is certain.
						double spaceAvailable = machineConfig[k][1]
								- spaces[k];
						candidateMachines[k] = spaceAvailable;
						totalAvailable += spaceAvailable;
					}
				}

				Random r = random.getMachineSamplingSeed(t);
				for (Map.Entry<Integer, Integer> entry : rejects.entrySet()) {
					SMC.Particle<S> p = leaves.get(entry.getKey());
					for (int j = 0; j < entry.getValue(); j++) {
						int selectedMachine = RandomGenerator
								.discreteMultinomial(r.nextLong(),
										candidateMachines, totalAvailable);
						p.addMachine(selectedMachine);
						spaces[selectedMachine]++;
						totalAvailable--;
						candidateMachines[selectedMachine]--;
					}
				}

			} else if (optimizationStyle == ParticleOptimizationStyle.POWER_OF_TWO) {
				// We sample from two random machines and pick the one with
				// available capacity
				Random r = random.getMachineSamplingSeed(t);
				for (Map.Entry<Integer, Integer> entry : rejects.entrySet()) {
					SMC.Particle<S> p = leaves.get(entry.getKey());
					for (int j = 0; j < entry.getValue(); j++) {

						int m1 = r.nextInt(machineConfig.length);
						int m2 = r.nextInt(machineConfig.length);
						int selectedMachine = m1;

						// Both machines are redrawn until at least one has a free slot. The one
						// with more free slots wins and ties go to m1, so a full m1 is never
						// chosen over an open m2.
						while (spaces[m1] >= machineConfig[m1][1]
								&& spaces[m2] >= machineConfig[m2][1]) {
							m1 = r.nextInt(machineConfig.length);
							m2 = r.nextInt(machineConfig.length);
						}
						selectedMachine = m1;
						if ((machineConfig[m2][1] - spaces[m2]) > (machineConfig[m1][1] - spaces[m1])) {
							selectedMachine = m2;
						}
						p.addMachine(selectedMachine);
						spaces[selectedMachine]++;

					}
				}
			} else if (optimizationStyle == ParticleOptimizationStyle.RANDOM) {
				// We sample from a random machine
				Random r = random.getMachineSamplingSeed(t);
				for (Map.Entry<Integer, Integer> entry : rejects.entrySet()) {
					SMC.Particle<S> p = leaves.get(entry.getKey());
					for (int j = 0; j < entry.getValue(); j++) {
						int selectedMachine = r
								.nextInt(machineConfig.length);
						// Redraws uniformly until the chosen machine has a free slot.
						while (spaces[selectedMachine] >= machineConfig[selectedMachine][1]) {
							selectedMachine = r.nextInt(machineConfig.length);
						}
						p.addMachine(selectedMachine);
						spaces[selectedMachine]++;
					}
				}

			}
		}

		public List<SMC.Particle<S>> getLeaves() {
			return leaves;
		}

		@Override
		public String toString() {
			// Prints each leaf's lineage from the leaf up to its root as (id, sample) pairs,
			// leaving the sample blank where only a seed is held.
			StringBuffer sb = new StringBuffer();
			sb.append("Machine=" + machineId + "\n");
			for (SMC.Particle<S> p : leaves) {
				SMC.Particle<S> parent = p;
				while (parent != null) {
					sb.append("(" + parent.id + ", ");
					if (parent.sample != null) {
						sb.append(parent.sample.toString() + ")");
					} else {
						sb.append(")");
					}
					parent = parent.parent;

					if (parent != null) {
						sb.append("->");
					}
				}
				sb.append("\n");
			}

			return sb.toString();
		}
	}

	/**
	 * Forwards every call to the wrapped kernel and counts the calls to next.
	 */
	public class DistributedParticleKernel<S> implements ParticleKernel<S> {
		private ParticleKernel<S> kernel;
		private int nextCount;

		public DistributedParticleKernel(ParticleKernel<S> kernel) {
			this.kernel = kernel;
			this.nextCount = 0;
		}

		@Override
		public Pair<S, Double> next(Random rand, S current) {
			nextCount++;

			return kernel.next(rand, current);
		}

		@Override
		public int nIterationsLeft(S partialState) {
			return kernel.nIterationsLeft(partialState);
		}

		@Override
		public S getInitial() {
			return kernel.getInitial();
		}

		public int getNextCount() {
			return this.nextCount;
		}

	}

}
