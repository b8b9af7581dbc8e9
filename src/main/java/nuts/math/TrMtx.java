/*
 * Holds a transition matrix and a probability vector over destination states in private copies:
 * constructors copy their input and arrayCopy returns a fresh copy, so no caller array is shared.
 */
package nuts.math;

import java.util.Arrays;

/**
 * Transition matrix: row src holds the probabilities of the dest states.
 */
public class TrMtx {

    /** Probability vector over dest states. */
    public static class PrVec {
        private final double[] pr;

        public PrVec(double[] pr) {
            this.pr = pr.clone();
        }

        public double p(int s) {
            return pr[s];
        }

        public int nDestStates() {
            return pr.length;
        }

        @Override
        public String toString() {
            return Arrays.toString(pr);
        }
    }

    private final double[][] mtx;

    public TrMtx(double[][] mtx) {
        this.mtx = copy(mtx);
    }

    public double p(int src, int dest) {
        return mtx[src][dest];
    }

    public int nSrcStates() {
        return mtx.length;
    }

    public int nDestStates() {
        // Reads the length of row 0, so the matrix needs at least one row, and rows are taken to
        // have equal length.
        return mtx[0].length;
    }

    public double[][] arrayCopy() {
        return copy(mtx);
    }

    private static double[][] copy(double[][] a) {
        // Clones each row as well as the outer array, so no row is shared with the source.
        double[][] result = new double[a.length][];
        for (int i = 0; i < a.length; i++) {
            result[i] = a[i].clone();
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (double[] row : mtx) {
            result.append(Arrays.toString(row)).append('\n');
        }
        return result.toString();
    }
}
