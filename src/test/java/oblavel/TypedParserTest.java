package oblavel;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import nuts.io.IO;

import org.junit.Test;

import scratch.MainRunner;

public class TypedParserTest {

  /** Reads test/astroGrammarOldFmt; P([a, c]) = .4*.7 + .3*.3 = .37 and P([c]) = .3. */
  @Test
  public void samplesSentenceFrequencies() throws Exception {
    String text = MainRunner.out(() -> TypedParser.main(new String[0]));
    assertTrue(text, text.matches("(?s)\\[\\[a, c\\] : 0\\.3[67]\\d*, \\[c\\] : 0\\.(29|30)\\d*, .*"));
  }

  /** A span is scored per root type: [c] as X1 gives .7, as X0 only .3. */
  @Test
  public void memoKeepsTheRootType() throws Exception {
    TypedParser parser = TypedParser.loadParser("test/astroGrammarOldFmt");
    assertEquals(0.3, parser.parse(Arrays.asList("c")), 1e-12);
    assertEquals(0.28, parser.parse(Arrays.asList("a", "c")), 1e-12);
    assertEquals("(X0 : a (X1 : c : 0.7) : 0.28)", parser.derivationString(Arrays.asList("a", "c"), 0).toString());
  }

  /** X0 -> X1 and X1 -> X0 form a cycle over [d]; the best derivation of [d] is X0 -> X1 -> d. */
  @Test
  public void unaryCycleOverTheWholeSpan() throws Exception {
    File grammar = File.createTempFile("typedGrammar", ".txt");
    grammar.deleteOnExit();
    IO.writeToDisk(grammar, "0.5\tX0 -> X1\n0.5\tX0 -> c\n0.5\tX1 -> X0\n0.5\tX1 -> d\n");
    TypedParser parser = TypedParser.loadParser(grammar.getPath());
    assertEquals(0.25, parser.parse(Arrays.asList("d")), 1e-12);
    assertEquals("(X0 : (X1 : d : 0.5) : 0.25)", parser.derivationString(Arrays.asList("d"), 0).toString());
  }
}
