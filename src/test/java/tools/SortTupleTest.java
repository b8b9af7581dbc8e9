/*
 * Feeds SortTuple lines on standard input and checks the sorted output, in both the default and
 * the one-line modes.
 */
package tools;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

import scratch.MainRunner;

public class SortTupleTest {
  /** Lines sort by their integer tuples [2] < [2,1] < [10]; blank lines are dropped. */
  @Test
  public void sortsByEmbeddedIntegers() throws Exception {
    // The real System.in is kept so the finally block can restore it for later tests.
    InputStream old = System.in;
    // The integer tuples are b10 → [10], a2 → [2], c2x1 → [2,1], plus one blank line.
    System.setIn(new ByteArrayInputStream("b10\n\na2\nc2x1\n".getBytes("UTF-8")));
    try {
      assertEquals("a2\nc2x1\nb10\n\n", MainRunner.out(() -> SortTuple.main(new String[0])));
      System.setIn(new ByteArrayInputStream("b10\na2\n".getBytes("UTF-8")));
      // In one-line mode each line is followed by a space, with a single newline at the end.
      assertEquals("a2 b10 \n", MainRunner.out(() -> SortTuple.main(new String[] {"-oneLine", "true"})));
    } finally {
      System.setIn(old);
    }
  }
}
