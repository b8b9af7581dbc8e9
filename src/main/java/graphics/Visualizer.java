package graphics;

import fig.basic.LogInfo;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import nuts.util.CollUtils;

import smc.SMC.Particle;

/**
 * visualize the tree structure
 */
public class Visualizer {
  
  public static final String FILE_LOCATION = "data/distributed/"; 
  public static final String FILE_NAME = "smcTree"; 
  public static final String FILE_TYPE = "png"; 
  public static final int IMAGE_WIDTH = 100;
  public static final int IMAGE_HEIGHT = 100; 
  public static final int WIDTH_MARGIN = 20; 
  public static final int HEIGHT_MARGIN = 10; 

  
  /**
   * Draws the particle tree breadth-first, one row per time step and one ellipse per particle,
   * each ellipse IMAGE_WIDTH/N wide. For example, N=20 gives 5 px cells spaced 5.5 px apart. The
   * image is written to FILE_LOCATION + FILE_NAME + "." + FILE_TYPE.
   */
  public static <S> void createImage(int N, int T, List<Particle<S>> rootParticles) { 
    BufferedImage image = new BufferedImage(IMAGE_WIDTH+WIDTH_MARGIN, IMAGE_HEIGHT+HEIGHT_MARGIN, BufferedImage.TYPE_INT_RGB);  
    Graphics2D g2 = image.createGraphics();
    
    ArrayList<Particle<S>> queue = CollUtils.list(); 
    double t_init = 0; 
    for(Particle<S> root : rootParticles) { 
      // Roots are inserted at the front, so they are visited in reverse order, and t_init ends up
      // as the last root's time.
      queue.add(0, root);
      t_init = root.time; 
    }
    
    double width = ((double)IMAGE_WIDTH)/N; 
    // T equal to t_init divides by zero; with doubles this gives an infinite height rather than an
    // exception.
    double height = IMAGE_HEIGHT/(T-t_init);
    
    double n_curr = 0; 
    double t_curr = 0; 
    int n = 0; 
    int t = 0; 
    
    //write all children of current particle after the current particle
    while(!queue.isEmpty()) { 
      Particle<S> p = queue.remove(0); 
      // Children are appended to the tail, so times arrive in nondecreasing order. The row
      // advances by only one per particle, so the times are expected to step by one.
      if(p.time-t_init>t) { 
        LogInfo.logs("at t="+(t+t_init+1)+", # of particles="+n);  
        t_curr += height*1.05;
        t++; 
        n_curr = 0; 
        n = 0; 
      }

      g2.draw(new Ellipse2D.Double(n_curr, t_curr, width, height));
      queue.addAll(p.children);
      n_curr += width*1.1; 
     
      n++; 
    }
    LogInfo.logs("at t="+(t+t_init+1)+", # particles="+n);  
    try {
      new File(FILE_LOCATION).mkdirs();
      ImageIO.write(image, FILE_TYPE, new File(FILE_LOCATION + FILE_NAME + "." + FILE_TYPE));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
  
}
