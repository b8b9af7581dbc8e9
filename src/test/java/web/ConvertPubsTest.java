/*
 * Runs ConvertPubs on a one-row CSV and checks both the HTML list it writes at the page's tag and
 * the BibTeX file it writes to its fixed bib folder, using a substitutions file at the fixed path
 * it reads.
 */
package web;

import static org.junit.Assert.assertEquals;

import java.io.File;

import nuts.io.IO;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scratch.MainRunner;

public class ConvertPubsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * One publication: an HTML list item at the tag, and a BibTeX file, keyed last name + year + first
   * long title word, in the program's bib folder, with the substitutions file's accents applied.
   */
  @Test
  public void publicationListAndBibFile() throws Exception {
    // Fixed folder that the program writes its .bib files into.
    File bibDir = new File("/Users/user/Documents/web/public_html/bib/");
    File subst = new File("/Users/user/code/legacy-code/src-scratch/web/substitutions.txt");
    File bib = new File(bibDir, "Lee2010Great.bib");
    // Skips rather than replace, and later delete, an existing substitutions file.
    Assume.assumeFalse("would overwrite " + subst, subst.exists());
    File createdBib = MainRunner.mkdirs(bibDir), createdSubst = MainRunner.mkdirs(subst.getParentFile());
    try {
      // One rule: é is written as \'{e} in BibTeX.
      IO.writeToDisk(subst, "é \\'{e}\n");
      File csv = tmp.newFile("ref.csv"), html = tmp.newFile("index.html");
      // bib-pages becomes the pages field; pub-type becomes the entry type.
      IO.writeToDisk(csv, "authors,title,booktitle,year,pub-type,place,paper-link,bib-pages\n"
          + "Zoé Lee and Bo Chen,Great DNA Paper,Proc X,2010,InProceedings,Vancouver,p.pdf,1--9\n");
      IO.writeToDisk(html, "<ul>\n<!-- GENERATED:ref -->\n</ul>\n");
      ConvertPubs.main(new String[] {"-csvPath", csv.getPath(), "-htmlFilePath", html.getPath()});
      // Every generated line starts with the tag followed by one space.
      String t = "<!-- GENERATED:ref --> ";
      // The HTML keeps é; the bib link is bib/ plus the key Lee2010Great: first author's last
      // name, year, then the title's first long word ("DNA" is passed over).
      assertEquals("<ul>\n" + t + "<li>Zoé Lee and Bo Chen. (2010)\n" + t + "Great DNA Paper. \n"
          + t + "<em>Proc X.</em> Vancouver<br />\n"
          + t + "<a href=\"p.pdf\">[paper]</a><a href=\"bib/Lee2010Great.bib\">[bib]</a></li>\n</ul>\n", IO.f2s(html));
      // Each capital letter of the title is braced ({D}{N}{A}), and é has become \'{e} through the
      // substitutions file.
      assertEquals("@InProceedings{Lee2010Great,\n   author = {Zo\\'{e} Lee and Bo Chen},\n"
          + "   title = {{G}reat {D}{N}{A} {P}aper},\n   booktitle = {Proc X},\n   pages = {1--9},\n"
          + "   year = {2010}\n}\n\n", IO.f2s(bib));
    } finally {
      // Files are deleted before their folders, and each folder is passed to MainRunner.delete
      // with its mkdirs result.
      bib.delete();
      subst.delete();
      MainRunner.delete(subst.getParentFile(), createdSubst);
      MainRunner.delete(bibDir, createdBib);
    }
  }
}
