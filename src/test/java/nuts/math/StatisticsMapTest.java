/*
 * Checks that DescriptiveStatisticsMap takes percentiles as fractions of one rather than as
 * percentages.
 */
package nuts.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatisticsMapTest {

    /** Plot2D asks for the .25 and .75 percentiles as fractions. */
    @Test
    public void percentileTakesAFraction() {
        StatisticsMap.DescriptiveStatisticsMap<String> map =
                new StatisticsMap.DescriptiveStatisticsMap<String>();
        // With the values 1 to 9 under one key, the median is 5. The expected .25 and .75
        // percentiles, 2.5 and 7.5, fall between neighbouring data points.
        for (int i = 1; i <= 9; i++) {
            map.addValue("k", i);
        }
        assertEquals(5.0, map.median("k"), 0.0);
        assertEquals(2.5, map.percentile("k", .25), 1e-12);
        assertEquals(7.5, map.percentile("k", .75), 1e-12);
        assertEquals(9, map.getSummaryStat("k").getN());
    }
}
