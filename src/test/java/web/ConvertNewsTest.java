/*
 * Runs ConvertNews on a two-item CSV and checks that the tagged lines of an HTML page and an RSS
 * file are regenerated, with a backup of the page.
 */
package web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertNewsTest {
  /**
   * The temporary folder and all its files are removed after each test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** The tagged lines become the news items, latest first, in the HTML page and the RSS file. */
  @Test
  public void newsGoInPageAndFeed() throws Exception {
    File csv = tmp.newFile("news.csv"), html = tmp.newFile("updates.html"), xml = tmp.newFile("updates.xml");
    // The second description holds a comma, so it is quoted in the CSV.
    IO.writeToDisk(csv, "id,month,weekday,day,hour,desc\n7,Sep,Mon,12,3,First\n8,Sep,Wed,14,10,\"Second, later\"\n");
    // Old content after each tag must vanish from the regenerated page.
    String page = "<ul>\n<!-- news --> old\n<!-- news --> older\n</ul>\n";
    IO.writeToDisk(html, page);
    IO.writeToDisk(xml, "<channel>\n<!-- news -->\n</channel>\n");
    ConvertNews.main(new String[] {"-csvNewsPath", csv.getPath(), "-htmlFilePath", html.getPath(),
        "-xmlFilePath", xml.getPath(), "-siteRoot", "http://example.org/"});
    // Id 8 comes before id 7, each item's li id is "up" + id, and hour 3 prints as "3:00" without
    // padding.
    assertEquals("<ul>\n<!-- news --><li id=\"up8\">Wed, 14 Sep, 10:00 : Second, later</li>\n\n"
        + "<!-- news --><li id=\"up7\">Mon, 12 Sep, 3:00 : First</li>\n\n</ul>\n", IO.f2s(html));
    // The untouched page is kept beside it under the .backup suffix.
    assertEquals(page, IO.f2s(html + ".backup"));
    String feed = IO.f2s(xml);
    // The year 2011 and the PST zone appear though the CSV gives neither, and each item links to
    // updates.html under -siteRoot with its "up" id as anchor.
    assertTrue(feed, feed.startsWith("<channel>\n<!-- news --><lastBuildDate>Wed, 14 Sep 2011 10:00:00 PST</lastBuildDate>\n"
        + "<!-- news --><pubDate>Mon, 12 Sep 2011 3:00:00 PST</pubDate>\n<!-- news --><item><title>Second, later</title>"
        + "<link>http://example.org/updates.html#up8</link>"));
    assertTrue(feed, feed.endsWith("<pubDate>Mon, 12 Sep 2011 3:00:00 PST</pubDate></item>\n\n</channel>\n"));
  }
}
