// Stand-in for the outside library fig (not served by any registry).
package fig.prob;

import java.util.Random;

public class Beta {
  public static double sample(Random r, double alpha, double beta) {
    double x = SampleUtils.sampleGamma(r, alpha, 1), y = SampleUtils.sampleGamma(r, beta, 1);
    return x / (x + y);
  }
}
