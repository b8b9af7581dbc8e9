/*
 * Draws random integers up to n by building a product of primes along a descending random chain,
 * then rejecting products by size; main tallies ten million draws. randomProduct walks down from
 * n, multiplying in each prime it lands on, and next redraws until isBad accepts.
 */
package scratch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import nuts.util.Counter;

public class RandomFactorizedInteger {

  private int n = 100;
  private Random rand = new Random(1);
  /**
   * Placed after n, since field initializers run in order and the sieve needs n already set to
   * 100.
   */
  private Set<Integer> primes = primes(n);
    
  private boolean isPrime(int i) {
    return primes.contains(i);
  }
  
  /**
   * Uniform over 1..current inclusive, so a value can repeat and a prime can be multiplied in more
   * than once.
   */
  private int next(int current) {
    return rand.nextInt(current)+1;
  }
  
  /**
   * The chain 100, 37, 10, 2, 1 multiplies 37 and 2 to give 74.
   */
  public int randomProduct() {
    int current = n;
    int prod = 1;
    while (current > 1) {
      current = next(current);
      if (isPrime(current)) prod *= current;
    }
    return prod;
  }
  
  public int next() {
    int result;
    do {
      result = randomProduct();
    } while (isBad(result));
    return result;
  }
  
  private boolean isBad(int r) {
    if (r > n) return true;
    // Products within n are kept with probability r/n, so 74 survives 74% of the time.
    if (rand.nextDouble() < ((double)r)/n) return false;
    else return true;
  }
  
  /**
   * Returns the primes below n by nulling every multiple of each number still present in the list.
   */
  public static Set<Integer> primes(int n) {
    List<Integer> sieve = new ArrayList<Integer>();
    for (int i = 0; i < n; i++) sieve.add(i);
    Set<Integer> result = new HashSet<Integer>();

    for (int i = 2; i < n; i++) {
      if (sieve.get(i) != null) {
        result.add(sieve.get(i));
        for (int f = 2; f*sieve.get(i) < n; f++) sieve.set(f*sieve.get(i), null);
      }
    }
    return result;
  }

  public static void main(String[] args) {
    Counter<Integer> counter = new Counter<Integer>();
    RandomFactorizedInteger rfi = new RandomFactorizedInteger();
    for (int i = 0; i < 10000000; i++) {
      counter.incrementCount(rfi.next(), 1);
    }
    System.out.println(counter);
  }

}
