/*
 * Converts every schedule CSV row, including the first, into a row of a text table and turns cells
 * into links. The table's HTML is then spliced into the page at the tagged lines, after saving a
 * ".backup" copy. Each emitted line is prefixed with the tag, so rerunning replaces the previous
 * table.
 */
package web;

import fig.basic.Option;

import java.io.File;
import java.util.List;

import nuts.io.IO;
import nuts.tui.Table;

public class ConvertSchedule implements Runnable
{
	@Option
	public String csvSchedulePath = "/Users/user/Documents/courses/stat547-fa2011/misc/schedule.csv";
	
	@Option
	public String htmlFilePath = "/Users/user/Documents/courses/stat547-fa2011/web/stat547-fa2011/index.html";

	@Option
	public String tag = "<!-- schedule -->";

	@Option
	public String lectureNotesFolder = "/Users/user/Documents/courses/stat547-fa2011/web/stat547-fa2011/lectures/";

	public static void main(String[] args)
	{
		IO.runLight(args, new ConvertSchedule());
	}

	@Override
	public void run() 
	{
		String html = IO.f2s(htmlFilePath);
		IO.writeToDisk(htmlFilePath + ".backup", html);
		Table table = new Table();

		int row = 0;
		for (List<String> fields : IO.iCSV(csvSchedulePath))
		{
			for (String x: fields)
				if (x.contains("\n"))
					throw new RuntimeException("MAKE SURE THERE ARE NOT NEW LINES IN THE INDIVIDUAL CSV ENTRIES");

			int c = 0;
			for (String f : fields)
			{
				// Column 0 names a lecture. Later cells starting with "Exercise" or "Assignment"
				// link to a PDF named by the lowercased cell without whitespace, so "Exercise 3"
				// links to files/exercise3.pdf.
				if (c == 0) f = lectureNoteLink(f);
				else if (f.matches("Exercise.*"))
					f = "<a href=\"files/" + f.replaceAll("\\s","").toLowerCase() + ".pdf\">" + f + "</a>";
				else if (f.matches("Assignment.*"))
					f = "<a href=\"files/" + f.replaceAll("\\s","").toLowerCase() + ".pdf\">" + f + "</a>";
				else
				{
					// Abbreviations are linked only when followed by a space, so one that ends a
					// cell stays plain. The plus sits in brackets because it is a regex
					// metacharacter.
					f = f.replaceAll("G[+]S ", "<a href=\"#GS\">G+S</a> ");
					f = f.replaceAll("Du ", "<a href=\"#Du\">Du</a> ");
					f = f.replaceAll("Bi ", "<a href=\"#Bi\">Bi</a> ");
				}
				table.set(row,c,f);
				c++;
			}
			row++;
		}

		// the first tagged line is replaced by the table, later tagged lines are dropped
		boolean first = true;
		StringBuilder transformed = new StringBuilder();
		for (String line : html.split("\n"))
		{
			if (line.contains(tag))
			{
				if (first)
					for (String subline : table.toHTML().split("\n"))
						transformed.append(tag + " " + subline + "\n");

				first = false;
			}
			else	
				transformed.append(line + "\n");
		}

		IO.writeToDisk(htmlFilePath, transformed.toString());
	}

	private String lectureNoteLink(String f)
	{
		// "Lecture 5" looks for lecture5.pdf in the notes folder and is linked only if that file
		// exists, always through the relative "lectures/" path.
		File derivedFile = new File(lectureNotesFolder, f.toLowerCase().replaceAll("\\s+","") + ".pdf");
		if (derivedFile.exists())
			return "<a href=\"lectures/" + derivedFile.getName() + "\">" + f + "</a>";
		return f;
	}
}
