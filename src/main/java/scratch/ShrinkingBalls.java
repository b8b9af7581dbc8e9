/*
 * Estimates the mean log distance from the origin of points drawn uniformly from the quarter of a
 * unit disc in the positive quadrant, averaging over 10000 samples.
 */
package scratch;

import fig.basic.Pair;

import java.util.Random;

public class ShrinkingBalls {

  public static void main(String[] args) {
    double sum = 0;
    double n = 0;
    // n ends at 10000, so sum/n divides by the sample count.
    for (n = 0; n < 10000; n++) sum += Math.log(norm(sampleBall(1.)));
    System.out.println("Exp = "+(sum/n));
  }
  
  private static Random rand = new Random();
  
  public static Pair<Double,Double> sampleBall(double radius) {
    Pair<Double,Double> result = new Pair<Double,Double>(rand.nextDouble(), rand.nextDouble());
    // Rejection sampling: a point of the unit square farther out than radius is discarded by
    // drawing again recursively.
    if (norm(result) > radius) return sampleBall(radius);
    else return result;
  }
  
  public static Double norm(Pair<Double,Double> point) {
    double result = point.getFirst()*point.getFirst() + point.getSecond()*point.getSecond();
    return Math.sqrt(result);
  }


}
