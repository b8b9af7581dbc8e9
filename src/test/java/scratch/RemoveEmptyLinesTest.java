/*
 * Runs the empty-line filter on a temporary file and reads the result from the same path with
 * .remempty appended.
 */
package scratch;

import static org.junit.Assert.assertEquals;

import java.io.File;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoveEmptyLinesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Only zero-length lines go; a line of spaces stays. */
  @Test
  public void dropsEmptyLines() throws Exception {
    File in = tmp.newFile("t.txt");
    IO.writeToDisk(in, "a\n\n \n\nb\n");
    // main is called directly in this JVM, with the file path as its only argument.
    RemoveEmptyLines.main(new String[] {in.getPath()});
    assertEquals("a\n \nb\n", IO.f2s(in + ".remempty"));
  }
}
