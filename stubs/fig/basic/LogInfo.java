// Stand-in for the outside library fig (not served by any registry).
package fig.basic;

/** Static logger to standard output with nested, indented tracks. Thread-safe. */
public class LogInfo {
  private static int depth = 0;

  private static synchronized void print(String s) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < depth; i++) sb.append("  ");
    System.out.println(sb.append(s));
  }

  public static synchronized void track(String msg) {
    print(msg + " {");
    depth++;
  }

  public static void track(String msg, boolean always) { track(msg); }

  public static void track(String fmt, Object... args) { track(String.format(fmt, args)); }

  public static synchronized void end_track() {
    if (depth > 0) depth--;
    print("}");
  }

  public static void logs(Object o) { print(String.valueOf(o)); }

  public static void logss(Object o) { print(String.valueOf(o)); }

  public static void logsForce(Object o) { print(String.valueOf(o)); }

  public static void warning(Object o) { print("WARNING: " + o); }
}
