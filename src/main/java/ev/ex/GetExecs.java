/*
 * Prints the execution directories of cluster jobs listed for one execution. It reads job ids from
 * that execution's remote-execs file, then scans pbs-files for output files of those jobs and
 * echoes the directory each one reports.
 */
package ev.ex;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

import nuts.io.IO;
import nuts.lang.StringUtils;
import nuts.util.CollUtils;

public class GetExecs {
  public static void main(String[] args) {
    String execNum = args[0];
    File pbsDir = new File("pbs-files");
    File idsFile = new File("state/execs/" + execNum + ".exec/" + "remote-execs");
    // Both the job folder and the id list must exist, and the thrown exception carries no message.
    if (!pbsDir.exists() || !idsFile.exists())
    throw new RuntimeException();
    Set<String> ids = CollUtils.set(); 
    for (String line : IO.i(idsFile)) 
      ids.add(line);
    System.out.println("Ids: " + ids);
    System.out.println("NIds: " + ids.size());
    for (File file : IO.ls(pbsDir)) {
      if (ids.contains(getId(file)) && file.getName().contains(".o")) 
        // only the first execution directory line of each output file is reported
        for (String line : IO.i(file)) {
          if (line.matches("^.*Execution directory[:] .*$")) {
            System.out.println(StringUtils.selectFirstRegex("^.*Execution directory[:] (.*)$", line));
            break;
          }
        }
    }
  }
  
  /**
   * Pulls the trailing job number from names shaped like pbs-12.o345, giving 345; every other name
   * yields null.
   */
  private static String getId(File file) {
    String name = file.getName();
    if (name.matches("^pbs[-][0-9]+[.][eo][0-9]+$"))
    return StringUtils.selectFirstRegex("^pbs[-][0-9]+[.][eo]([0-9]+)$", name);
    else return null;
  }
}
