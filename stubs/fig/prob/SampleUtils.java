// Stand-in for the outside library fig (not served by any registry).
package fig.prob;

import java.util.Random;

public class SampleUtils {
  /** Index i with probability probs[i] (probs sums to 1). */
  public static int sampleMultinomial(Random r, double[] probs) {
    double u = r.nextDouble(), sum = 0;
    int last = -1;
    for (int i = 0; i < probs.length; i++) {
      if (probs[i] <= 0) continue;
      sum += probs[i];
      last = i;
      if (u < sum) return i;
    }
    if (last < 0) throw new IllegalArgumentException("No positive probability");
    return last;
  }

  public static double sampleGaussian(Random r) { return r.nextGaussian(); }

  /** Gamma draw with mean shape/rate (Marsaglia and Tsang; shape < 1 boosted by U^(1/shape)). */
  public static double sampleGamma(Random r, double shape, double rate) {
    if (shape < 1) return sampleGamma(r, shape + 1, rate) * Math.pow(r.nextDouble(), 1 / shape);
    double d = shape - 1.0 / 3, c = 1 / Math.sqrt(9 * d);
    while (true) {
      double x = r.nextGaussian(), v = 1 + c * x;
      if (v <= 0) continue;
      v = v * v * v;
      double u = r.nextDouble();
      if (Math.log(u) < 0.5 * x * x + d - d * v + d * Math.log(v)) return d * v / rate;
    }
  }

  /** A uniform random permutation of 0..n-1. */
  public static int[] samplePermutation(Random r, int n) {
    int[] result = new int[n];
    for (int i = 0; i < n; i++) {
      int j = r.nextInt(i + 1);
      result[i] = result[j];
      result[j] = i;
    }
    return result;
  }
}
