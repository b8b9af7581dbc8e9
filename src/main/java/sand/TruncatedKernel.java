package sand;

import java.util.Random;

/**
 * Restricts a kernel to the states 0 .. truncation-1, renormalising each row over the kept states.
 */
public class TruncatedKernel implements TransitionKernel {
    private final TransitionKernel base;
    private final int truncation;

    /**
     * Row normalisers, filled lazily at first use (so after the base kernel's settings are final).
     */
    private final double[] normalisers;

    public TruncatedKernel(TransitionKernel base, int truncation) {
        this.base = base;
        this.truncation = truncation;
        this.normalisers = new double[truncation];
    }

    public int nCurrentStates() {
        return truncation;
    }

    public int nNextStates() {
        return truncation;
    }

    private double normaliser(int currentState) {
        if (normalisers[currentState] == 0.0) {
            double sum = 0.0;
            for (int s = 0; s < truncation; s++) {
                sum += base.pr(currentState, s);
            }
            normalisers[currentState] = sum;
        }
        return normalisers[currentState];
    }

    public double pr(int currentState, int nextState) {
        return base.pr(currentState, nextState) / normaliser(currentState);
    }

    public int sample(int currentState, Random rand) {
        final double u = rand.nextDouble();
        double cumulative = 0.0;
        for (int s = 0; s < truncation - 1; s++) {
            cumulative += pr(currentState, s);
            if (u < cumulative) {
                return s;
            }
        }
        return truncation - 1;
    }
}
