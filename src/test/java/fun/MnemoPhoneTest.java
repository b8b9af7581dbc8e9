/*
 * Runs MnemoPhone.main on a five-word dictionary in a temporary file and checks that each keypad
 * number prints only the word that spells it.
 */
package fun;

import static org.junit.Assert.assertEquals;

import java.io.File;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scratch.MainRunner;

public class MnemoPhoneTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** On a phone keypad pqrs are on 7, tuv on 8 and wxyz on 9: savvy is 72889, lazy 5299. */
  @Test
  public void wordsOfANumber() throws Exception {
    File dict = tmp.newFile();
    IO.writeToDisk(dict, "cab\nbad\nsavvy\nlazy\nsaw\n");
    // 222 matches cab because c, a and b are all on key 2, but not bad, whose d is on key 3.
    assertEquals("cab\n", MainRunner.out(() -> MnemoPhone.main(new String[] {dict.getPath(), "222"})));
    assertEquals("savvy\n", MainRunner.out(() -> MnemoPhone.main(new String[] {dict.getPath(), "72889"})));
    assertEquals("lazy\n", MainRunner.out(() -> MnemoPhone.main(new String[] {dict.getPath(), "5299"})));
  }
}
