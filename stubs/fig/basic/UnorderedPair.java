// Stand-in for the outside library fig (not served by any registry).
package fig.basic;

import java.io.Serializable;
import java.util.Objects;

/** A pair whose equals and hashCode ignore the order of its two elements. */
public class UnorderedPair<F, S> implements Serializable {
  private static final long serialVersionUID = 1L;
  private final F first;
  private final S second;

  public UnorderedPair(F first, S second) {
    this.first = first;
    this.second = second;
  }

  public F getFirst() { return first; }

  public S getSecond() { return second; }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof UnorderedPair)) return false;
    UnorderedPair<?, ?> p = (UnorderedPair<?, ?>) o;
    return Objects.equals(first, p.first) && Objects.equals(second, p.second)
        || Objects.equals(first, p.second) && Objects.equals(second, p.first);
  }

  @Override
  public int hashCode() { return Objects.hashCode(first) + Objects.hashCode(second); }

  @Override
  public String toString() { return "{" + first + ", " + second + "}"; }
}
