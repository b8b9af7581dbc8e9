/*
 * A real-valued function of a fixed-dimension vector, evaluated at x.
 */
package nuts.maxent;

public interface Function {

	public double valueAt(double[] x);

	public int dimension();
}
