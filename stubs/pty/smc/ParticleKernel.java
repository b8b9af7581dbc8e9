// Stand-in for the outside phylogenetics library pty (not served by any registry), written from its callers.
package pty.smc;

import java.util.Random;

import fig.basic.Pair;

/**
 * Stand-in for the outside phylogenetics library pty, which no registry serves: only the members
 * the code base calls, doing the real work.
 *
 * A sequential Monte Carlo kernel: next returns the next state and the log of its weight.
 */
public interface ParticleKernel<S> {
  S getInitial();

  Pair<S, Double> next(Random rand, S current);

  int nIterationsLeft(S partialState);
}
