// Stand-in for the outside library fig (not served by any registry).
package fig.basic;

import java.util.Arrays;

/** Maximum-weight assignment by the Hungarian method (shortest augmenting paths with potentials), O(n^3). */
public class BipartiteMatcher {
  /** For an n x m weight matrix (n <= m), result[i] is the column given to row i, maximizing the total weight. */
  public int[] findMaxWeightAssignment(double[][] w) {
    int n = w.length, m = n == 0 ? 0 : w[0].length;
    // Minimize the cost -w; rows and columns are 1-based below, index 0 being the virtual start.
    double[] u = new double[n + 1], v = new double[m + 1];
    int[] rowOfCol = new int[m + 1], way = new int[m + 1];
    for (int i = 1; i <= n; i++) {
      rowOfCol[0] = i;
      int j0 = 0;
      double[] minv = new double[m + 1];
      boolean[] used = new boolean[m + 1];
      Arrays.fill(minv, Double.POSITIVE_INFINITY);
      do {
        used[j0] = true;
        int i0 = rowOfCol[j0], j1 = 0;
        double delta = Double.POSITIVE_INFINITY;
        for (int j = 1; j <= m; j++) {
          if (used[j]) continue;
          double cur = -w[i0 - 1][j - 1] - u[i0] - v[j];
          if (cur < minv[j]) { minv[j] = cur; way[j] = j0; }
          if (minv[j] < delta) { delta = minv[j]; j1 = j; }
        }
        for (int j = 0; j <= m; j++) {
          if (used[j]) { u[rowOfCol[j]] += delta; v[j] -= delta; }
          else minv[j] -= delta;
        }
        j0 = j1;
      } while (rowOfCol[j0] != 0);
      do {
        int j1 = way[j0];
        rowOfCol[j0] = rowOfCol[j1];
        j0 = j1;
      } while (j0 != 0);
    }
    int[] result = new int[n];
    for (int j = 1; j <= m; j++) if (rowOfCol[j] != 0) result[rowOfCol[j] - 1] = j - 1;
    return result;
  }
}
