// Stand-in for the outside phylogenetics library pty (not served by any registry).
package pty.smc.models;

import java.util.Arrays;

/**
 * A reversible continuous-time Markov chain of substitutions, shared by all sites.
 */
public interface CTMC {
  double[] stationary();

  /**
   * P(t): entry [a][b] is the probability of state b after time t from state a.
   */
  double[][] transition(double t);

  /**
   * Jukes-Cantor chain on k states: every change has rate 1/(k-1), so one substitution is expected
   * per unit of time.
   */
  public static class SimpleCTMC implements CTMC {
    private final int k;

    public SimpleCTMC(int k) {
      this.k = k;
    }

    /**
     * Four nucleotides; every one of the nSites sites evolves under the same chain.
     */
    public static CTMC dnaCTMC(int nSites) {
      return new SimpleCTMC(4);
    }

    public double[] stationary() {
      double[] pi = new double[k];
      Arrays.fill(pi, 1.0 / k);
      return pi;
    }

    public double[][] transition(double t) {
      double e = Math.exp(-k * t / (k - 1.0));
      double[][] p = new double[k][k];
      for (int a = 0; a < k; a++)
        for (int b = 0; b < k; b++)
          p[a][b] = (a == b ? 1.0 / k + (1.0 - 1.0 / k) * e : (1.0 - e) / k);
      return p;
    }
  }
}
