package oblavel;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ParserTest {

  /** Reads test/grammar2; the optimal derivation never scores below the sampled one. */
  @Test
  public void parsesSampledSentences() throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out));
    try {
      Parser.main(new String[0]);
    } finally {
      System.setOut(old);
    }
    String text = out.toString();
    assertEquals(10, text.split("Optimal derivation: \\(").length - 1);
    assertFalse(text, text.contains("!!!!!!!!!"));
  }
}
