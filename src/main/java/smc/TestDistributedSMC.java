/*
 * Estimates a discrete chain model with the distributed particle filter and reports run
 * statistics. run reads a chain model from data/question1B.gmf, computes its marginals and
 * pairwise moments with TreeSumProd, and sizes T from the model's vertex count. It then runs
 * DistributedSMC numRuns times with the same HmmKernel, processor and machine layout. Each run
 * logs its max, mean and next counts, and the end logs their averages. HmmKernel proposes each
 * next state, and HMMProcessor turns every block of N processed states into one mean estimate.
 */
package smc;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.Pair;

import java.io.File;
import java.util.List;
import java.util.Random;

import nuts.io.IO;
import nuts.math.GMFct;
import nuts.math.GMFctUtils;
import nuts.math.TreeSumProd;
import nuts.util.CollUtils;

import pty.smc.ParticleFilter;
import pty.smc.ParticleKernel;

/**
 * Test DistributedSMC
 */
public class TestDistributedSMC implements Runnable
{
  @Option(required=true) public DistributedSMC.ParticleOptimizationStyle particleOptimizationStyle;
  @Option(required=true) public int N;
  @Option(required=true) public int numMachines;
	@Option(required=true) public int numRuns;

	GMFct<Integer> moments;
  int T;

	public static class HMMProcessor implements ParticleFilter.ParticleProcessor<HMMState> 
	{
  	public List<HMMState> states = CollUtils.list();
  	public List<Double> estimates = CollUtils.list();

    public int N;

		public HMMProcessor(int N) { this.N = N; }

  	/**
  	 * Collects states in arrival order and closes a batch after exactly N states. For example,
  	 * with N=4, the fifth state opens a new batch.
  	 */
  	public void process(HMMState s, double weight) 
		{
    	this.states.add(s);

    	if (states.size() == N)
			{
				this.computeEstimate();
      	// Starting a fresh list, rather than clearing this one, keeps each batch's states separate
      	// from the next.
      	this.states = CollUtils.list();
    	}
  	}

		public double getEstimate(int t) { return this.estimates.get(t); }

		private void computeEstimate()
		{
    	int total = 0;
   		for (HMMState hs : states) total += hs.sample.intValue();

			// The batch's plain mean of sample values, with N as the divisor. For example, samples
			// 1, 0, 2, 1 with N=4 give 1.0.
			estimates.add(new Double(total/(double)N));
		}
	 }

  public static class HmmKernel implements ParticleKernel<HMMState> 
	{
		GMFct<Integer> moments;

    public HmmKernel(GMFct<Integer> _moments) { 
		  this.moments = _moments;
		}

    /**
     * The state passed in is the one being extended. At time 0 the kernel draws from node 0's
     * marginal and does not read the state's sample, so the initial state's null sample is never
     * touched.
     */
    public Pair<HMMState, Double> next(Random rand, HMMState h0) 
		{
			int t = 0;
			if (h0 != null) t = h0.time;
			try
			{
    	int nstates = moments.nStates(t);
    	double[] weights = new double[nstates];
    	double sum = 0;
    	for (int i = 0; i < nstates; ++i) 
			{
        	// At later times, each weight is the pairwise moment of the previous state value with
        	// candidate value i. The weights need not sum to one, because their sum goes to the
        	// draw as the normalizer.
        	if (t == 0) weights[i] = moments.get(Integer.valueOf(0), new Integer(i));
					else weights[i] = moments.get(Integer.valueOf(t-1), Integer.valueOf(t), 
      	                    	h0.sample.intValue(), Integer.valueOf(i));
    		sum += weights[i];
    	}

    	int s = RandomGenerator.discreteMultinomial(rand, weights, sum);
    	// Time advances by one. The draw is from the exact conditional, so every particle weighs the
    	// same: log weight 0, as DistributedSMC reads weights as logs.
    	HMMState hs = new HMMState(t+1, s);
    	double w = 0.0;

    	return new Pair<HMMState, Double>(hs, w);
			}
			catch (Exception e) 
			{
		  	// Any failure logs the time and the stack trace and ends the JVM with status 1, so the
		  	// null return is not reached.
		  	LogInfo.logs("time " + t);
		  	e.printStackTrace();
		  	System.exit(1);
			}
			return null;
    }

    public int nIterationsLeft(HMMState h) { return 0; }
    public HMMState getInitial() { return new HMMState(0, null); }
	}

	public static void main(String[] args) {
	    IO.run(args, new TestDistributedSMC());
	}

	public void run() 
	{
		File inputPath = new File("data", "question1B.gmf");
		GMFct<Integer> graphicalModel = GMFctUtils.readChain(inputPath);
		TreeSumProd<Integer> treeSumProduct = new TreeSumProd<Integer>(graphicalModel);

		this.moments = treeSumProduct.moments();
		this.T = graphicalModel.graph().vertexSet().size();

		ParticleKernel hmmKernel = new HmmKernel(this.moments);
		HMMProcessor hmmprocessor = new HMMProcessor(N);

		// Setup particles per machine.
    int[][] machineConfig = new int[this.numMachines][2];
		// Integer division, so leftover particles go to no machine. For example, N=10 on 3
		// machines gives 3 per machine, 9 in all.
		int numParticlesPerMachine = this.N/this.numMachines;
		for (int k = 0; k < numMachines; ++k)
		{
			machineConfig[k][0] = numParticlesPerMachine;
			machineConfig[k][1] = numParticlesPerMachine;
		}

		int totalNext = 0;
		double totalMax = 0.0;
		double totalMean = 0.0;
		for (int i = 0; i < numRuns; ++i)
		{
			LogInfo.logs("Iteration=" + i);

    	DistributedSMC<Integer> dSMC;
    	dSMC = DistributedSMC.runDistributedSMC(T, N, hmmKernel, machineConfig, hmmprocessor, 
                                            this.particleOptimizationStyle);
    	Pair <Double, Double> stat = dSMC.getStats();
    	double max = stat.getFirst().doubleValue();
    	double mean = stat.getSecond().doubleValue();
			int nexts = dSMC.getNexts();
  		LogInfo.logs("max=" + max + ", mean=" + mean + ", next=" + nexts);

			totalMax += max;
			totalMean += mean;
			totalNext += nexts;
		}

		// The division is in double, so a run count of zero gives NaN instead of an exception.
		LogInfo.logs("Next=" + (totalNext/(double)numRuns));
		LogInfo.logs("Max=" + (totalMax/numRuns));
		LogInfo.logs("Mean=" + (totalMean/numRuns));
	}

  public static class HMMState 
	{
  	int time;
  	Integer sample;
  	public HMMState(int time, Integer sample) 
		{
    	this.time = time;
    	this.sample = sample;
  	}

    public String toString() { return sample.toString(); }
    /**
     * Only sample values are compared, so states at different times that hold the same value are
     * equal.
     */
    public boolean equals(Object o) 
		{
    	HMMState s = (HMMState) o;
    	if (s.sample.intValue() == sample.intValue()) return true;
    	return false;
    }
	}
}
