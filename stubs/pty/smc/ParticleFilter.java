// Stand-in for the outside phylogenetics library pty (not served by any registry).
package pty.smc;

public class ParticleFilter {
  /**
   * Receives the final particles of a filter and their weights.
   */
  public static interface ParticleProcessor<S> {
    void process(S state, double weight);
  }
}
