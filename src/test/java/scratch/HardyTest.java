package scratch;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class HardyTest {
  /** One generation of random mating gives Hardy-Weinberg proportions at one locus; main saves its chart. */
  @Test
  public void mainSimulatesAndSavesChart() throws Exception {
    File dir = Files.createTempDirectory("hardy").toFile();
    String out = MainRunner.jvm(dir, "", "scratch.Hardy");
    File chart = new File(dir, "hardy.png");
    assertTrue(out, out.contains("Generation 1: AA/AA=0.2500 ") && out.contains(" Aa/Aa=0.5000 "));
    assertTrue(out, out.contains("Aa: observed ") && chart.length() > 0);
    chart.delete();
    dir.delete();
  }
}
