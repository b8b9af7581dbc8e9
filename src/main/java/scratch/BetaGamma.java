/*
 * Monte Carlo check: multiplies a gamma draw with shape alpha+beta by a beta(alpha, beta) draw,
 * averages exp(-t * product) over 100000 seeded draws for ten values of t, and prints each average
 * next to the closed form (1+theta*t)^-k.
 */
package scratch;

import fig.prob.Beta;
import fig.prob.SampleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nuts.util.Counter;

public class BetaGamma {
  public static void main(String[] args) {
    double theta = 2.0;
    double k = 2.0;

    double beta = 3.0;
    double alpha = k;

    double n = 10;
    List<Double> values = new ArrayList<Double>();
    for (double i = 0; i < n; ++i) {
      double ratio = i / n;
      // With n=10 and theta=2 the values run 0, 0.18, 0.36, up to 1.62.
      values.add(0.9 * ratio * theta);
    }
    System.out.println("Values:" + values);

    Counter<Double> sums = new Counter<Double>();

    int nIters = 100000;
    Random rand = new Random(1);
    for (int i = 0; i < nIters; ++i) {
      double g = SampleUtils.sampleGamma(rand, alpha+beta, 1.0/theta);
      double b = Beta.sample(rand, alpha, beta);
      double cur = g * b;
      for (double t : values) {
        double arg = - t * cur;
        // The counter is keyed by the exact double t, which is how each value's sum is read back
        // below.
        sums.incrementCount(t, Math.exp(arg));
      }
    }
    for (double t : values) {
      System.out.println("Value:" + t);
      System.out.println("MC:" + sums.getCount(t) / nIters);
      System.out.println("Analytic:" + Math.pow(1+theta*t, -k));
      System.out.println();
    }
  }
}
