// Stand-in for the outside library fig (not served by any registry).
package fig.exec;

import fig.basic.OptionsParser;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Entry point of the programs: parses the options into the main object (-field or -ClassName.field) and
 * into the named groups (-group.field), creates the execution directory state/execs/<n>.exec under the
 * working directory when create is set, writes options.map there, then runs the main object.
 */
public class Execution {
  public static boolean monitor, makeThunk, create, useStandardExecPoolDirStrategy;
  private static File execDir;

  public static void run(String[] args, Object mainObj, Object... groups) {
    List<Object> all = new ArrayList<Object>(Arrays.asList(mainObj.getClass().getSimpleName(), mainObj));
    all.addAll(Arrays.asList(groups));
    init(args, all.toArray());
    try {
      ((Runnable) mainObj).run();
    } finally {
      finish();
    }
  }

  /** Parses and sets up the execution directory; a failed parse throws. */
  public static void init(String[] args, Object... groups) {
    OptionsParser parser = new OptionsParser(groups);
    if (!parser.doParse(args))
      throw new IllegalArgumentException("Bad command-line options: " + Arrays.toString(args));
    execDir = null;
    if (!create) return;
    File pool = new File("state/execs");
    pool.mkdirs();
    int n = 0;
    for (String name : pool.list())
      if (name.matches("\\d+\\.exec")) n = Math.max(n, Integer.parseInt(name.substring(0, name.indexOf('.'))) + 1);
    while (!(execDir = new File(pool, n + ".exec")).mkdir()) n++;
    System.out.println("Execution directory: " + execDir.getPath());
    try (PrintWriter out = new PrintWriter(new File(execDir, "options.map"), "UTF-8")) {
      out.print(parser);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static void finish() {
    System.out.flush();
    execDir = null;
  }

  /** Path of name inside the execution directory, or null when there is none. */
  public static String getFile(String name) {
    return execDir == null ? null : new File(execDir, name).getPath();
  }
}
