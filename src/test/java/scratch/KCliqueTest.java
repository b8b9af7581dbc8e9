/*
 * Builds a six-vertex graph by hand and runs the clique search for sizes 4 and 5, checking both
 * the printed summary and the returned flag.
 */
package scratch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KCliqueTest {
  /** A 4-clique on 0..3 plus a pendant edge holds one 4-clique and no 5-clique. */
  @Test
  public void findsPlantedFourClique() throws Exception {
    KClique.UndirectedGraph g = new KClique.UndirectedGraph(6);
    for (int v = 0; v < 4; v++)
      for (int w = v + 1; w < 4; w++) g.addEdge(v, w);
    g.addEdge(3, 4);
    boolean[] found = new boolean[2];
    // A lambda cannot assign a local variable, so each result goes through the array while out
    // captures what the call prints.
    String out = MainRunner.out(() -> found[0] = KClique.findKClique(g, 4));
    assertTrue(out, out.endsWith("1 4-cliques found\n"));
    out = MainRunner.out(() -> found[1] = KClique.findKClique(g, 5));
    assertTrue(out, out.endsWith("No 5-clique found\n"));
    assertEquals("[true, false]", java.util.Arrays.toString(found));
  }
}
