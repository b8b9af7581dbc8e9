/*
 * Small Jama matrix helpers: zero and identity matrices, the star (I - M)^-1, a Kronecker product,
 * and an in-place scaled vector add.
 */
package nuts.math;

import Jama.Matrix;

public final class MtxUtils {

    public static Matrix zeroes(int n) {
        return new Matrix(n, n);
    }

    public static Matrix id(int n) {
        return Matrix.identity(n, n);
    }

    /** (I - M)^-1, the sum of all powers of M when it converges. */
    public static Matrix star(Matrix M) {
        // Example: M = [[0.5]] gives 1 / (1 - 0.5) = 2, the limit of 1 + 0.5 + 0.25 + ...
        return id(M.getRowDimension()).minus(M).inverse();
    }

    /** Kronecker product: entry (i*rows(B)+k, j*cols(B)+l) is A(i,j)*B(k,l). */
    public static Matrix kronecker(Matrix A, Matrix B) {
        int rb = B.getRowDimension(), cb = B.getColumnDimension();
        // Example: a 2x2 A and a 3x3 B give a 6x6 result, whose entry (5, 1) is A(1,0) * B(2,1).
        Matrix result = new Matrix(A.getRowDimension() * rb, A.getColumnDimension() * cb);
        for (int i = 0; i < A.getRowDimension(); i++) {
            for (int j = 0; j < A.getColumnDimension(); j++) {
                double a = A.get(i, j);
                for (int k = 0; k < rb; k++) {
                    for (int l = 0; l < cb; l++) {
                        result.set(i * rb + k, j * cb + l, a * B.get(k, l));
                    }
                }
            }
        }
        return result;
    }

    /** dst += coef * src. */
    public static void plusEqual(double[] dst, double[] src, double coef) {
        // src must be at least as long as dst.
        for (int i = 0; i < dst.length; i++) {
            dst[i] += coef * src[i];
        }
    }

    private MtxUtils() {
    }
}
