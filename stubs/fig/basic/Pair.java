// Stand-in for the outside library fig (not served by any registry).
package fig.basic;

import java.io.Serializable;
import java.util.Objects;

/** An ordered pair with value-based equals and hashCode. */
public class Pair<F, S> implements Serializable {
  private static final long serialVersionUID = 1L;
  private final F first;
  private final S second;

  public Pair(F first, S second) {
    this.first = first;
    this.second = second;
  }

  public static <F, S> Pair<F, S> makePair(F a, S b) { return new Pair<F, S>(a, b); }

  public static <F, S> Pair<F, S> newPair(F a, S b) { return new Pair<F, S>(a, b); }

  public F getFirst() { return first; }

  public S getSecond() { return second; }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Pair)) return false;
    Pair<?, ?> p = (Pair<?, ?>) o;
    return Objects.equals(first, p.first) && Objects.equals(second, p.second);
  }

  @Override
  public int hashCode() { return 31 * Objects.hashCode(first) + Objects.hashCode(second); }

  @Override
  public String toString() { return "(" + first + ", " + second + ")"; }
}
