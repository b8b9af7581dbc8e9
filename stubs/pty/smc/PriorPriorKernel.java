// Stand-in for the outside phylogenetics library pty (not served by any registry).
package pty.smc;

import java.util.Random;

import fig.basic.Pair;

/**
 * Proposes from the coalescent prior: with k subtrees, the next merge comes after an exponential
 * time of rate k(k-1)/2 and joins a uniformly drawn pair. The log weight is the log-likelihood
 * ratio of the new forest to the old one.
 */
public class PriorPriorKernel implements ParticleKernel<PartialCoalescentState> {
  private final PartialCoalescentState initial;

  public PriorPriorKernel(PartialCoalescentState initial) {
    this.initial = initial;
  }

  @Override
  public PartialCoalescentState getInitial() {
    return initial;
  }

  @Override
  public Pair<PartialCoalescentState, Double> next(Random rand, PartialCoalescentState current) {
    int k = current.nRoots();
    double delta = -Math.log(1.0 - rand.nextDouble()) / (k * (k - 1) / 2.0);
    int i = rand.nextInt(k), j = rand.nextInt(k - 1);
    if (j >= i) j++;
    PartialCoalescentState next = current.coalesce(i, j, delta);
    return new Pair<PartialCoalescentState, Double>(next, next.logLikelihood() - current.logLikelihood());
  }

  @Override
  public int nIterationsLeft(PartialCoalescentState partialState) {
    return partialState.nRoots() - 1;
  }
}
