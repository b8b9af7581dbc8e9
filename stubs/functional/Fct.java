// Stand-in for the outside functional library: only what this code base calls.
package functional;

/**
 * A function from S to T.
 */
public interface Fct<S, T> {
	T applyTo(S x);
}
