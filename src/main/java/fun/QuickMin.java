package fun;

import fig.basic.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Finds the x locations where the minimum of a set of linear functions switches lines.
 */
public class QuickMin 
{
  public static class LinearFct {
    private final double slope;
    private final double intercept;

    private LinearFct(double slope, double intercept) {
      this.slope = slope;
      this.intercept = intercept;
    }

    private double eval(double x) { return slope * x + intercept; }
    
    /**
     * @return the x value that these two LinearFcts (represented as lines) intersect.
     */
    private double intersect(LinearFct other) {
      double a1 = slope;
      double b1 = intercept;
      double a2 = other.slope;
      double b2 = other.intercept;
      
      // Solves a1*x + b1 = a2*x + b2. E.g. slopes 1 and -1, intercepts 0 and 2 give x = 2/2 = 1.
      // Equal slopes divide by zero, giving an infinity or NaN.
      return (b2 - b1) / (a1 - a2);
    }

    private static final Double MAX_INTERCEPT_MODULE = 100.0;
    
    private static LinearFct random(Random rand) {
      // Slope magnitude lies in (1/1.1, 10] with a random sign, so it is never zero.
      double slope = 1.0 / (rand.nextDouble() + 0.1) * (rand.nextBoolean() ? 1.0 : -1.0);
      // Intercept is uniform in [-100, 100).
      double intercept = -MAX_INTERCEPT_MODULE + 2 * MAX_INTERCEPT_MODULE * rand.nextDouble();
      
      return new LinearFct(slope, intercept);
    }
    
    @Override
    public String toString() {
      return slope + "x + " + intercept;
    }
  }
  
  /**
   * @param fcts
   * @return the list of locations in x where the min switches lines
   */
  public static List<Double> min(List<LinearFct> fcts) {
    List<LinearFct> lines = new LinkedList<LinearFct>();
    List<Double> mins = new ArrayList<Double>();
    // Works on a copy because the recursion removes lines, which leaves the caller's list
    // untouched.
    lines.addAll(fcts); fcts = null;

    // Sanity check
    assert(lines.size() > 1);

    // Get global min and max x-values for consideration
    LinearFct minSlope = extremeSlope(lines, true);
    // The largest slope is lowest as x goes to minus infinity, so its nearest crossing bounds the
    // envelope on the left; the smallest slope does the same on the right.
    LinearFct maxSlope = extremeSlope(lines, false);
    double min = extremeIntersect(maxSlope, lines, true);
    double max = extremeIntersect(minSlope, lines, false);
    if (close(min, max)) { // Just a single point
      mins.add(min);
    }
    else {
      mins.addAll(min(lines, min, max));
    }

    return mins;
  }

  private static List<Double> min(List<LinearFct> lines, double left,
      double right) {
    List<Double> result = new ArrayList<Double>();
    if (close(left, right)) return result;
    if (lines.size() < 2) return result;
    if (lines.size() == 2) {
      // With two lines the single crossing is returned without checking it against the range.
      result.add(lines.get(0).intersect(lines.get(1))); // Trivial
      return result;
    }
    
    // Find the lowest line in the middle of the range, split the remaining lines
    // by whether their slope is higher (left) or lower (right) than that line's,
    // then recur on each side.
    //      \  /\   /    
    //       \/  \ /     
    //       /\   \
    //      /     \
    double splitPoint = splitPoint(left, right);
    LinearFct splitLine = lowest(lines, splitPoint);
    // Mutates the list passed in; the split line must not meet itself in split, which would throw
    // on the equal slope.
    lines.remove(splitLine);
    Pair<List<LinearFct>, List<LinearFct>> splitLines = split(lines, splitLine);
    List<LinearFct> leftLines = splitLines.getFirst();
    List<LinearFct> rightLines = splitLines.getSecond();
    if (leftLines.size() > 0) { // Need something to intersect with to find vertex
      // Steeper lines lie below the split line to its left, so the nearest crossing on that side
      // is the largest intersection x.
      double leftVertex = extremeIntersect(splitLine, leftLines, false);
      if (valid(leftVertex, left, right)) { // If this intersection is inside the range then search left
        // Left results, then leftVertex, then rightVertex, then right results, so the output stays
        // ordered by x.
        result.addAll(min(leftLines, left, Math.max(left, leftVertex))); // Search to the left
        result.add(leftVertex);
      }
    }
    if (rightLines.size() > 0) {
      // Shallower lines lie below it to the right, so the nearest crossing there is the smallest
      // intersection x.
      double rightVertex = extremeIntersect(splitLine, rightLines, true);
      if (valid(rightVertex, left, right)) {
        // If this intersection is inside the range then search right
        result.add(rightVertex);
        result.addAll(min(rightLines, Math.min(right, rightVertex), right));
      }
    }
    return result;
  }

