/*
 * Writes one small parameter file, numbered from w0 upward, for each combination of five settings
 * into a line-search directory.
 */
package scratch;

import fig.basic.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

public class HACK {
  public static void main(String[] args) throws IOException {
    File ls = new File("../pepper/data/linesearch");
    int counter = 0;
    // The nested loops give 2·2·2·2·4 = 64 combinations, so the files run from w0 to w63; each
    // file holds five lines, each a name and a value separated by a tab.
    for (int i = -5; i <= -2; i +=2) {
      for (int d = -5; d <= -2; d +=2) {
        for (int s = 2; s <= 4; s += 2) {
          for (int ss = 2; ss <= 4; ss += 2) {
            for (int is = -2; is <= 4; is += 2) {
              File cur = new File(ls, "w"+(counter++));
              PrintWriter out = IOUtils.openOut(cur);
              out.println("INSERT\t" + i);
              out.println("DELETION\t" + d);
              out.println("SUBSTITUTION\t" + s);
              out.println("SELFSUBSTITUTION\t" + ss);
              out.println("INSERTIONSTOP\t" + is);
              out.close();
            }
          }
        }
      }
    }
  }
}
