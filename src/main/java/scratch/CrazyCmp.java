/*
 * Measures how far apart two phrase tables are under a distribution of foreign phrases read from a
 * segmented file. readSegmentationDistribution counts the phrases and normalizes the counts into
 * probabilities; distance then weights each table's entry for every foreign phrase by that
 * probability and feeds the two weighted values to a Distance accumulator. main reads both tables
 * and prints the Hellinger-style result.
 */
package scratch;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nuts.io.IO;
import nuts.util.Counter;

public class CrazyCmp {
  public static Counter<List<String>> readSegmentationDistribution(String segments) throws IOException {
    Counter<List<String>> result = new Counter<List<String>>();
    for (String line : IO.i(segments)) {
      // Splits on a vertical bar together with any whitespace around it; empty pieces are skipped
      // below.
      String[] pieces = line.split("\\s*[|]\\s*");
      for (String s : pieces) {
        if (s.length() > 0) {
          result.incrementCount(CrazyGen.PhraseTable.phrase(s), 1.0);
        }
      }
    }
    // Normalizes the counts so they sum to one and can serve as weights.
    result.normalize();
    return result;
  }

  /**
   * Distance is used as a prototype: newInstace gives a fresh accumulator, coordinates are added
   * one at a time, and computeDistance reads the total.
   */
  public static interface Distance {
    public Distance newInstace();
    public void addCoordinate(double x, double y);
    public double computeDistance();
  }

  public static class HellingerDistance implements Distance {
    private double sum = 0, n = 0;

    @Override public void addCoordinate(double x, double y) {
      ++n;
      double factor = Math.sqrt(x) - Math.sqrt(y);
      sum += factor * factor;
    }

    @Override public double computeDistance() {
      // Half the sum of squared differences of square roots; for example x=0.25 and y=0.09 give
      // (0.5-0.3)^2 = 0.04, which adds 0.02.
      return 0.5*sum;
    }

    @Override public Distance newInstace() {
      return new HellingerDistance();
    }
  }

  public static double distance(CrazyGen.PhraseTable pt1, CrazyGen.PhraseTable pt2,
      Counter<List<String>> foreignSegDist, Distance d) {

    // A fresh accumulator is used so that no sums are carried over from the instance passed in.
    d = d.newInstace();

    for (List<String> fPhrase : foreignSegDist.keySet()) {
      double segPr = foreignSegDist.getCount(fPhrase);

      Set<List<String>> ePhrases = new HashSet<List<String>>();
      ePhrases.addAll(pt1.table.getCounter(fPhrase).keySet());
      // The union makes an English phrase listed in only one of the two tables still add a
      // coordinate.
      ePhrases.addAll(pt2.table.getCounter(fPhrase).keySet());
      for (List<String> ePhrase : ePhrases) {
        // Both coordinates share the foreign phrase's weight, so frequent foreign phrases count
        // more in the distance.
        double x = segPr * pt1.table.getCount(fPhrase, ePhrase);
        double y = segPr * pt2.table.getCount(fPhrase, ePhrase);
        d.addCoordinate(x, y);
      }
    }
    return d.computeDistance();
  }

  public static void main(String args[]) throws IOException {
    // Exactly three paths are required: the segmented file and the two phrase tables.
    if (args.length != 3) {
      System.err.println("[spanish segm generated file] [phrasetable 1] [phrasetable 2]");
      return;
    }
    String segments = args[0];
    String pt1path = args[1];
    String pt2path = args[2];

    System.out.println("Computing segmentation distribution");
    Counter<List<String>> segDist = readSegmentationDistribution(segments);
    System.out.println("Reading phrase table 1");
    CrazyGen.PhraseTable pt1 = new CrazyGen.PhraseTable();
    pt1.read(pt1path);
    System.out.println("Reading phrase table 2");
    CrazyGen.PhraseTable pt2 = new CrazyGen.PhraseTable();
    pt2.read(pt2path);
    System.out.println("Computing distance");
    double answer = distance(pt1, pt2, segDist, new HellingerDistance());
    System.out.println("Answer: " + answer);
  }
}
