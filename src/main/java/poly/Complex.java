/*
 * Arithmetic on complex numbers where every operation returns a new value and leaves its arguments
 * unchanged.
 */
package poly;

/**
 * An immutable complex number.
 */
public class Complex {
	private final double re;
	private final double im;

	public Complex(double re, double im) {
		this.re = re;
		this.im = im;
	}

	public Complex(double re) {
		this(re, 0);
	}

	public static Complex plusOne() {
		return new Complex(1);
	}

	public static Complex plus(Complex a, Complex b) {
		return new Complex(a.re + b.re, a.im + b.im);
	}

	public static Complex minus(Complex a, Complex b) {
		return new Complex(a.re - b.re, a.im - b.im);
	}

	public static Complex times(Complex a, Complex b) {
		return new Complex(a.re * b.re - a.im * b.im, a.re * b.im + a.im * b.re);
	}

	/**
	 * Multiplies a by the conjugate of b and divides by |b|^2. For example, (1+2i)/(1+i) has denom
	 * 2, real part (1+2)/2 = 1.5 and imaginary part (2-1)/2 = 0.5. A zero b gives infinite or NaN
	 * parts rather than an exception.
	 */
	public static Complex over(Complex a, Complex b) {
		final double denom = b.re * b.re + b.im * b.im;
		return new Complex((a.re * b.re + a.im * b.im) / denom, (a.im * b.re - a.re * b.im) / denom);
	}

	/**
	 * A shallow copy; the entries are immutable.
	 */
	public static Complex[] copy(Complex[] values) {
		return values.clone();
	}

	@Override
	public String toString() {
		// The sign goes once between the parts, so the output reads "1.0 - 2.0i" and not "1.0 +
		// -2.0i".
		return re + (im < 0 ? " - " : " + ") + Math.abs(im) + "i";
	}
}
