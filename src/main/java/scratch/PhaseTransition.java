/*
 * Computes the expected number of blocks when N items are placed one at a time, the n-th opening a
 * new block with probability alpha/(alpha+n-1) and otherwise joining an existing one, and prints
 * it as CSV against alpha or N. PartitionPr memoizes the probability of k blocks after n items;
 * expectedK sums k times that probability.
 */
package scratch;

public class PhaseTransition {

  public static void main(String[] args) {
    printByAlpha();
  }
  
  public static void printByN() {
    double alpha = 1;
    for (int N = 1; N < 100; N++) {
      System.out.println(N+","+expectedK(N, alpha));
    }
  }
  
  public static void printByAlpha() {
    int N = 200;
    for (double alpha = 0.1; alpha < 200; alpha += 0.1) {
      System.out.println(alpha+","+expectedK(N, alpha));
    }
  }
  
  public static class PartitionPr {
    private double[][] c;
    private int N;
    private double alpha;
    public PartitionPr(int N, double alpha) {
      this.N = N;
      this.alpha = alpha;
      c = new double[N+1][N+1];
      for (int i = 0; i <= N; i++) 
        for (int j = 0; j <= N; j++)
          c[i][j] = -1;
    }
    public double c(int n, int k) {
      // -1 marks an unfilled entry, since real probabilities are never negative.
      if (c[n][k] != -1) return c[n][k];
      double result = 0;
      if (n==1) {if (k==1) result = 1; else result = 0;}
      else {
        if (k<1 || k > n) return 0;
        double den = alpha + n-1;
        result = alpha*c(n-1,k-1)/den + (n-1.)*c(n-1,k)/den; 
      }
      c[n][k] = result;
      return result;
    }
  }
  
  /**
   * For N=2 and alpha=1, c(2,1)=c(2,2)=0.5, so the result is 0.5+2×0.5=1.5.
   */
  public static double expectedK(int N, double alpha) {
    PartitionPr pp = new PartitionPr(N, alpha);
    double sum = 0;
    for (int k = 1; k <= N; k++) {
      sum += k * pp.c(N, k);
    }
    return sum;
  }

}
