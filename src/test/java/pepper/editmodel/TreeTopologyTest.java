package pepper.editmodel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import scratch.MainRunner;

public class TreeTopologyTest {
  /** main parses its spec and prints it back unchanged. */
  @Test
  public void parsesAndPrintsTheSpec() throws Exception {
    assertEquals("(la* [la_es (es*)] [la_it (it*)])\n", MainRunner.out(() -> TreeTopology.main(new String[0])));
  }
}
