/*
 * Reads lines of two space-separated numbers and prints, for each pair, the log of the first
 * divided by the largest first value, next to the log of the second.
 */
package scratch;

import fig.basic.Pair;

import java.util.List;

import nuts.io.IO;
import nuts.util.CollUtils;

public class LogFL {
  public static void main(String[] args) {
	String path = args[0];
	List<Pair<Double, Double>> list = CollUtils.list();
	double maxFl = Double.NEGATIVE_INFINITY;
	for (String line : IO.i(path)) {
	  String[] split = line.split(" ");
	  double fl = Double.parseDouble(split[0]);
      if (fl > maxFl) { maxFl = fl; }
	  list.add(Pair.makePair(fl, Double.parseDouble(split[1])));
	}
	List<Pair<Double, Double>> logPairs = CollUtils.list();
	for (Pair<Double, Double> p : list) {
	  // Pairs containing a zero are skipped, since their logarithm would be negative infinity.
	  if (p.getFirst() == 0 || p.getSecond() == 0) { continue; }
	  logPairs.add(Pair.makePair(Math.log(p.getFirst()/maxFl), Math.log(p.getSecond())));
	  
	}
	for (Pair<Double, Double> p : logPairs) {
	  System.out.println(p.getFirst() + " " + p.getSecond());
	}
  }
}
