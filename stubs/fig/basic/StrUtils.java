// Stand-in for the outside library fig (not served by any registry).
package fig.basic;

import java.util.Arrays;

public class StrUtils {
  public static String join(Iterable<?> xs, String sep) {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (Object x : xs) {
      if (!first) sb.append(sep);
      sb.append(x);
      first = false;
    }
    return sb.toString();
  }

  public static String join(Object[] xs, String sep) { return join(Arrays.asList(xs), sep); }

  public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
}
