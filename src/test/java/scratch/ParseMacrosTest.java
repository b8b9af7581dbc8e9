/*
 * Writes a small style file with four macro definitions and one plain line, runs the parser on it
 * and compares the HTML table rows it prints. The file path in each row is replaced by F so the
 * expected rows do not depend on the temporary folder.
 */
package scratch;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParseMacrosTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Rows come sorted by name: arg counts default to 0, a missing comment is empty, an unbalanced
   * body gets "...", and the second definition of a name is flagged.
   */
  @Test
  public void tableOfMacros() throws Exception {
    File sty = tmp.newFile("m.sty");
    IO.writeToDisk(sty, "\\newcommand{\\R}{\\mathbb{R}} % reals\nplain text\n"
        + "\\newcommand{\\pr}[2]{p(#1|#2)}\n\\def\\long{\\begin{x}\n\\DeclareMathOperator*{\\R}{R}\n");
    String out = MainRunner.out(() -> ParseMacros.main(new String[] {sty.getPath()}));
    List<String> rows = new ArrayList<String>();
    for (String line : out.split("\n"))
      if (line.startsWith("<tr><td>")) rows.add(line.replace(sty.getPath(), "F"));
    assertEquals(4, rows.size());
    // Line numbers are zero-based: R at 0 and 4, pr at 2, long at 3, and the plain text line
    // yields no row. Of the two R rows, the later definition, flagged YES, comes first.
    assertEquals("<tr><td>R</td><td></td><td>DeclareMathOperator</td><td>0</td><td>{R}</td><td>F</td><td>4</td><td>YES</td></tr>", rows.get(0));
    assertEquals("<tr><td>R</td><td>reals</td><td>newcommand</td><td>0</td><td>{\\mathbb{R}}</td><td>F</td><td>0</td><td>no</td></tr>", rows.get(1));
    assertEquals("<tr><td>long</td><td></td><td>def</td><td>0</td><td>{\\begin{x}...</td><td>F</td><td>3</td><td>no</td></tr>", rows.get(2));
    assertEquals("<tr><td>pr</td><td></td><td>newcommand</td><td>2</td><td>{p(#1|#2)}</td><td>F</td><td>2</td><td>no</td></tr>", rows.get(3));
    assertEquals("</table>", out.substring(out.lastIndexOf("</table>")).trim());
  }
}
