// Stand-in for the outside library fig (not served by any registry).
package fig.basic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListUtils {
  @SafeVarargs
  public static <T> List<T> newList(T... xs) { return new ArrayList<T>(Arrays.asList(xs)); }

  public static List<Double> toList(double[] xs) {
    List<Double> result = new ArrayList<Double>(xs.length);
    for (double x : xs) result.add(x);
    return result;
  }

  public static int maxIndex(double[] xs) {
    int best = 0;
    for (int i = 1; i < xs.length; i++) if (xs[i] > xs[best]) best = i;
    return best;
  }
}
