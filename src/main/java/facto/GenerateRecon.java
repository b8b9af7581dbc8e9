/*
 * Runs a synthetic matching-recovery experiment whose true matching is the identity. Observations
 * are Gaussian noise around 1 on the diagonal and 0 elsewhere. Each replicate turns them into
 * likelihood-ratio weights and runs MFBP twice, once with the per-line factors and once with the
 * chain factors plus an aligned bonus. Each run decodes a max-weight assignment from the moments
 * and records the error rate and the time. Results accumulate in MFBP's shared stats map and are
 * printed as a mean and standard deviation per key.
 */
package facto;

import fig.basic.BipartiteMatcher;
import fig.prob.Gaussian;

import java.util.Random;

import nuts.util.CoordinatesPacker;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

public class GenerateRecon
{

  public static double[][] noisyObservations(Random rand, double variance, int N)
  {
    double[][] result = new double[N][N];
    for (int i = 0; i < N; i++)
    {
      for (int j = 0; j < N; j++)
      {
        result[i][j] = Gaussian.sample(rand, i == j ? 1 : 0, variance);
      }
    }
    return result;
  }

  public static double[][] posteriorWeights(double[][] observations, double variance)
  {
    int N = observations.length;
    double[][] result = new double[N][N];
    for (int i = 0; i < N; i++)
    {
      for (int j = 0; j < N; j++)
      {
        // This is the likelihood ratio N(x;1,v)/N(x;0,v) = exp((2x-1)/(2v)). With v = 0.1, x = 1
        // gives exp(5) ≈ 148 and x = 0 gives exp(-5) ≈ 0.0067.
        result[i][j] = Math.exp(0.5 / variance * (2 * observations[i][j] - 1));
      }
    }
    return result;
  }

  public static int[] decode(double[][] posteriors)
  {
    return new BipartiteMatcher().findMaxWeightAssignment(posteriors);
  }

  /**
   * Fraction of indices not mapped to themselves, which is the error against the identity
   * matching. An empty guess gives NaN.
   */
  public static double loss(int[] guess)
  {
    SummaryStatistics stats = new SummaryStatistics();
    for (int i = 0; i < guess.length; i++)
    {
      stats.addValue(guess[i] == i ? 0 : 1);
    }
    return stats.getMean();
  }

  public static void main(String[] args)
  {
    boolean useMF = false;
    double diagPot = 100;
    double var = 0.1;
    int bpIters = 4;

    Random rand = new Random(2);
    // The loop runs once, for N = 64 only.
    for (int N = 64; N <= 64; N *= 2)
    {
      for (int replic = 0; replic < 100; replic++)
      {
        double[][] observations = noisyObservations(rand, var, N);
        double[][] posteriorWeights = posteriorWeights(observations, var);
        long time = System.currentTimeMillis();
        {
          CoordinatesPacker cp = new CoordinatesPacker(N);
          double[] naturalParams = new double[N * N];
          for (int i = 0; i < naturalParams.length; i++)
          {
            int[] coord = cp.int2coord(i);
            // Natural parameters are log weights, so the factors' exp recovers the weights.
            naturalParams[i] = Math.log(posteriorWeights[coord[0]][coord[1]]);
          }
          Factor[] facto = new Factor[2];
          facto[0] = BipartiteMatching.getFunctionFactor(false, cp, N); // row
          facto[1] = BipartiteMatching.getFunctionFactor(true, cp, N); // col
          MFBP bp = new MFBP(naturalParams, facto, true, useMF);
          for (int i = 0; i < bpIters; i++)
          {
            bp.iterate();
          }
          time = System.currentTimeMillis() - time;
          double[][] unpacked = MFBP.unpack(bp.moments(), cp);

          // Decoding works on the BP moments, not on the raw weights.
          int[] decoded = decode(unpacked);
          MFBP.getStat("BP-3", "var=" + var, "N=" + N).addValue(loss(decoded));
          MFBP.getStat("BP-3-time", "var=" + var, "N=" + N).addValue(time);
        }
        {

          time = System.currentTimeMillis();
          CoordinatesPacker.MSCoordinatePacker mscp = new CoordinatesPacker.MSCoordinatePacker(new int[] { N, N, 2 });
          double[] naturalParams = new double[N * N * 2];
          for (int i = 0; i < naturalParams.length; i++)
          {
            int[] coord = mscp.int2coord(i);
            naturalParams[i] = Math.log(posteriorWeights[coord[0]][coord[1]]);
            // Aligned slots get an extra ln 100 ≈ 4.6, which favours diagonal runs where
            // consecutive rows take consecutive columns, as the identity does.
            if (coord[2] == 1)
            {
              naturalParams[i] += Math.log(diagPot);
            }
          }
          Factor[] facto = new Factor[2];
          // With epsilon 0, repeated columns get zero pairwise weight and zero moments stay at 0.
          facto[0] = BipartiteMatching.getHMMFunctionFactor(false, mscp, N, 0);
          facto[1] = BipartiteMatching.getHMMFunctionFactor(true, mscp, N, 0);
          MFBP bp = new MFBP(naturalParams, facto, true, useMF);
          for (int i = 0; i < bpIters; i++)
          {
            bp.iterate();
          }

          time = System.currentTimeMillis() - time;
          double[][] unpacked = unpackHMM(bp.moments(), mscp, N);
          int[] decoded = decode(unpacked);
          MFBP.getStat("BP-HMM-3", "var=" + var, "N=" + N).addValue(loss(decoded));
          MFBP.getStat("BP-HMM-3-time", "var=" + var, "N=" + N).addValue(time);
        }
      }
    }
    System.out.println();
    for (String key : MFBP.stats.keySet())
    {
      System.out.println(key + "\t" + MFBP.stats.get(key).getMean() + "\t" + MFBP.stats.get(key).getStandardDeviation());
    }
  }

  /**
   * Sums the aligned and unaligned moments of each cell into one N by N matrix for decoding.
   */
  private static double[][] unpackHMM(double[] packed, CoordinatesPacker.MSCoordinatePacker mscp, int N)
  {
    double[][] result = new double[N][N];
    for (int i = 0; i < N; i++)
    {
      for (int j = 0; j < N; j++)
      {
        result[i][j] = packed[mscp.coord2int(i, j, 0)] + packed[mscp.coord2int(i, j, 1)];
      }
    }
    return result;
  }
}
