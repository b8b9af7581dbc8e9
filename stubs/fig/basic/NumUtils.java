// Stand-in for the outside library fig (not served by any registry).
package fig.basic;

public class NumUtils {
  /** Scales a in place to sum to 1; a zero sum leaves a unchanged. */
  public static void normalize(double[] a) {
    double sum = 0;
    for (double x : a) sum += x;
    if (sum == 0) return;
    for (int i = 0; i < a.length; i++) a[i] /= sum;
  }

  public static void normalize(float[] a) {
    double sum = 0;
    for (float x : a) sum += x;
    if (sum == 0) return;
    for (int i = 0; i < a.length; i++) a[i] /= sum;
  }
}
