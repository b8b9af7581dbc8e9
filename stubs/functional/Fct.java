// Stand-in for the outside functional library (not served by any registry).
package functional;

/**
 * A function from S to T.
 */
public interface Fct<S, T> {
	T applyTo(S x);
}
