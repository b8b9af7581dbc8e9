/*
 * Integrand scoring 1 on draws equal to the target, estimating its weighted probability.
 */
package nuts.math;

/**
 * 1 on the target, 0 elsewhere.
 */
public class Indicator<T> implements MCIntegrator.Integrand<T> {

    private final T target;

    public Indicator(T target) {
        this.target = target;
    }

    @Override
    public double value(T x) {
        return x.equals(target) ? 1.0 : 0.0;
    }
}
