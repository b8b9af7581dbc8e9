/*
 * Lazily enumerates the permutations of 0..n-1 in lexicographic order. Each iterator starts at the
 * identity and keeps the next permutation to hand out, computing its successor at the moment the
 * current one is returned; successor works on a copy, so callers may change returned arrays
 * without disturbing the sequence.
 */
package nuts.math;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class Permutations {

    /**
     * All n! permutations of 0..n-1 in lexicographic order, generated one at a time (n=0 gives
     * one empty permutation). Each returned array is fresh.
     */
    public static Iterable<int[]> permutations(final int n) {
        return new Iterable<int[]>() {
            public Iterator<int[]> iterator() {
                return new Iterator<int[]>() {
                    // Becomes null once the last permutation, n-1 .. 0, has been handed out.
                    private int[] next = identity(n);

                    public boolean hasNext() {
                        return next != null;
                    }

                    public int[] next() {
                        if (next == null) {
                            throw new NoSuchElementException();
                        }
                        int[] result = next;
                        next = successor(result);
                        return result;
                    }

                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    private static int[] identity(int n) {
        int[] result = new int[n];
        for (int i = 0; i < n; i++) {
            result[i] = i;
        }
        return result;
    }

    /** Next permutation in lexicographic order, or null after the last one. */
    private static int[] successor(int[] perm) {
        // Finds the rightmost i with perm[i] < perm[i+1]; if none, perm is decreasing and last.
        // For n of 0 or 1, i starts below 0, so one permutation is produced.
        int i = perm.length - 2;
        while (i >= 0 && perm[i] > perm[i + 1]) {
            i--;
        }
        if (i < 0) {
            return null;
        }
        int[] result = perm.clone();
        // Swap perm[i] with the smallest larger value to its right, then reverse the decreasing
        // suffix. Example: {1,2,0} has i = 0 and j = 1; the swap gives {2,1,0}, the reversal
        // {2,0,1}.
        int j = result.length - 1;
        while (result[j] < result[i]) {
            j--;
        }
        swap(result, i, j);
        for (int a = i + 1, b = result.length - 1; a < b; a++, b--) {
            swap(result, a, b);
        }
        return result;
    }

    private static void swap(int[] a, int i, int j) {
        int tmp = a[i];
        a[i] = a[j];
        a[j] = tmp;
    }

    private Permutations() {
    }
}