  private static boolean valid(double newPoint, double left, double right) {
    // The tolerance admits points that land on a boundary after rounding.
    return (left < newPoint && newPoint < right) || // Strictly inside (left,right)
          (close(newPoint, left) ||  close(newPoint, right)); // Or a boundary
  }

  private static double extremeIntersect(LinearFct line, List<LinearFct> others, boolean min) {
    assert(others.size() > 0);
    double result = min ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
    for (Iterator<LinearFct> lineI = others.iterator(); lineI.hasNext(); ) {
      LinearFct other = lineI.next();
      // Skips by identity, so if only the line itself is present the result stays infinite.
      if (other == line) continue;
      double cInter = line.intersect(other);
      if (min ? cInter < result : cInter > result) result = cInter;
    }
    return result;
  }

  /**
   * Creates two lists of lines: those with a higher slope than splitLine (left)
   * and those with a lower slope (right). An equal slope is an error.
   * @param lines
   * @param splitLine
   */
  private static Pair<List<LinearFct>, List<LinearFct>> split(List<LinearFct> lines, LinearFct splitLine) {
    List<LinearFct> leftLines = new LinkedList<LinearFct>();
    List<LinearFct> rightLines = new LinkedList<LinearFct>();
    for (Iterator<LinearFct> lineI = lines.iterator(); lineI.hasNext(); ) {
      LinearFct line = lineI.next();
      // Parallel lines cannot be ordered around the split line, so an equal slope throws.
      if (line.slope > splitLine.slope) leftLines.add(line);
      else if (line.slope < splitLine.slope) rightLines.add(line);
      else throw new RuntimeException();
    }
    return new Pair<List<LinearFct>, List<LinearFct>>(leftLines, rightLines);
  }

  private static double splitPoint(double left, double right) {
    // Midpoint, e.g. left -4 and right 6 give 1.
    return left + (right - left) / 2.0;
  }

  /**
   * Get the line with the min/max slope (assumes uniqueness)
   */
  private static LinearFct extremeSlope(List<LinearFct> lines, boolean min) {
    assert(lines.size() > 0);
    LinearFct result = lines.get(0);
    for (Iterator<LinearFct> lineI = lines.iterator(); lineI.hasNext(); ) {
      LinearFct line = lineI.next();
      // The strict comparison keeps the first of several lines with equal slope.
      if (min ? line.slope < result.slope : line.slope > result.slope) result = line;
    }
    return result;
  }

  /**
   * Will give the line with the lowest value at x=x
   */
  private static LinearFct lowest(List<LinearFct> lines, double x) {
    assert(lines.size() > 0);
    LinearFct min = null;
    double minValue = Double.POSITIVE_INFINITY;
    for (Iterator<LinearFct> lineI = lines.iterator(); lineI.hasNext(); ) {
      LinearFct line = lineI.next();
      double cValue = line.eval(x);
      // Ties keep the earliest line.
      if (cValue < minValue) { min = line; minValue = cValue; }
    }
    return min;
  }

  /**
   * Absolute tolerance, independent of the size of the values compared.
   */
  private static double threshold = .0001;
  private static boolean close(double d1, double d2) {
    if (Math.abs(d1 - d2) < threshold) return true;
    return false;
  }

  public static void main(String[] args) {
    // Sizes run from 20000 to 9990000 in steps of 10000, each with a fresh Random(1), so every run
    // repeats the same line sequence.
    for (int i = 2; i < 1000; i++) {
      int currentSize = i * 10000;
      quickMinTest(currentSize, new Random(1));
    }
  }
  
  private static void quickMinTest(int size, Random rand) {
    System.out.println("Size\tTime\tVertices in soln");
    List<LinearFct> fcts = new ArrayList<LinearFct>();
    for (int n = 0; n < size; n++) {
      LinearFct current = LinearFct.random(rand);
      fcts.add(current);
    }
    long start = System.currentTimeMillis();
    List<Double> mins = min(fcts);
    long stop = System.currentTimeMillis();
    System.out.println(size + "\t" + (stop - start) + "\t" + mins.size());
  }
}
