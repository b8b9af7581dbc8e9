// Stand-in for the outside library fig (not served by any registry).
package fig.prob;

import java.util.Random;

public class Dirichlet {
  private final double[] alphas;

  public Dirichlet(double[] alphas) { this.alphas = alphas; }

  public double[] sample(Random r) { return sample(r, alphas); }

  /** Normalized independent Gamma(alpha_i, 1) draws. */
  public static double[] sample(Random r, double[] alphas) {
    double[] result = new double[alphas.length];
    double sum = 0;
    for (int i = 0; i < alphas.length; i++) sum += result[i] = SampleUtils.sampleGamma(r, alphas[i], 1);
    for (int i = 0; i < alphas.length; i++) result[i] /= sum;
    return result;
  }
}
