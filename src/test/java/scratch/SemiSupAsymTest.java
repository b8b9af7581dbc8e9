/*
 * Feeds the semi-supervised classifier two small CSV files with -rand 3 and checks the printed
 * label fraction, precision and recall. The second test adds a column that never changes and
 * expects the clusters still to be found.
 */
package scratch;

import static org.junit.Assert.assertTrue;

import java.io.File;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SemiSupAsymTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Two clusters, near (1,1) mostly labeled 1 and near (0,0) labeled 0; EM finds them and the held
   * out rows are all predicted right.
   */
  @Test
  public void emSeparatesTheClusters() throws Exception {
    File train = tmp.newFile("train.csv"), test = tmp.newFile("test.csv");
    // Three of the ten training rows carry multiconf 1, hence the fraction labeled 0.3; row 4 lies
    // near (1,1) but has 0.
    IO.writeToDisk(train, "unique_id, f1, f2, ubchi1, multiconf\n1,0.9,1.0,5,1\n2,1.0,0.9,5,1\n3,0.95,0.95,5,1\n"
        + "4,0.9,0.9,5,0\n5,0.0,0.1,5,0\n6,0.1,0.0,5,0\n7,0.05,0.05,5,0\n8,0.1,0.1,5,0\n9,0.0,0.0,5,0\n10,0.05,0.1,5,0\n");
    // Rows 11 and 13 lie near (1,1) with label 1, rows 12 and 14 near (0,0) with label 0, so
    // precision and recall of 1.0 need both clusters right.
    IO.writeToDisk(test, "unique_id,f1,f2,ubchi1,multiconf\n11,1.0,1.0,5,1\n12,0.0,0.05,5,0\n13,0.95,0.9,5,1\n14,0.1,0.05,5,0\n");
    String out = MainRunner.out(() -> SemiSupAsym.main(new String[] {"-trainingDataFile", train.getPath(),
        "-testDataFile", test.getPath(), "-rand", "3"}));
    assertTrue(out, out.contains("Fraction labeled: 0.3\n"));
    assertTrue(out, out.contains("Precision: 1.0\n") && out.contains("Recall: 1.0\n"));
  }

  /** A feature column with one value throughout carries no information and leaves the predictions right. */
  @Test
  public void constantFeatureIsIgnored() throws Exception {
    File train = tmp.newFile("train.csv"), test = tmp.newFile("test.csv");
    // Column c is 7 in every row of both files.
    IO.writeToDisk(train, "f1,c,multiconf\n0.9,7,1\n1.0,7,1\n0.95,7,1\n0.9,7,0\n0.0,7,0\n0.1,7,0\n0.05,7,0\n0.1,7,0\n0.0,7,0\n");
    IO.writeToDisk(test, "f1,c,multiconf\n1.0,7,1\n0.0,7,0\n");
    String out = MainRunner.out(() -> SemiSupAsym.main(new String[] {"-trainingDataFile", train.getPath(),
        "-testDataFile", test.getPath(), "-rand", "3"}));
    assertTrue(out, out.contains("Precision: 1.0\n") && out.contains("Recall: 1.0\n"));
  }
}
