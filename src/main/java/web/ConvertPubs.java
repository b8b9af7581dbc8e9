/*
 * Builds one HTML list item per row of a header-keyed publication CSV and splices the items into
 * the HTML page at the tagged lines, after saving a ".backup" copy. Each item gets a link for
 * every non-blank "-link" column, plus a link to a BibTeX file written for that row. Items appear
 * in reverse CSV order, and every line is prefixed with the tag so the next run replaces them. The
 * accent substitution map is loaded while the object is constructed, so the substitutions file
 * must be readable before run starts.
 */
package web;

import fig.basic.IOUtils;
import fig.basic.Option;
import fig.basic.StrUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import nuts.io.IO;
import nuts.util.CollUtils;

public class ConvertPubs implements Runnable
{
	@Option
	public String csvPath = "/Users/user/Documents/web/ref.csv";
	
	@Option
	public String htmlFilePath = "/Users/user/Documents/web/public_html/index.html";

	private File bibFiles = new File("/Users/user/Documents/web/public_html/bib/");
	private String relBibFolder = "bib/";

	@Option
	public String tagIdentifier = "GENERATED:ref";

	public static void main(String[] args)
	{
		IO.runLight(args, new ConvertPubs());
	}

	@Override
	public void run() 
	{
		String tag = "<!-- " + tagIdentifier + " -->";
		String html = IO.f2s(htmlFilePath);
		IO.writeToDisk(htmlFilePath + ".backup", html);
		List<String> entries = CollUtils.list();
		for (Map<String,String> entry : IO.iCSVMap(csvPath))
		{
			for (String x: entry.values())
				if (x.contains("\n"))
					throw new RuntimeException("MAKE SURE THERE ARE NOT NEW LINES IN THE INDIVIDUAL CSV ENTRIES");
	
			StringBuilder current = new StringBuilder();
			current.append("<li>" + entry.get("authors") + ". (" + entry.get("year") + ")\n");
			current.append(entry.get("title") + ". \n");
			current.append("<em>" + entry.get("booktitle") + ".</em>" + " " + (entry.containsKey("place") ? entry.get("place") : "") + "<br />\n");
			
			link(current,entry,"paper");
			link(current,entry,"slide");
			link(current,entry,"poster");
			link(current,entry,"supp");
			link(current,entry,"code");
			link(current,entry,"data");
			createBibEntry(current,entry);

			current.append("</li>\n\n");
			entries.add(current.toString());
		}
		// the first tagged line is replaced by the entries in reverse order, later tagged lines are dropped
		boolean first = true;
		StringBuilder transformed = new StringBuilder();
		for (String line : html.split("\n"))
		{
			if (line.contains(tag))
			{
				if (first)
					for (int i = entries.size()-1; i >= 0; i--)
						for (String subline : entries.get(i).split("\n"))
							transformed.append(tag + " " + subline + "\n");

				first = false;
			}
			else	
				transformed.append(line + "\n");
		}

		IO.writeToDisk(htmlFilePath, transformed.toString());
	}

	private void createBibEntry(StringBuilder current, Map<String, String> entry)
	{
		// Authors are split on commas and on "and" after a comma or space, so "A B, C D and E F"
		// gives three names.
		String[] authors = entry.get("authors").split("(\\s*[, ]\\s*and\\s+|\\s*[,]\\s*)");
		// Takes the second word of the first author and removes everything from a hyphen on, so
		// "Ab Cd-Ef" gives "Cd". A one-word first author throws here.
		String firstLastName = authors[0].split("\\s+")[1].replaceAll("[-].*","").replaceAll("\\s+","");
		// key: last name of the first author, year and the first title word longer than four characters
		String key = firstLastName + entry.get("year");
		// A title "On Fast Inference" adds "Inference", because "Fast" has only four letters. Rows
		// that produce the same key overwrite one file.
		for (String word : entry.get("title").split("\\s+"))
		{
			if (word.length() > 4)
			{
				key += word;
				break;
			}
		}

		String pubType = entry.get("pub-type");
		PrintWriter out = IOUtils.openOutHard(new File(bibFiles, key + ".bib"));
		out.println("@" + pubType + "{" + key + ",");
		out.println("   author = {" + bibAuthors(authors) + "},");
		out.println("   title = {" + bibTitle(entry.get("title")) + "},");
		// Only the exact type "InProceedings" gets booktitle; every other type gets journal.
		out.println("   " + (pubType.equals("InProceedings") ? "booktitle" : "journal") + " = {" + bibProc(entry.get("booktitle")) + "},");

		// Any column named "bib-" plus a field name is copied into the entry as that field.
		for (String otherBibKey : entry.keySet())
		{
			if (otherBibKey.matches("^bib[-].*"))
			{
				String bibKey = otherBibKey.replace("bib-", "");
				out.println("   " + bibKey + " = {" + entry.get(otherBibKey) + "},");
			}
		}

		// year is written last because it is the only field line without a trailing comma.
		out.println("   year = {" + entry.get("year") + "}");
		out.println("}\n");
		out.close();
		current.append("<a href=\"" + relBibFolder + key + ".bib" + "\">[bib]</a>");
	}

	private String bibProc(String str)
	{
		return str;
	}

	private String bibTitle(String str)
	{
		str = fixAccents(str);
		StringBuilder sb = new StringBuilder();
		for (char c : str.toCharArray())
		{
			// Braces around each capital keep BibTeX styles from lowercasing it, so "Fast MCMC"
			// becomes "{F}ast {M}{C}{M}{C}".
			if (Character.isUpperCase(c))
				sb.append("{" + c + "}");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	private String bibAuthors(String[] authors)
	{
		// BibTeX separates authors with " and ".
		return fixAccents(StrUtils.join(authors, " and "));
	}

	private Map<String, String> conversions = loadConversions();

	private String fixAccents(String str)
	{
		for (String key : conversions.keySet())
		{
			// Replacements run in the map's iteration order, so a key that appears inside another
			// replacement's output may or may not be replaced.
			str = str.replace(key, conversions.get(key));
		}
		return str;
	}

	private Map<String, String> loadConversions()
	{
		Map<String, String> conversions = CollUtils.map();
		for (String line : IO.i("/Users/user/code/legacy-code/src-scratch/web/substitutions.txt"))
		{
			if (line.matches("^\\s*$")) continue;
			// Each non-blank line holds a key and its replacement separated by whitespace. A line
			// with only one token throws, and a repeated key keeps its last value.
			String[] fields = line.split("\\s+");
			conversions.put(fields[0], fields[1]);
		}
		return conversions;
	}

	private void link(StringBuilder current, Map<String, String> entry, String name)
	{
		// The column is looked up before the label is renamed, so the columns stay "supp-link" and
		// "slide-link" while the labels read "supplementary material" and "slides".
		String value = entry.get(name + "-link");
		if (name.equals("supp"))
			name = "supplementary material";
		if (name.equals("slide"))
			name = name + "s";

		// A missing or blank value adds no link.
		if (value != null && (!value.matches("^\\s*$")))
			current.append("<a href=\"" + value + "\">[" + name + "]</a>");
	}
}
