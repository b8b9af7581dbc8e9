// Stand-in for the outside library fig (not served by any registry).
package fig.prob;

import java.util.Random;

/** Normal distribution; the second parameter is the variance. */
public class Gaussian {
  public static double sample(Random r, double mean, double var) { return mean + Math.sqrt(var) * r.nextGaussian(); }

  public static double logProb(double mean, double var, double x) {
    return -0.5 * Math.log(2 * Math.PI * var) - (x - mean) * (x - mean) / (2 * var);
  }
}
