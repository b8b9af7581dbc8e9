// Stand-in for the outside library fig (not served by any registry).
package fig.basic;

/** The charset IOUtils uses for text files. */
public class CharEncUtils {
  private static volatile String charEncoding = "UTF-8";

  public static String getCharEncoding() { return charEncoding; }

  public static void setCharEncoding(String name) { charEncoding = name; }
}
