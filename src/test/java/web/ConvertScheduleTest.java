/*
 * Runs ConvertSchedule on a two-lecture CSV and checks the HTML table written at the page's tag
 * and the backup of the page.
 */
package web;

import static org.junit.Assert.assertEquals;

import java.io.File;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertScheduleTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Header row included; Lecture 1 has notes (lecture1.pdf), Lecture 2 not; exercises and G+S are linked. */
  @Test
  public void scheduleTableAtTheTag() throws Exception {
    // The lectures folder is where the program looks for each lecture's notes.
    File csv = tmp.newFile("schedule.csv"), html = tmp.newFile("index.html"), lectures = tmp.newFolder("lectures");
    // An empty lecture1.pdf is enough to give Lecture 1 a notes link; Lecture 2 has none.
    new File(lectures, "lecture1.pdf").createNewFile();
    // The topics hold G+S and Du, which get anchor links; Bi does not.
    IO.writeToDisk(csv, "Lecture,Topic,Work\nLecture 1,Intro G+S ch1,Exercise 1\nLecture 2,Du and Bi,Assignment 2\n");
    String page = "<body>\n<!-- schedule -->\n</body>\n";
    IO.writeToDisk(html, page);
    ConvertSchedule.main(new String[] {"-csvSchedulePath", csv.getPath(), "-htmlFilePath", html.getPath(),
        "-lectureNotesFolder", lectures.getPath()});
    String t = "<!-- schedule --> ";
    // The header row is copied as plain cells; "Exercise 1" and "Assignment 2" link to files/ with
    // the text lowercased and the space removed.
    assertEquals("<body>\n" + t + "<table>\n" + t + "<tr><td>Lecture</td><td>Topic</td><td>Work</td></tr>\n"
        + t + "<tr><td><a href=\"lectures/lecture1.pdf\">Lecture 1</a></td><td>Intro <a href=\"#GS\">G+S</a> ch1</td>"
        + "<td><a href=\"files/exercise1.pdf\">Exercise 1</a></td></tr>\n"
        + t + "<tr><td>Lecture 2</td><td><a href=\"#Du\">Du</a> and Bi</td><td><a href=\"files/assignment2.pdf\">Assignment 2</a></td></tr>\n"
        + t + "</table>\n</body>\n", IO.f2s(html));
    // The original page survives unchanged in the .backup file.
    assertEquals(page, IO.f2s(html + ".backup"));
  }
}
