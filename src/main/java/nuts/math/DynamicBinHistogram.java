package nuts.math;

import java.util.List;

import nuts.util.CollUtils;

/**
 * Collects (value, label) points; the bins are left to be chosen from the collected values.
 */
public class DynamicBinHistogram {

    private final List<double[]> points = CollUtils.list();

    public void add(double value, double label) {
        points.add(new double[] { value, label });
    }
}
