package nuts.math;

import java.util.List;
import java.util.Random;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

public final class Sampling {

    private Sampling() {
    }

    /**
     * Index i drawn with probability weights[i] / sum(weights); the weights need not be normalised.
     */
    public static int sample(Random rand, List<Double> weights) {
        double total = 0.0;
        for (double w : weights) {
            if (w < 0.0 || Double.isNaN(w) || Double.isInfinite(w)) {
                throw new RuntimeException("Invalid weight: " + w);
            }
            total += w;
        }
        if (total <= 0.0) {
            throw new RuntimeException("Cannot sample from weights of total mass zero");
        }
        double u = rand.nextDouble() * total;
        int last = -1;
        for (int i = 0; i < weights.size(); i++) {
            double w = weights.get(i);
            if (w > 0.0) {
                last = i;
                u -= w;
                if (u < 0.0) {
                    return i;
                }
            }
        }
        return last;
    }

    public static interface Proposal<T> {
        /** Draws a new proposal and returns it. */
        public T proposed();

        /** Metropolis-Hastings ratio of the proposal last drawn. */
        public double mhRatio();

        public T initial();
    }

    /**
     * One Metropolis-Hastings step: accepted with probability min(1, ratio); acceptStats receives
     * 1 on acceptance, 0 otherwise.
     */
    public static <T> T metropolisHastingsStep(Random rand, Proposal<T> proposal,
            SummaryStatistics acceptStats) {
        T proposed = proposal.proposed();
        double ratio = proposal.mhRatio();
        if (rand.nextDouble() < Math.min(1.0, ratio)) {
            acceptStats.addValue(1.0);
            return proposed;
        }
        acceptStats.addValue(0.0);
        return proposal.initial();
    }
}
