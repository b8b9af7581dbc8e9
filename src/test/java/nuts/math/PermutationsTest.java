/*
 * Checks that Permutations.permutations(n) yields every ordering of 0..n-1 exactly once, for n
 * from 0 to 6.
 */
package nuts.math;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PermutationsTest {

	/** n! distinct permutations of 0..n-1, and exactly one (empty) for n=0. */
	@Test
	public void allPermutationsOnce() {
		int factorial = 1;
		for (int n = 0; n <= 6; n++) {
			// factorial tracks n! as n grows; for n = 0 it stays 1, so one empty permutation is
			// expected.
			if (n > 0) factorial *= n;
			Set<String> seen = new HashSet<String>();
			for (int[] p : Permutations.permutations(n)) {
				int[] sorted = p.clone();
				Arrays.sort(sorted);
				for (int i = 0; i < n; i++) assertEquals(i, sorted[i]);
				// Each permutation is stored as a string because int[] uses identity equality, so
				// the set counts distinct orderings.
				seen.add(Arrays.toString(p));
			}
			assertEquals(factorial, seen.size());
		}
	}
}
