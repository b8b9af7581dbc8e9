/*
 * Turns each "lhs -> rhs" line of a rules file into a LaTeX row, copies other lines unchanged,
 * writes the result to rules.tex and echoes it to standard output.
 */
package scratch;

import fig.basic.IOUtils;

import java.io.PrintWriter;
import java.util.List;

import nuts.io.IO;
import nuts.lang.StringUtils;

public class ConvertRules {
  public static void main(String args[]) {
    String out = "";
    for (String line : IO.i("doc/results/dataAnalysis2/rules")) {
      if (line.contains("->")) {
        // The first group is greedy, so the split falls at the last " -> "; "A -> B" becomes
        // \textrm{A} &\longrightarrow\ \textrm{B}\\.
        List<String> match = StringUtils.multiSelectFirstRegex("(.*) -> (.*)$", line);
        out += "\\textrm{" + match.get(0) + "} &\\longrightarrow\\ \\textrm{" + match.get(1) + "}\\\\\n";
      } else {
        out += line + "\n";
      }
    }

    PrintWriter pw = IOUtils.openOutHard("doc/results/dataAnalysis2/rules.tex");
    pw.append(out);
    IO.so(out);
    pw.close();
  }
}
