/*
 * Starts the endless keep-alive program in a child JVM and polls its output file every 100 ms for
 * up to 20 s, until it holds a second distinct timestamp. The finally block stops the child,
 * deletes the file and removes directories the test made.
 */
package scratch;

import static org.junit.Assert.assertTrue;

import java.io.File;

import nuts.io.IO;

import org.junit.Test;

public class KeepMacAliveTest {
  /** The program never ends: it is started in its own JVM and stopped once it wrote the time twice. */
  @Test
  public void writesTheTimeEverySecond() throws Exception {
    File dir = new File("/Users/someuser/Temp"), file = new File(dir, "keepAlive.temp");
    File created = MainRunner.mkdirs(dir);
    long start = System.currentTimeMillis();
    Process p = MainRunner.start(new File("."), "scratch.KeepMacAlive");
    try {
      String first = null;
      while (System.currentTimeMillis() - start < 20000 && p.isAlive()) {
        String now = file.exists() ? IO.f2s(file) : "";
        // Only numeric contents at or after start count, so a file left by an earlier run is
        // ignored.
        if (now.matches("[0-9]+") && Long.parseLong(now) >= start) {
          if (first == null) first = now;
          else if (!now.equals(first)) break;
        }
        Thread.sleep(100);
      }
      String last = IO.f2s(file);
      assertTrue(last, first != null && Long.parseLong(last) - Long.parseLong(first) >= 900);
      assertTrue(p.isAlive());
    } finally {
      p.destroy();
      p.waitFor();
      file.delete();
      MainRunner.delete(dir, created);
    }
  }
}
