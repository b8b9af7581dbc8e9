package smc;

import java.io.Serializable;
import java.util.Random;

/**
 * Seeds of an SMC run, seeded with T. Every seed is a fixed function of T, the time step and the
 * particle index, and each call hands back a freshly seeded Random, so simulated machines that
 * share a generator draw identical streams.
 */
public class RandomGenerator implements Serializable
{
	private final static long serialVersionUID = 1;

	private final long masterSeed;

	public RandomGenerator(int T)
	{
		this.masterSeed = mix(T);
	}

	public long getSeed(int t, int n)
	{
		return mix(mix(masterSeed + t) + n);
	}

	public Random getReSamplingSeed(int t)
	{
		return new Random(getSeed(t, -1));
	}

	public Random getMachineSamplingSeed(int t)
	{
		return new Random(getSeed(t, -2));
	}

	public static int discreteMultinomial(long seed, double[] w, double total)
	{
		return discreteMultinomial(new Random(seed), w, total);
	}

	/**
	 * Returns i with probability w[i]/total; total is the sum of the unnormalized weights.
	 */
	public static int discreteMultinomial(Random rand, double[] w, double total)
	{
		double u = rand.nextDouble() * total, sum = 0.0;
		int last = -1;
		for (int i = 0; i < w.length; i++)
		{
			if (w[i] <= 0.0) continue;
			sum += w[i];
			last = i;
			if (u < sum) return i;
		}
		// Rounding can leave u at the sum; the last index with positive weight is taken then.
		return last;
	}

	public static double generateNormal(long seed, double mean, double variance)
	{
		return mean + Math.sqrt(variance) * new Random(seed).nextGaussian();
	}

	// SplitMix64 finalizer: neighbouring inputs give unrelated seeds.
	private static long mix(long z)
	{
		z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
		z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
		return z ^ (z >>> 31);
	}
}
