package scratch;

import nuts.io.IO;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

/**
 * Compiles POS results: reads the last line of each given directory's
 * curve file and summarizes its m2m and m2o columns.
 */
public class CompilePOSResults {
  public static void main(String args[]) {
    SummaryStatistics m2m = new SummaryStatistics();
    SummaryStatistics m2o = new SummaryStatistics();
    for (String arg : args) {
      String line = null;
      // Keeps only the last line; an empty curve file leaves line null and the split fails.
      for (String cur : IO.i(arg + "/curve")) {
        line = cur;
      }
      // Tab-separated; zero-based columns 2 and 3 are m2m and m2o.
      String[] fields = line.split("\\t");
      m2m.addValue(Double.parseDouble(fields[2]));
      m2o.addValue(Double.parseDouble(fields[3]));
    }
    System.out.println("m2o:\n" + m2o);
    System.out.println();
    System.out.println("m2m:\n" + m2m);
  }
}
