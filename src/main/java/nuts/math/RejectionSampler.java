package nuts.math;

import java.util.List;

import nuts.util.CollUtils;

/**
 * Keeps a sample only if every filter accepts it, and tracks the rejection rate. Registered as
 * option group "rs".
 */
public class RejectionSampler<T> {

    public static interface RejectionFilter<T> {
        public boolean accept(T sample);
    }

    private List<RejectionFilter<T>> filters = CollUtils.list();
    private int nTried = 0;
    private int nRejected = 0;

    public void initFilters(List<RejectionFilter<T>> filters) {
        this.filters = filters;
    }

    public boolean accept(T sample) {
        nTried++;
        for (RejectionFilter<T> filter : filters) {
            if (!filter.accept(sample)) {
                nRejected++;
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return nRejected + "/" + nTried
                + (nTried == 0 ? "" : " (" + ((double) nRejected / nTried) + ")");
    }
}
