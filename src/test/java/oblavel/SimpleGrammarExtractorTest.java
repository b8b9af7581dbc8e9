/*
 * Runs SimpleGrammarExtractor.main on a temporary file of two bracketed trees and checks the
 * single message it writes to stderr.
 */
package oblavel;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import nuts.io.IO;

import org.junit.Test;

public class SimpleGrammarExtractorTest {

  /** S, NP, VP and V label internal nodes; words are leaves. */
  @Test
  public void countsNonTerminals() throws Exception {
    File trees = File.createTempFile("trees", ".mrg");
    trees.deleteOnExit();
    // The labels used as parents are S, NP, VP and V, four in all; a, b, c, d and e appear only as
    // words.
    IO.writeToDisk(trees, "(S (NP a) (VP b))\n(S (NP c) (VP (V d) (NP e)))\n");
    PrintStream old = System.err;
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    // Stderr is captured to read the message and restored in finally, so later tests print
    // normally.
    System.setErr(new PrintStream(err));
    try {
      SimpleGrammarExtractor.main(new String[] { trees.getPath() });
    } finally {
      System.setErr(old);
    }
    assertEquals("Grammar index created: 4 non terminals", err.toString().trim());
  }
}
