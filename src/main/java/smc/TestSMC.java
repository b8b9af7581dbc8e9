/*
 * Tests SMC on a one-dimensional nonlinear state-space model with synthetic data.
 * generateHMMObservations simulates hidden states and noisy observations. ToyModel then gives SMC
 * the same transition and an observation likelihood. run logs, for each time step, the unweighted
 * mean of the particle samples next to the true hidden state.
 */
package smc;

import fig.basic.LogInfo;
import fig.basic.Option;

import java.util.List;
import java.util.Random;

import nuts.io.IO;

/**
 * Application for testing SMC.
 *
 */
public class TestSMC implements Runnable
{
	@Option(required=true) public double varOne;	
	@Option(required=true) public double varV;	
	@Option(required=true) public double varW;	
	@Option(required=true) public int N;
	@Option(required=true) public int T;

	/**
	 *  ToyModel - specific application to very simple toy model.
	 */
	public static class ToyModel implements Model<Double>
	{
		public static double vConst, wConst, var1Const;
		public double varV, varW, varOne;
		public double[] observations;

    public ToyModel(double varV, double varW, double varOne, double[] obs)
		{	
			// These constants are static but set in the constructor, so each new ToyModel
			// overwrites them for all instances.
			this.vConst = 1.0/Math.sqrt(2*Math.PI*varV);
			this.wConst = 1.0/Math.sqrt(2*Math.PI*varW);
			this.var1Const = 1.0/Math.sqrt(2*Math.PI*varOne);
			
			this.varV = varV;
			this.varW = varW;
			this.varOne = varOne;
			this.observations = obs;
		}

		public Double generateSample(long seed, int t, List<Double> xprev)
		{
			double x_t = 0.0;	

			if (t == 0) 
			{
				x_t = RandomGenerator.generateNormal(seed, 0.0, this.varOne);
			}
			else 
			{
				// xprev holds the ancestor chain with the root first, so at time t it has t
				// entries and index t-1 is the parent's sample.
				double x = xprev.get(t-1);			
				// This is the deterministic part of the transition. For example, x=1 at t=1 gives
				// 0.5 + 12.5 + 8cos(1.2), which is about 15.9, before the noise is added.
				x_t = (x/2.0) + ((25*x)/(1.0 + Math.pow(x,2)))
							+ 8*Math.cos(1.2*t);

				x_t += RandomGenerator.generateNormal(seed, 0.0, this.varV);
			}
			return new Double(x_t);	
		}

	  // Weights are observation likelihoods.
		public double evaluateWeight(int t, List<Double> xprev, Double xcurr)
		{
			double x = xcurr.doubleValue();
			// A Gaussian density of the observation, centred on x squared over 20, with variance
			// varW. For example, x=2 centres it on 0.2.
			return this.wConst*Math.exp(
				-Math.pow(observations[t] - (Math.pow(x,2))/20.0,2)/(2*varW));
		}
	}

	public static void main(String[] args) {
	    IO.run(args, new TestSMC());
	}

	public void run() 
	{
		double[][] obs = this.generateHMMObservations();

		Model model = new ToyModel(this.varV, this.varW, this.varOne, obs[1]);
		SMC smc = SMC.runSMC(T, N, model);
	
		double[] estimates = new double[T];

		for (int t = 0; t < T; ++t)
		{
			for (int n = 0; n < N; ++n)
			{
				// The mean is unweighted: each particle's sample counts equally, whatever its
				// weight.
				SMC.Particle<Double> p = (SMC.Particle<Double>)smc.getParticle(t,n);
				estimates[t] += p.sample.doubleValue();
			}

			LogInfo.logs("Estimate=" + estimates[t]/N + " Actual=" + obs[0][t]);	
		}
	}

	private double[][] generateHMMObservations()
	{
		// The generator is unseeded, so each run sees a different data set.
		Random rand = new Random();
		// Row 0 holds hidden states and row 1 holds the observations, which ToyModel scores
		// against.
		double[][] obs = new double[2][this.T];

		// Generate observations up to T time steps.
		obs[0][0] = RandomGenerator.generateNormal(rand.nextLong(), 0.0, this.varOne);
		double rw = RandomGenerator.generateNormal(rand.nextLong(), 0.0, this.varW);
		obs[1][0] = (Math.pow(obs[0][0],2)/20.0) + rw;

		double x_prev, rv = 0.0;
		rw = 0.0;
		for (int t = 1; t < T; ++t)
		{
			x_prev = obs[0][t-1];
			rv = RandomGenerator.generateNormal(rand.nextLong(), 0.0, this.varV);
			obs[0][t] = (x_prev/2.0) + ((25*x_prev)/(1.0 + Math.pow(x_prev,2)))
                + 8*Math.cos(1.2*t) + rv;

			rw = RandomGenerator.generateNormal(rand.nextLong(), 0.0, this.varW);
			obs[1][t] = (Math.pow(obs[0][t],2)/20.0) + rw;
		}

		return obs;
	}
}
