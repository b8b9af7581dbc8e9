/*
 * Tests SMC on a discrete chain model whose exact moments are known. The constructor loads the
 * chain from data/question1B.gmf and fixes N at 1000. run compares each time step's particle mean
 * with the exact expectation, then follows the ancestry of the final generation backward. At each
 * generation it logs how many distinct ancestors remain.
 */
package smc;

import fig.basic.LogInfo;

import java.io.File;
import java.util.List;
import java.util.TreeSet;

import nuts.io.IO;
import nuts.math.GMFct;
import nuts.math.GMFctUtils;
import nuts.math.TreeSumProd;

public class TestSMC2 implements Runnable
{
  GMFct<Integer> moments;
  int T;
	int N;

  /**
   *  HMMDiscrete - HMM class for discrete values
   */
  public static class HMMDiscrete implements Model<Integer>
  {
		GMFct<Integer> moments;

    public HMMDiscrete(GMFct<Integer> _moments)
    {
      this.moments = _moments;
    }

    public Integer generateSample(long seed, int t, List<Integer> xprev)
    {
      // The weights come from node 0's marginal at time 0, and otherwise from the pairwise moment
      // with the parent's value at xprev index t-1. They are left unnormalized, and their sum is
      // passed to the draw.
      int nstates = moments.nStates(t);
      double[] weights = new double[nstates];
      double sum = 0;
      for (int i = 0; i < nstates; ++i) 
      {
        if (t == 0) weights[i] = moments.get(Integer.valueOf(0), new Integer(i));
        else weights[i] = moments.get(Integer.valueOf(t-1), Integer.valueOf(t), 
                                         xprev.get(t-1), Integer.valueOf(i));
        sum += weights[i];
      }

      int s = RandomGenerator.discreteMultinomial(seed, weights, sum);
      
      return s;
    }

    public double evaluateWeight(int t, List<Integer> xprev, Integer xcurr)
    {
			// generateSample draws from the exact conditional, so every particle weighs the same.
			return 1.0;
    }
  }


  public static void main(String[] args) {
      IO.run(args, new TestSMC2());
  }

	public TestSMC2()
	{
		File inputPath = new File("data", "question1B.gmf");
		GMFct<Integer> graphicalModel = GMFctUtils.readChain(inputPath);
		TreeSumProd<Integer> treeSumProduct = new TreeSumProd<Integer>(graphicalModel);

		this.moments = treeSumProduct.moments();
		this.T = graphicalModel.graph().vertexSet().size();
    this.N = 1000;
	}

  public void run()
  {
    HMMDiscrete hmm = new HMMDiscrete(this.moments);
		LogInfo.logs("N="+this.N);

    SMC smc = SMC.runSMC(T, N, hmm);

		for (int t = 0; t < T; ++t)
    {
			double sum = 0.0;
      for (int n = 0; n < N; ++n)
      {
        SMC.Particle<Integer> p = (SMC.Particle<Integer>)smc.getParticle(t, n);
				sum += p.sample.intValue();
			}
	
			int numStates = moments.nStates(t);
			double actual = 0;
			for (int i = 0; i < numStates; ++i) 
			{
				// The exact expectation is the sum over i of i times P(X_t = i). For example,
				// probabilities 0.2, 0.5 and 0.3 give 1.1.
				actual += i*moments.get(Integer.valueOf(t), i);
			}	

			LogInfo.logs("est="+sum/N + " actual=" + actual);
		}


		TreeSet<Integer> survivors = new TreeSet<Integer>();
		for (int n = 0; n < N; ++n)
  	{
    	SMC.Particle<Integer> p = (SMC.Particle<Integer>)smc.getParticle(T-1, n);
			// A particle's id equals its index n within its generation, so ids can be passed back
			// to getParticle.
			survivors.add(p.id);
		}

		int t = T - 1;
		// Each pass swaps in the set of distinct parent ids. For example, if final ids {3, 7} both
		// have parent 5, the pass logs 2 survivors, then the set becomes {5} and the loop stops.
		// The loop stops at the first single ancestor, or after t=1 maps generation 1 to its
		// parents.
		while (t >= 1 )
		{
			TreeSet<Integer> temp = new TreeSet<Integer>();
			StringBuffer sb = new StringBuffer();
			for (Integer survivor : survivors)
			{
				sb.append(survivor + " ");
    		SMC.Particle<Integer> p = (SMC.Particle<Integer>)smc.getParticle(t, survivor);
				temp.add(p.parent.id);
			}
			LogInfo.logs("# of survivors at generation "+t+"="+survivors.size());
			LogInfo.logs(sb.toString());

			survivors = temp;

			if (survivors.size() == 1) break;
			--t;
		}
  }
}
