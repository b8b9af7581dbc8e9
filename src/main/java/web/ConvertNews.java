/*
 * Reads news rows from a CSV file, skipping its header row, and splices them into an HTML page and
 * an RSS-style XML feed, with the last CSV row first. The splice happens at the lines that contain
 * the marker tag. Both targets are copied to ".backup" files before being rewritten. Every
 * generated line starts with the tag, so the next run drops it and regenerates it from the CSV.
 */
package web;

import fig.basic.Option;

import java.util.Collections;
import java.util.List;

import nuts.io.IO;
import nuts.tui.Table;
import nuts.util.CollUtils;

public class ConvertNews implements Runnable
{
	@Option
	public String csvNewsPath = "/Users/user/Documents/courses/stat547-fa2011/misc/news.csv";

	@Option
	public String htmlFilePath = "/Users/user/Documents/courses/stat547-fa2011/web/stat547-fa2011/updates.html";

	@Option
	public String xmlFilePath = "/Users/user/Documents/courses/stat547-fa2011/web/stat547-fa2011/updates.xml";

	@Option
	public String tag = "<!-- news -->";

	@Option
	public String siteRoot = "http://www.university.example/~user/courses/stat547-fa2011/";

	public static void main(String[] args)
	{
		IO.runLight(args, new ConvertNews());
	}

	public class News
	{
		private int id;
		private String dateStr;
		private String shortDate;
		private String desc;
		/**
		 * Expects at least six columns: an integer id, four date pieces and the text. The two date
		 * strings rearrange columns 1 to 4, so fields "A","B","C","D" give the short form "B, C A,
		 * D:00"; the long form adds a fixed year and zone.
		 */
		public News(List<String> fields)
		{
			// A newline inside a field would break the line-based splice, which needs each item on
			// one tagged line.
			for (String x: fields)
				if (x.contains("\n"))
					throw new RuntimeException("MAKE SURE THERE ARE NOT NEW LINES IN THE INDIVIDUAL CSV ENTRIES");
			id = Integer.parseInt(fields.get(0));
			dateStr = fields.get(2) + ", " + fields.get(3) + " " + fields.get(1) + " 2011 " + fields.get(4) + ":00:00 PST";
			shortDate = fields.get(2) + ", " + fields.get(3) + " " + fields.get(1) + ", " + fields.get(4) + ":00";
			desc = fields.get(5);
		}

		public String toXML()
		{
			StringBuilder out = new StringBuilder();
			// Ampersands are escaped first so the entities made for angle brackets are not escaped
			// a second time.
			String xmlDesc = desc.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			out.append("<item>");
			out.append("<title>" + xmlDesc + "</title>");
			// The link and guid point at the "up" + id anchor that toHTML puts on the list item.
			out.append("<link>" + siteRoot + "updates.html#up" + id + "</link>");
			out.append("<description>" + xmlDesc + "</description>");
			out.append("<guid>" + siteRoot + "updates.html#up"+ id + "</guid>");
			out.append("<pubDate>" + dateStr + "</pubDate>");
			out.append("</item>\n");
			return out.toString();
		}

		public String toHTML()
		{
			// The text is inserted unescaped, so markup written in the CSV stays live in the page.
			return "<li id=\"up" + id + "\">" + shortDate +  " : " + desc + "</li>\n";
		}
	}

	@Override
	public void run() 
	{
		{
			String strHtml = IO.f2s(htmlFilePath);
			IO.writeToDisk(htmlFilePath + ".backup", strHtml);
			String strXml = IO.f2s(xmlFilePath);
			IO.writeToDisk(xmlFilePath + ".backup", strXml);
			List<News> newsList = CollUtils.list();
			new Table();

			// the first CSV row is a header
			int row = 0;
			for (List<String> fields : IO.iCSV(csvNewsPath))
			{
				if (row != 0)
				{
					News news = new News(fields);
					newsList.add(news);
				}
				row++;
			}
			// Reversal puts the last CSV row first, and the XML step relies on this order.
			Collections.reverse(newsList);
			{
				// the first tagged line is replaced by the generated items, later tagged lines are dropped
				boolean first = true;
				StringBuilder transformed = new StringBuilder();
				for (String line : strHtml.split("\n"))
				{
					if (line.contains(tag))
					{
						if (first)
							for (News news : newsList)
								transformed.append(tag + news.toHTML() + "\n");

						first = false;
					}
					else	
						transformed.append(line + "\n");
				}

				IO.writeToDisk(htmlFilePath, transformed.toString());
			}

			{
				boolean first = true;
				StringBuilder transformed = new StringBuilder();
				for (String line : strXml.split("\n"))
				{
					if (line.contains(tag))
					{
						if (first)
						{
							// lastBuildDate comes from the first list element (the last CSV row)
							// and pubDate from the last (the first data row). With no data rows
							// and a tagged line present, get(0) throws.
							transformed.append(tag + "<lastBuildDate>" 
									+ newsList.get(0).dateStr + "</lastBuildDate>\n");
							
							transformed.append(tag + "<pubDate>" 
									+ newsList.get(newsList.size()-1).dateStr + "</pubDate>\n");
							for (News news : newsList)
								transformed.append(tag + news.toXML() + "\n");
						}

						first = false;
					}
					else	
						transformed.append(line + "\n");
				}

				IO.writeToDisk(xmlFilePath, transformed.toString());
			}
		}
	}
}
