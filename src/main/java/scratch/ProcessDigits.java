/*
 * Tags each input line with a class id, shuffles with a fixed seed, and writes the first 200
 * shuffled lines to a training file and the rest to a test file.
 */
package scratch;

import fig.basic.IOUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import nuts.io.IO;

public class ProcessDigits {

  public static void main(String[] args) throws IOException {
    List<String> result = new ArrayList<String>();
    int i = 0;
    for (String line : IO.i("/Users/user/Documents/downloads/mfeat/mfeats")) {
      result.add(i/200+"\t"+line);
      i++;
    }
    Collections.shuffle(result, new Random(1));
    PrintWriter pwtr = IOUtils.openOut("test/digits-train");
    PrintWriter pwte = IOUtils.openOut("test/digits-test");
    i = 0;
    for (String line : result) {
      if (i < 200) pwtr.append(line+"\n");
      else pwte.append(line+"\n");
      i++;
    }
    pwtr.close();
    pwte.close();
  }

}
