// Stand-in for the outside phylogenetics library pty (not served by any registry).
package pty.smc;

import java.util.Random;

import fig.basic.Pair;

/**
 * A sequential Monte Carlo kernel: next returns the next state and the log of its weight.
 */
public interface ParticleKernel<S> {
  S getInitial();

  Pair<S, Double> next(Random rand, S current);

  int nIterationsLeft(S partialState);
}
