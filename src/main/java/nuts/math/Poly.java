/*
 * Integrand x^degree, for estimating moments under a real-valued sampler.
 */
package nuts.math;

/**
 * The monomial x^degree.
 */
public class Poly implements MCIntegrator.Integrand<Double> {

    private final double degree;

    public Poly(double degree) {
        this.degree = degree;
    }

    @Override
    public double value(Double x) {
        return Math.pow(x, degree);
    }
}
