package oblavel;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import nuts.io.IO;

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

  /** A rule that is a single nonterminal never beats the derivation it wraps. */
  @Test
  public void singleNonterminalRuleScoresNoHigher() throws Exception {
    File grammar = File.createTempFile("grammar", ".txt");
    grammar.deleteOnExit();
    IO.writeToDisk(grammar, "0.5\ta b\n0.2\tX\n0.3\tc X d\n");
    Parser parser = Parser.loadParser(grammar.getPath());
    assertEquals(0.15, parser.parse(Arrays.asList("c", "a", "b", "d")), 1e-12);
  }
}
