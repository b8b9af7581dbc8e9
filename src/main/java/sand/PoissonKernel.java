package sand;

import java.util.Random;

/**
 * Poisson transitions: from state c the next state is Poisson with mean rateAdd + rateMultiplier * c.
 * The rates are read at each call, so they may be set after the kernel is built.
 */
public class PoissonKernel implements TransitionKernel {
    public static double rateAdd = 1.0;
    public static double rateMultiplier = 0.9;

    /**
     * logFactorials[k] = log(k!), grown on demand so that each pr costs O(1).
     */
    private static double[] logFactorials = new double[] { 0.0 };

    private static double logFactorial(int k) {
        if (k >= logFactorials.length) {
            double[] grown = new double[Math.max(k + 1, 2 * logFactorials.length)];
            System.arraycopy(logFactorials, 0, grown, 0, logFactorials.length);
            for (int i = logFactorials.length; i < grown.length; i++) {
                grown[i] = grown[i - 1] + Math.log(i);
            }
            logFactorials = grown;
        }
        return logFactorials[k];
    }

    public int nCurrentStates() {
        return Integer.MAX_VALUE;
    }

    public int nNextStates() {
        return Integer.MAX_VALUE;
    }

    /**
     * log(lastRate), kept because callers ask for many next states of one current state in a row.
     */
    private double lastRate = Double.NaN, lastLogRate;

    public double pr(int currentState, int nextState) {
        final double rate = rateAdd + rateMultiplier * currentState;
        if (rate == 0) {
            return nextState == 0 ? 1.0 : 0.0;
        }
        if (rate != lastRate) {
            lastLogRate = Math.log(rate);
            lastRate = rate;
        }
        return Math.exp(-rate + nextState * lastLogRate - logFactorial(nextState));
    }

    /**
     * Inverse-CDF draw; stops once past the mean where the probabilities have underflowed.
     */
    public int sample(int currentState, Random rand) {
        final double u = rand.nextDouble();
        final double rate = rateAdd + rateMultiplier * currentState;
        double cumulative = 0.0;
        for (int n = 0; ; n++) {
            final double p = pr(currentState, n);
            cumulative += p;
            if (u < cumulative || (n > rate && p == 0.0)) {
                return n;
            }
        }
    }
}
