/*
 * Estimates by simulation how often a fair random walk of unit steps, starting at 3, reaches 5
 * before 0, over 1000 seeded runs; gambler's ruin theory gives 3/5.
 */
package scratch;

import java.util.Random;

public class Gambling {
  public static void main(String[] args) {
    int max = 10000;
    Random rand = new Random(1);
    double nSuccess = 0, N=1e3;
    for (int n = 0; n < N; ++n) {
      if (!lose(max,rand)) { ++nSuccess; }
    }
    System.out.println(""+(nSuccess/N));
  }
  public static boolean lose(int max, Random rand) {
    int curMoney = 3;
    for (int i = 0; i < max; ++i) {
      if (rand.nextBoolean()) { ++curMoney; }
      else { --curMoney; }
      if (curMoney == 0) { return true; }
      if (curMoney == 5) { return false; }
    }
    // Reached only if neither bound is hit within max steps.
    throw new RuntimeException();
  }
}
