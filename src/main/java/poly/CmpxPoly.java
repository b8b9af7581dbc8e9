package poly;

import functional.Fct;

/**
 * The polynomial coef[0] + coef[1] z + ... + coef[n] z^n (ascending order).
 */
public class CmpxPoly implements Fct<Complex, Complex> {
	private final Complex[] coef;

	public CmpxPoly(Complex[] coef) {
		this.coef = Complex.copy(coef);
	}

	public int degree() {
		return coef.length - 1;
	}

	/**
	 * Horner's scheme.
	 */
	@Override
	public Complex applyTo(Complex z) {
		Complex result = coef[coef.length - 1];
		for (int i = coef.length - 2; i >= 0; i--) {
			result = Complex.plus(Complex.times(result, z), coef[i]);
		}
		return result;
	}
}
