/*
 * Writes 400 feature lines to the program's fixed input path, skipping the test if a file is
 * already there, runs the program in a child JVM from a temp folder and checks both output files.
 * Sorting the outputs and the expected labeled lines compares them as multisets, so the check does
 * not depend on the shuffle order.
 */
package scratch;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nuts.io.IO;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProcessDigitsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * 400 feature lines at the program's input path: line i gets label i/200, and the shuffled
   * lines split 200/200 into test/digits-train and test/digits-test of the working directory.
   */
  @Test
  public void labelsShufflesAndSplits() throws Exception {
    File in = new File("/Users/user/Documents/downloads/mfeat/mfeats");
    Assume.assumeFalse("would overwrite " + in, in.exists());
    File created = MainRunner.mkdirs(in.getParentFile());
    try {
      StringBuilder lines = new StringBuilder();
      List<String> expected = new ArrayList<String>();
      for (int i = 0; i < 400; i++) {
        lines.append(i + ".5 1\n");
        expected.add(i / 200 + "\t" + i + ".5 1");
      }
      IO.writeToDisk(in, lines.toString());
      new File(tmp.getRoot(), "test").mkdir();
      assertEquals("", MainRunner.jvm(tmp.getRoot(), "", "scratch.ProcessDigits"));
      List<String> train = IO.f2l(new File(tmp.getRoot(), "test/digits-train"));
      List<String> all = new ArrayList<String>(train);
      all.addAll(IO.f2l(new File(tmp.getRoot(), "test/digits-test")));
      assertEquals(200, train.size());
      // Without a shuffle the training file would equal the first 200 expected lines.
      assertEquals(false, train.equals(expected.subList(0, 200)));
      Collections.sort(all);
      Collections.sort(expected);
      assertEquals(expected, all);
    } finally {
      in.delete();
      MainRunner.delete(in.getParentFile(), created);
    }
  }
}
