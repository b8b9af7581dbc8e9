/*
 * Simulates a plus-or-minus-one random walk for ten million steps, tracking its highest and lowest
 * positions, and every million steps prints their range divided by steps taken.
 */
package scratch;

import java.util.Random;

public class Renewal {

  public static void main(String[] args) {
    double[] prs = new double[] {0.5, 0.5};
    int max = 0, min = 0;
    int cur = 0;
    for (int i = 0; i < 1e7; i++) {
      cur += sample(prs)*2-1;
      if (cur > max) max = cur;
      if (cur < min) min = cur;
      if (i % 1e6 == 0) System.out.println(((double)(max-min))/(i+1));
    }
  }
  
  public static Random random = new Random();

  /**
   * Returns the first index whose running sum exceeds a uniform draw; throws if probs sum to less
   * than the draw.
   */
  public static int sample(double[] probs) {
    double v = random.nextDouble();
    double sum = 0;
    for (int i = 0; i < probs.length; i++) {
      sum += probs[i];
      if (v < sum) return i;
    }
    throw new RuntimeException(sum+" < "+v);
  }

}
