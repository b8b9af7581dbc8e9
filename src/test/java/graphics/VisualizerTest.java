/*
 * Draws two root particles with one child each through Visualizer.createImage and checks the image
 * file written at Visualizer's fixed location and name. The file and the directories made for it
 * are removed afterwards.
 */
package graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import scratch.MainRunner;
import smc.SMC.Particle;

public class VisualizerTest {
  /** Two roots with one child each are drawn into data/distributed/smcTree.png. */
  @Test
  public void writesTheImageFile() throws Exception {
    File dir = new File(Visualizer.FILE_LOCATION);
    // The directory returned here is handed to MainRunner.delete in the finally block, which
    // removes what this test created.
    File top = MainRunner.mkdirs(dir);
    File image = new File(dir, Visualizer.FILE_NAME + "." + Visualizer.FILE_TYPE);
    try {
      Particle<Integer> a = new Particle<Integer>(0, 0, 1.0, 0, null), b = new Particle<Integer>(1, 0, 1.0, 1, null);
      a.addChild(new Particle<Integer>(0, 1, 1.0, 0, a));
      b.addChild(new Particle<Integer>(1, 1, 1.0, 1, b));
      List<Particle<Integer>> roots = Arrays.asList(a, b);
      Visualizer.createImage(2, 2, roots);
      assertTrue(image.isFile());
      // The written image must be exactly IMAGE_WIDTH plus WIDTH_MARGIN wide.
      assertEquals(Visualizer.IMAGE_WIDTH + Visualizer.WIDTH_MARGIN, ImageIO.read(image).getWidth());
    } finally {
      // Runs even when an assertion fails, so no image or created directory is left behind.
      image.delete();
      MainRunner.delete(dir, top);
    }
  }
}
