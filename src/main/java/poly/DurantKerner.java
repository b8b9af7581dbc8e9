/*
 * Approximates all roots of a polynomial at once by simultaneous iteration. init spreads the
 * starting guesses as powers of a fixed complex number, and update refines every guess in one
 * pass. findRoots repeats updates for at most 100 rounds or until converged reports true. The
 * polynomial is reached only through p, so degree sets how many roots are returned.
 */
package poly;

import functional.Fct;

/**
 * The Durant-Kerner method to find all roots simultaneously.
 * 
 * We try to find roots of the degree'th degree polynomial p.
 */
public class DurantKerner {

	private final Fct<Complex, Complex> p;
	private final int degree;

	public DurantKerner(Fct<Complex, Complex> p, int degree) {
		this.p = p;
		this.degree = degree;
	}

	public Complex[] findRoots() {
		Complex[] oldEstimate = init();
		Complex[] newEstimate = null;
		for (int i = 0; i < 100; i++) {
			newEstimate = update(oldEstimate);
			if (converged(newEstimate, oldEstimate)) {
				break;
			}
			oldEstimate = newEstimate;
		}
		return newEstimate;
	}

	private static double xInit = 0.4;
	private static double yInit = 0.9;

	private Complex[] init() {
		// degree must be at least 1, or setting result[0] throws. The guesses are (0.4+0.9i)^d;
		// for example, the third is (0.4+0.9i)^2 = -0.65+0.72i. Their moduli all differ, so no two
		// guesses start equal.
		Complex[] result = new Complex[degree];
		result[0] = Complex.plusOne();
		for (int d = 1; d < degree; d++) {
			result[d] = Complex.times(result[d - 1], new Complex(xInit, yInit));
		}
		return result;
	}

	private Complex[] update(Complex[] oldValue) {
		Complex[] result = Complex.copy(oldValue);
		oldValue = null;
		// Each guess z_d moves by p(z_d) divided by the product of (z_d − z_e) over the other
		// guesses. Because result is updated in place, guesses with e < d already use this round's
		// values.
		for (int d = 0; d < degree; d++) {
			Complex eval = p.applyTo(result[d]);
			Complex quotient = Complex.plusOne();
			for (int e = 0; e < degree; e++) {
				if (e == d) {
					continue;
				}
				Complex diff = Complex.minus(result[d], result[e]);
				quotient = Complex.times(quotient, diff);
			}
			result[d] = Complex.minus(result[d], Complex.over(eval, quotient));

		}
		return result;
	}

	private boolean converged(Complex[] newEstimate, Complex[] oldEstimate) {
		return false;
	}

	public static void main(String[] args) {
		Complex[] coef = {
				new Complex(-5),
				new Complex(3),
				new Complex(-3),
				new Complex(1),
				new Complex(-5),
				new Complex(3),
				new Complex(-3),
				new Complex(1),
				new Complex(-5),
				new Complex(3),
				new Complex(-3),
				new Complex(1) 
		};
		CmpxPoly poly1 = new CmpxPoly(coef);

		DurantKerner kd = new DurantKerner(poly1, poly1.degree());
		Complex[] roots = kd.findRoots();
		for (int i = 0; i < roots.length; i++) {
			System.out.println(roots[i] + " : " + poly1.applyTo(roots[i]));
		}
	}

}
