package scratch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.List;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CrazyGenTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private File table(String... lines) throws Exception {
    File result = tmp.newFile();
    IO.writeToDisk(result, String.join("\n", lines) + "\n");
    return result;
  }

  /** "a b" splits as [a][b] or [a b], each translated; "c" has no segmentation and is skipped. */
  @Test
  public void writesAlignedSegmentationsAndTranslations() throws Exception {
    File pt = table("a ||| A ||| 0 ||| 0 ||| 0 0 0 1", "b ||| B ||| 0 ||| 0 ||| 0 0 0 1",
        "a b ||| AB ||| 0 ||| 0 ||| 0 0 0 1", "bad line");
    File es = new File(tmp.getRoot(), "es"), en = new File(tmp.getRoot(), "en");
    IO.writeToDisk(es, "a b\nc\n");
    String out = MainRunner.out(() -> CrazyGen.main(new String[] {pt.getPath(), es.getPath(), en.getPath()}));
    assertTrue(out, out.contains("1.0/4.0 phrase table lines rejected"));
    String esSeg = IO.f2s(es + ".segout"), enSeg = IO.f2s(en + ".segout");
    if (esSeg.equals("| a | b | \n")) assertEquals("| A | B | \n", enSeg);
    else {
      assertEquals("| a b | \n", esSeg);
      assertEquals("| AB | \n", enSeg);
    }
    assertEquals("a b \n", IO.f2s(es + ".sentout"));
  }

  /**
   * For 60 words with phrases "a" and "a a" the counts are Fibonacci numbers above 2^31; the last
   * phrase has length 1 with probability F(60)/F(61), about 0.618 (0.5 if the counts saturate).
   */
  @Test
  public void segmentationsOfLongSentencesStayUniform() throws Exception {
    CrazyGen cg = new CrazyGen(table("a ||| A ||| 0 ||| 0 ||| 0 0 0 1", "a a ||| AA ||| 0 ||| 0 ||| 0 0 0 1").getPath());
    List<String> words = Collections.nCopies(60, "a");
    int n = 2000, lastIsSingle = 0;
    for (int i = 0; i < n; i++) {
      List<Integer> split = cg.sampleSegmentation(words);
      if (split.get(split.size() - 2) == 59) lastIsSingle++;
    }
    assertEquals(0.618, lastIsSingle / (double) n, 0.05);
  }
}
