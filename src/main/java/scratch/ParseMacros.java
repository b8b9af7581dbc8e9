/*
 * Scans each file named on the command line for lines that define TeX macros with \def,
 * \newcommand or \DeclareMathOperator, and prints an HTML page holding one sortable table of them.
 * main matches each line against the newcommand pattern and hands the captured groups to Macro,
 * which cleans them into table cells. A macro is marked as a duplicate when its name already
 * appeared earlier in the scan. Rows are gathered in a sorted set and printed only after all files
 * are read, so output order follows row text, not file order.
 */
package scratch;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import nuts.io.IO;
import nuts.lang.StringUtils;

public class ParseMacros {
  /**
   * Four backslashes in source become two in the string, which the regex reads as one literal
   * backslash; the pattern captures, as groups 1 to 5, the type, the name, an optional [n], the
   * definition up to the first %, and an optional % comment.
   */
  public static final String bs = "\\\\";
  // newcommand , followed by comments
  public static final Pattern newcommand = Pattern.compile(".*"+bs+"(def|newcommand|DeclareMathOperator)[*]?[{]?"+bs+"([0-9A-Za-z]+)[}]?(\\[[0-9]+\\])?([{][^%]+)([%].*)?$");

  
  public static class Macro {
    public final String type;
    public final String name;
    public final String nArgs;
    public final String defn;
    public final String comments;
    public final String sourceFile;
    public final String lineNumber;
    /**
     * Expects the five captured groups in order, with entries 2 and 4 possibly null when the
     * argument count or comment is absent. For \newcommand{\R}{\mathbb{R}} % reals this yields
     * type newcommand, name R, nArgs 0, defn {\mathbb{R}} and comments reals.
     */
    public Macro(List<String> parsed, String file, int line) {
      type = parsed.get(0);
      name = parsed.get(1);
      nArgs = parsed.get(2) == null ? "0" : parsed.get(2).replaceAll("\\]","").replaceAll("\\[","");
      String rawDef = parsed.get(3).replaceAll("\\s*$","");
      try {
        // Unequal counts of { and } mean the definition continues on later lines, so ... marks it
        // as cut off; if counting throws, the text is kept unmarked.
        if (StringUtils.selectRegex("([{])",rawDef).size() != StringUtils.selectRegex("([}])",rawDef).size()) rawDef += "...";
      } catch (Exception e) {}
      defn = rawDef;
      String rawComments = parsed.get(4);
      // Drops the leading % and any whitespace after it, so "%  reals" becomes "reals".
      comments = (rawComments == null ? "" : rawComments.replaceFirst("[%]\\s*",""));
      sourceFile = file;
      lineNumber = ""+line;
    }
    @Override
    public String toString() {
      // Emits seven cells in the header's order; main appends the eighth, Duplicate?, itself.
      return "<td>"+name+"</td><td>"+html(comments)+"</td><td>"+type+"</td><td>"+nArgs+"</td><td>"+html(defn)+"</td><td>"+html(sourceFile)+"</td><td>"+lineNumber+"</td>";
    }
    /**
     * & is replaced first so the entities added for < and > are not escaped a second time.
     */
    private static String html(String text) {
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
  }
  public static void main(String[] args) {
    // Names seen so far across all files; only the second and later definitions of a name, in file
    // and line order, get YES.
    Set<String> names = new HashSet<String>();
    System.out.println("<script src=\"sorttable.js\"></script>");
    System.out.println("<style type=\"text/css\"> th, td {  padding: 3px !important;}/* Sortable tables */table.sortable thead {    background-color:#eee;    color:#666666;    font-weight: bold;    cursor: default;}</style>");

    System.out.println("<table class=\"sortable\">");
    System.out.println("<tr><th>Name</th><th>Comments</th><th>Type</th><th>#Args</th><th>Definition</th><th>Source file</th><th>Line#</th><th>Duplicate?</th></tr>");
    // Each row starts with <tr><td>name, so the set orders rows by macro name, then by the
    // remaining cell text; two identical rows collapse into one.
    SortedSet<String> sorted = new TreeSet<String>();
    for (String arg : args) {
      // Rises after every line, matched or not, starting at 0, so reported line numbers are
      // zero-based.
      int lineNumber = 0;
      for (String line : IO.i(arg)) {
        if (newcommand.matcher(line).matches()) {
          String cur = "<tr>";
          List<String> sel = StringUtils.multiSelectFirstRegex(newcommand, line);
          Macro current = new Macro(sel, arg, lineNumber);
          // Checked before the name is added below, so the first definition reports no.
          boolean duplicate = names.contains(current.name);
          cur += current.toString();
          cur += "<td>"+(duplicate ? "YES" : "no")+"</td>";
          cur += "</tr>";
          names.add(current.name);
          sorted.add(cur);
        }
        lineNumber++;
      }
    }
    // Printed only after every file is read, since sorting needs all rows.
    for (String s : sorted) System.out.println(s);
    System.out.println("</table>");
  }

}
