package scratch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assume;

/** Test helper: runs a program's main and returns what it printed; makes its hard-coded directories. */
public class MainRunner {
  public interface Main {
    void run() throws Exception;
  }

  /** Runs main in this JVM and returns its standard output. */
  public static String out(Main main) throws Exception {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream old = System.out;
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try {
      main.run();
    } finally {
      System.setOut(old);
    }
    return buf.toString("UTF-8");
  }

  /** Starts the main class in a new JVM, in directory dir, with this class path. */
  public static Process start(File dir, String... mainAndArgs) throws Exception {
    List<String> cmd = new ArrayList<String>(Arrays.asList(
        System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
    cmd.addAll(Arrays.asList(mainAndArgs));
    return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
  }

  /** Runs the main class in a new JVM in dir, feeding it stdin; returns its output (stdout and stderr). */
  public static String jvm(File dir, String stdin, String... mainAndArgs) throws Exception {
    Process p = start(dir, mainAndArgs);
    OutputStream in = p.getOutputStream();
    in.write(stdin.getBytes(StandardCharsets.UTF_8));
    in.close();
    String result = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    p.waitFor();
    return result;
  }

  /**
   * Creates dir (the test is skipped if it cannot) and returns the topmost directory this created,
   * or null if dir existed, for delete(dir, top).
   */
  public static File mkdirs(File dir) {
    File top = null;
    for (File f = dir.getAbsoluteFile(); f != null && !f.exists(); f = f.getParentFile()) top = f;
    Assume.assumeTrue("cannot create " + dir, dir.mkdirs() || dir.isDirectory());
    return top;
  }

  /** Removes dir and its parents up to top (what mkdirs returned), as far as they are empty. */
  public static void delete(File dir, File top) {
    if (top == null) return;
    for (File f = dir.getAbsoluteFile(); f.delete() && !f.equals(top); f = f.getParentFile());
  }
}
