package ev.poi.processors;

import pty.smc.PartialCoalescentState;
import pty.smc.ParticleFilter;

/**
 * Gathers the distances between taxa in the sampled trees: their sums weighted by the particle
 * weights, and the total weight.
 */
public class TreeDistancesProcessor implements ParticleFilter.ParticleProcessor<PartialCoalescentState> {
  private double[][] weightedDistances = null;
  private double totalWeight = 0.0;

  @Override
  public void process(PartialCoalescentState state, double weight) {
    double[][] d = state.distances();
    if (weightedDistances == null)
      weightedDistances = new double[d.length][d.length];
    for (int i = 0; i < d.length; i++)
      for (int j = 0; j < d.length; j++)
        weightedDistances[i][j] += weight * d[i][j];
    totalWeight += weight;
  }
}
