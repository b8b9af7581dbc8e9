package slice.stickrep;

import java.util.Random;

/**
 * A prior over locations, drawn from when a new stick is broken.
 */
public interface LocationDistribution<L extends Location<D>, D> {
	L sample(Random rand);
}
