/*
 * Estimates weighted averages of functions by drawing samples and weighting each function value by
 * the importance weight the sampler reports for that draw. Sums are divided by the total weight at
 * the end, so weights need not be normalised.
 */
package nuts.math;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Importance-weighted Monte Carlo estimates sum_i w_i f(x_i) / sum_i w_i over draws of a Sampler.
 */
public class MCIntegrator<T> {

    public static interface Integrand<T> {
        public double value(T x);
    }

    private final Sampler<T> sampler;
    private int iterations = 1000;

    public MCIntegrator(Sampler<T> sampler) {
        this.sampler = sampler;
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    /** All functions are evaluated on the same draws. */
    public List<Double> integrate(List<? extends Integrand<? super T>> fcts) {
        double[] sums = new double[fcts.size()];
        double totalWeight = 0.0;
        for (int i = 0; i < iterations; i++) {
            T x = sampler.sample();
            // Read right after sample, since the weight belongs to the last draw.
            double w = sampler.previousSampleWeigth();
            totalWeight += w;
            for (int f = 0; f < sums.length; f++) {
                sums[f] += w * fcts.get(f).value(x);
            }
        }
        List<Double> result = new ArrayList<Double>();
        for (double sum : sums) {
            // With no iterations each result is 0 / 0, which is NaN.
            result.add(sum / totalWeight);
        }
        return result;
    }

    public double integrate(Integrand<? super T> fct) {
        return integrate(Collections.singletonList(fct)).get(0);
    }
}
