package slice.stickrep;

import java.util.Random;

/**
 * A mixture component: a likelihood over data points and a way to draw them.
 */
public interface Location<D> {
	double unnormLoglikelihood(D x);

	D sample(Random rand);
}
