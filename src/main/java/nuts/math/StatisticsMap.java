/*
 * Collects double values per key and answers per-key statistics; the concrete map keeps every
 * value in a DescriptiveStatistics per key, created on the first addValue for that key.
 */
package nuts.math;

import java.util.Map;
import java.util.Set;

import nuts.util.CollUtils;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math.stat.descriptive.SummaryStatistics;

/**
 * Values grouped by key, with statistics per key.
 */
public abstract class StatisticsMap<K> {

    public abstract void addValue(K key, double value);

    public abstract Set<K> keySet();

    /**
     * Keeps every value, so that medians and percentiles can be computed.
     */
    public static class DescriptiveStatisticsMap<K> extends StatisticsMap<K> {

        private final Map<K, DescriptiveStatistics> stats = CollUtils.map();

        @Override
        public void addValue(K key, double value) {
            // Creates the key's statistics lazily, so only keys that have received a value appear
            // in keySet.
            DescriptiveStatistics current = stats.get(key);
            if (current == null) {
                current = new DescriptiveStatistics();
                stats.put(key, current);
            }
            current.addValue(value);
        }

        @Override
        public Set<K> keySet() {
            // A view of the backing map's keys, so it reflects later additions.
            return stats.keySet();
        }

        public double median(K key) {
            return percentile(key, 0.5);
        }

        /** p is a fraction in (0, 1]. */
        public double percentile(K key, double p) {
            // Converts the fraction to the 0-100 scale the library takes, e.g. 0.5 becomes 50; the
            // key must already have a value.
            return stats.get(key).getPercentile(100.0 * p);
        }

        public SummaryStatistics getSummaryStat(K key) {
            SummaryStatistics result = new SummaryStatistics();
            for (double v : stats.get(key).getValues()) {
                result.addValue(v);
            }
            return result;
        }
    }
}
