// Stand-in for the outside phylogenetics library pty (not served by any registry).
package pty.smc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import fig.basic.Pair;
import fig.prob.SampleUtils;

/**
 * A particle filter with multinomial resampling at every step. The adaptor only carries an eager
 * kernel (one that builds each state as it weighs it), which this filter runs directly.
 */
public class LazyParticleFilter<S> {
  public static class ParticleFilterOptions {
    public int nParticles = 1000;
    public Random rand = new Random(1);
  }

  public static class Eager2LazyAdaptor<S> {
    private final ParticleKernel<S> kernel;

    public Eager2LazyAdaptor(ParticleKernel<S> k) {
      this.kernel = k;
    }
  }

  private final ParticleKernel<S> kernel;
  private final ParticleFilterOptions options;

  public LazyParticleFilter(Eager2LazyAdaptor<S> adaptor, ParticleFilterOptions options) {
    this.kernel = adaptor.kernel;
    this.options = options;
  }

  /**
   * Runs the kernel until no iteration is left, passes each final particle with its normalized
   * weight to processor, and returns the log of the estimated normalizing constant (the product
   * over steps of the mean incremental weight).
   */
  public double sample(ParticleFilter.ParticleProcessor<S> processor) {
    int N = options.nParticles;
    List<S> particles = new ArrayList<S>(Collections.nCopies(N, kernel.getInitial()));
    double[] w = new double[N], logW = new double[N];
    Arrays.fill(w, 1.0 / N);
    double logZ = 0.0;
    for (int iter = 0; kernel.nIterationsLeft(particles.get(0)) > 0; iter++) {
      if (iter > 0) {
        List<S> resampled = new ArrayList<S>(N);
        for (int n = 0; n < N; n++) resampled.add(particles.get(SampleUtils.sampleMultinomial(options.rand, w)));
        particles = resampled;
      }
      double max = Double.NEGATIVE_INFINITY, sum = 0.0;
      for (int n = 0; n < N; n++) {
        Pair<S, Double> next = kernel.next(options.rand, particles.get(n));
        particles.set(n, next.getFirst());
        logW[n] = next.getSecond();
        max = Math.max(max, logW[n]);
      }
      for (int n = 0; n < N; n++) sum += (w[n] = Math.exp(logW[n] - max));
      for (int n = 0; n < N; n++) w[n] /= sum;
      logZ += max + Math.log(sum / N);
    }
    for (int n = 0; n < N; n++) processor.process(particles.get(n), w[n]);
    return logZ;
  }
}
