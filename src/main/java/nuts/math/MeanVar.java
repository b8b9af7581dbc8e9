package nuts.math;

/**
 * Running mean of the points added.
 */
public class MeanVar {

    private int n = 0;
    private double mean = 0.0;

    public void addPoint(double x) {
        n++;
        mean += (x - mean) / n;
    }

    public double getMean() {
        return mean;
    }
}
