/*
 * Feeds ScrapeMyPubs two HTML publication records at the fixed path it reads and checks the CSV it
 * prints.
 */
package tools;

import static org.junit.Assert.assertEquals;

import java.io.File;

import nuts.io.IO;

import org.junit.Assume;
import org.junit.Test;

import scratch.MainRunner;

public class ScrapeMyPubsTest {
  /** Two blank-line separated records at the program's input path; rows come out in reverse order. */
  @Test
  public void recordsBecomeCsvRows() throws Exception {
    File in = new File("/Users/someuser/temp/pubs2");
    // Skips rather than overwrite, and later delete, a file that already exists at that path.
    Assume.assumeFalse("would overwrite " + in, in.exists());
    // The result is handed to MainRunner.delete in the finally block for clean-up.
    File created = MainRunner.mkdirs(in.getParentFile());
    try {
      // A blank line separates the records; the second has a comma in its title and no place,
      // paper or slides link.
      IO.writeToDisk(in, "<li>Ann Lee and Bo Chen. (2010) Great Paper. <em>Proc X</em> Vancouver.<br>\n"
          + " <a href=\"p.pdf\">[paper]</a> <a href=\"s.pdf\">[slides]</a> <br>\n\n"
          + "<li>Cy Wu. (2011) Other Work, Part 2. <em>Journal Y</em>.<br> <a href=\"a.pdf\">[appendix]</a> <br>\n");
      // The comma-bearing title is quoted, fields a record lacks stay empty, and the later record
      // comes first.
      assertEquals("authors,title,booktitle,year,place,paper-link,slide-link,supp-link,code-link\n"
          + "Cy Wu,\"Other Work, Part 2\",Journal Y,2011,,,,a.pdf,\n"
          + "Ann Lee and Bo Chen,Great Paper,Proc X,2010,Vancouver,p.pdf,s.pdf,,\n",
          MainRunner.out(() -> ScrapeMyPubs.main(new String[0])));
    } finally {
      // The input file is removed before its folder so the folder can be deleted.
      in.delete();
      MainRunner.delete(in.getParentFile(), created);
    }
  }
}
