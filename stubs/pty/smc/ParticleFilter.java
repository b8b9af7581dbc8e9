// Stand-in for the outside phylogenetics library pty (not served by any registry), written from its callers.
package pty.smc;

/**
 * Stand-in for the outside phylogenetics library pty, which no registry serves: only the members
 * the code base calls.
 */
public class ParticleFilter {
  /**
   * Receives the final particles of a filter and their weights.
   */
  public static interface ParticleProcessor<S> {
    void process(S state, double weight);
  }
}
