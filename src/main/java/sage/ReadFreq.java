/*
 * Parses each line of a tab-separated sound-change frequency file into a serializable record.
 */
package sage;

import java.io.Serializable;

/**
 * The sound-change frequency file: one change per line, tab-separated,
 * {@code <rightLang>\t<left> -> <right>\t<changeAbs>}, e.g. {@code Hawaiian\tk -> ʔ\t12.0}.
 */
public class ReadFreq {

  public static class Line implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String rightLang;
    public final char left;
    public final char right;
    public final double changeAbs;
    public final String stringRep;

    public Line(String rawLine) {
      String[] fields = rawLine.split("\t");
      rightLang = fields[0];
      stringRep = fields[1];
      left = stringRep.charAt(0);
      // Takes the first and last characters of the change field, so each side of the arrow must be
      // one char; for example, "k -> ʔ" gives k and ʔ.
      right = stringRep.charAt(stringRep.length() - 1);
      // A line with fewer than three fields throws ArrayIndexOutOfBoundsException, and a
      // non-numeric third field throws NumberFormatException.
      changeAbs = Double.parseDouble(fields[2]);
    }

    public String summary() {
      return rightLang + ": " + stringRep + " (" + changeAbs + ")";
    }
  }
}
