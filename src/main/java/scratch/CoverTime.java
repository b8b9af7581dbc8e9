/*
 * Simulates a symmetric random walk on a cycle of 20 states, starting at 0, until each state has
 * been visited, and over 100000 runs prints the distribution of the last newly visited state and
 * the mean number of steps.
 */
package scratch;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import nuts.util.Counter;

public class CoverTime {
  private int cycleSize = 20;
  private int state = 0;
  private int t = 0;

  private static Random rand = new Random();

  public void transition() {
    ++t;
    int decision = rand.nextInt(2);
    // A draw of 0 moves -1 and a draw of 1 moves +1.
    state += decision * 2 - 1;
    // Wraps both ways: -1 becomes 19, and 20 becomes 0 through the modulo below.
    if (state < 0) state += cycleSize;
    state %= cycleSize;
  }

  public void cover() {
    Set<Integer> visited = new HashSet<Integer>();
    visited.add(0);
    // Stops the moment the last unseen state is reached, so state then holds that state.
    while (visited.size() < cycleSize) {
      transition();
      visited.add(state);
    }
  }

  public static void main(String args[]) {
    Counter<Integer> counter = new Counter<Integer>();
    double maxIters = 100000;
    double sum = 0.0;
    for (int i = 0; i < maxIters; ++i) {
      CoverTime ct = new CoverTime();
      ct.cover();
      counter.incrementCount(ct.state, 1.0);
      sum += ct.t;
    }
    counter.normalize();
    System.out.println("Distrib of last state: " + counter.toString());
    System.out.println("Mean cover time: " + sum/maxIters);
  }
}
