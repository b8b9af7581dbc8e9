/*
 * Turns a publication list with HTML-like markup, read from a fixed file, into CSV rows on
 * standard output. main gathers lines into blocks separated by blank lines and passes each block
 * to process. process splits the block into fields and appends one CSV row to the shared entries
 * list. main then prints that list after the header, in the reverse of reading order.
 */
package tools;

import java.util.List;

import nuts.io.CSV;
import nuts.io.IO;
import nuts.lang.StringUtils;
import nuts.util.CollUtils;

public class ScrapeMyPubs {

	/**
	 * Rows appended by process in input order; main prints them from last to first.
	 */
	private static List<String> entries = CollUtils.list();

	public static void main(String[] args) {
		IO.so(CSV
				.header("authors", "title", "booktitle", "year", "place",
						"paper-link", "slide-link", "supp-link", "code-link"));

		String current = "";
		for (String line : IO.i("/Users/someuser/temp/pubs2")) {
			// A blank line ends a block; the blank line itself then starts the next block, which
			// does no harm because process collapses whitespace.
			if (line.matches("^\\s*$")) {
				process(current);
				current = "";
			}
			current += line + " ";
		}
		// Flushes the final block when the input does not end with a blank line.
		process(current);

		for (int i = entries.size() - 1; i >= 0; i--)
			IO.so(entries.get(i));
	}

	private static String noNull(String str) {
		return str == null ? "" : str;
	}

	private static void process(String current) {
		if (current.matches("^\\s*$"))
			return;
		// A four-digit year beginning with 20, in parentheses, divides a block: text before it
		// becomes the authors and text after it holds title, venue, location and links; e.g.
		// "<li>A, B. (2012) ..." gives authors "A, B".
		String[] fields = current.split("[(]20..[)]");
		String authors = fields[0].replace("<li>", "")
				.replaceAll("\\s+", " ").replaceAll("^\\s+", "")
				.replaceAll("[.]\\s*$", "");

		String date = StringUtils.selectFirstRegex("[(](20..)[)]", current);

		// Splitting on opening and closing em tags puts text before the first tag in sub[0]
		// (title), text between the tags in sub[1] (venue) and the remainder in sub[2].
		String[] sub = fields[1].split("[<][/]?em[>]");
		String title = sub[0].replaceAll("\\s+", " ").replaceAll("^\\s+", "")
				.replaceAll("[.]\\s*$", "");
		String venue = sub[1].replaceAll("\\s+", " ").replaceAll("^\\s+", "")
				.replaceAll("[.]\\s*$", "");

		// Text before the first br tag is the location; the link markup after it is searched by
		// the label that follows each anchor's closing bracket, and a link that is absent gives
		// null, which noNull turns into an empty cell.
		String[] subsub = sub[2].split("[<][/]?br[/]?[>]");
		String location = subsub[0].replaceAll("\\s+", " ")
				.replaceAll("^\\s+", "").replaceAll("[.]\\s*$", "");
		String paperLink = StringUtils.selectFirstRegex(
				"href[=]\"([^\"]+)\"[>].paper", subsub[1]);
		String slideLink = StringUtils.selectFirstRegex(
				"href[=]\"([^\"]+)\"[>].slide", subsub[1]);
		StringUtils.selectFirstRegex(
				"href[=]\"([^\"]+)\"[>].poster", subsub[1]);
		String suppLink = StringUtils.selectFirstRegex(
				"href[=]\"([^\"]+)\"[>].(supplementary material|appendix)",
				subsub[1]);

		// Nine values for the nine header columns, in the same order; the code-link column is
		// always empty.
		entries.add(CSV.body(noNull(authors), noNull(title), noNull(venue),
				noNull(date), noNull(location), noNull(paperLink),
				noNull(slideLink), noNull(suppLink), noNull(null)));
	}
}
