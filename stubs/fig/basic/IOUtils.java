// Stand-in for the outside library fig (not served by any registry).
package fig.basic;

import java.io.*;

/** Opens files; text goes through CharEncUtils' current charset. */
public class IOUtils {
  public static BufferedReader openIn(String path) throws IOException {
    return new BufferedReader(new InputStreamReader(new FileInputStream(path), CharEncUtils.getCharEncoding()));
  }

  public static BufferedReader openInHard(String path) {
    try {
      return openIn(path);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static PrintWriter openOut(String path) throws IOException { return openOut(new File(path)); }

  public static PrintWriter openOut(File f) throws IOException {
    return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), CharEncUtils.getCharEncoding())));
  }

  public static PrintWriter openOutHard(String path) { return openOutHard(new File(path)); }

  public static PrintWriter openOutHard(File f) {
    try {
      return openOut(f);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /** Never throws: gives null when the file cannot be opened. */
  public static PrintWriter openOutEasy(File f) {
    try {
      return openOut(f);
    } catch (IOException e) {
      return null;
    }
  }

  public static ObjectOutputStream openBinOut(String path) throws IOException {
    return new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
  }

  public static ObjectInputStream openBinIn(String path) throws IOException {
    return new ObjectInputStream(new BufferedInputStream(new FileInputStream(path)));
  }
}
