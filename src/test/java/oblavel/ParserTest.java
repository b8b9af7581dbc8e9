package oblavel;

import static org.junit.Assert.*;

import org.junit.Test;

import scratch.MainRunner;

public class ParserTest {

  /** Reads test/grammar2; the optimal derivation never scores below the sampled one. */
  @Test
  public void parsesSampledSentences() throws Exception {
    String text = MainRunner.out(() -> Parser.main(new String[0]));
    assertEquals(10, text.split("Optimal derivation: \\(").length - 1);
    assertFalse(text, text.contains("!!!!!!!!!"));
  }
}
