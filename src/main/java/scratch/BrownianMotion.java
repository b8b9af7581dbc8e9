/*
 * Simulates a discretized Brownian path from zero until it leaves the interval (-b, a) and returns
 * the exit time scaled by a or b, depending on which bound was crossed; main prints the mean over
 * 1000 independent paths.
 */
package scratch;

import fig.prob.SampleUtils;

import java.util.Random;

public class BrownianMotion {
  private double quantum = 0.001;
  private double t = 0.0;
  private double b_t = 0.0;
  private static double a = 5;
  private static double b = 3;
  private Random rand = new Random();
  /**
   * -1 marks the step size as not yet computed; the first step sets it to sqrt(0.001), about
   * 0.0316.
   */
  private double cache = -1.0;

  private void nextT() {
    if (cache == -1.0) {
      cache = Math.sqrt(quantum);
    }
    b_t += cache * SampleUtils.sampleGaussian(rand);
    t += quantum;
  }

  public double sampleCov() {
    assert a > 0 && b > 0;
    while (b_t < a && b_t > -b) {
      nextT();
    }
    // Since both bounds are positive, a positive value at exit means the upper bound a was
    // crossed.
    return t*(b_t > 0 ? a : b);
  }

  public static void main(String args[]) {
    double sum = 0.0;
    double N = 1000.0;
    for (int i = 0; i < N; ++i) {
      BrownianMotion bm = new BrownianMotion();
      double val = bm.sampleCov();
      sum += val;
    }
    System.out.println("(" + a + "," + b + ") -> " + sum / N);
  }
}
