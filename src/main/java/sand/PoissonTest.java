/*
 * Simulates a hidden chain in which each hidden state is drawn from the previous one by a
 * truncated Poisson kernel, and each observation is drawn from its hidden state by that same
 * kernel. The observations are then handed to a SandwitchSampler. Averaged over repeated runs, its
 * sampled hidden states give a ratio estimate of the rate multiplier. main must set the static
 * configuration before generate and createSampler read it. generate must run before toTable or
 * Observed.pr, because both read the arrays it fills. One seeded Random drives the generation and
 * the sampler.
 */
package sand;

import java.util.Random;

import nuts.tui.Table;

/**
 * Generates Poisson chains with noisy observations and runs the sampler on them, printing an estimate of the
 * rate multiplier.
 *
 * Arguments: [n iters] [len of chain] [rate add] [rate mult] [use2ndOrder]
 */
public class PoissonTest {
    /**
     * Static and overwritten by main, so every later generate and createSampler sizes its arrays
     * from the command-line chain length.
     */
    public static int length = 5;

    public static final int truncation = 20;
    public static final TransitionKernel kernel = new TruncatedKernel(new PoissonKernel(), truncation);

    public static final Random rand = new Random(1);

    public int[] hiddenStates;
    public int[] observations;

    public static boolean useSecondOrder;

    public void generate() {
        hiddenStates = new int[length];
        observations = new int[length];

        // The chain starts in state 0, and the first observation is drawn from that state like
        // every later one.
        hiddenStates[0] = 0;
        observations[0] = kernel.sample(hiddenStates[0], rand);

        for (int i=1; i<length; i++) {
            hiddenStates[i] = kernel.sample(hiddenStates[i-1], rand);
            observations[i] = kernel.sample(hiddenStates[i], rand);
        }
    }

    /*
     * given a "legacy" observed sequence, returns the appropriate kernel
     */
    public class Observed implements ObservedEmissionKernel {
        private final int t;

        public Observed(int t) {
            this.t = t;
        }

        public int nStates() {
            return kernel.nCurrentStates();
        }

        /**
         * Reads observations live, so after each generate the kernel reflects the newest observed
         * sequence.
         */
        public double pr(int state) {
            return kernel.pr(state, observations[t]);
        }
    }

    /**
     * convenience method to represent the hidden and observed sequences
     */
    public Table toTable() {
        Table result = new Table(new Table.Populator() {
            public void populate() {
                set(0,0,hiddenStates[0]);
                set(1,0,"|");
                set(2,0,observations[0]);

                // Hidden states sit on row 0 in even columns, with "--" in the odd columns between
                // them. Each observation is two rows below its state, joined by "|"; for example,
                // i=1 fills columns 1 and 2.
                for (int i=1; i<length; i++) {
                    set(0,2*i-1,"--");
                    set(0,2*i,hiddenStates[i]);
                    set(1,2*i,"|");
                    set(2,2*i,observations[i]);
                }
            }
        });

        result.setBorder(false);
        return result;
    }


    @Override
    public String toString() {
        return toTable().toString();
    }

    public SandwitchSampler createSampler() {
        final Observed[] observeds = new Observed[length];
        final TransitionKernel[] transition = new TransitionKernel[length];

        for (int i=0; i<length; i++) {
            observeds[i] = new Observed(i);
            transition[i] = new TruncatedKernel(new PoissonKernel(), truncation);
        }

        // 1e-8 is the slack the sampler uses when comparing its uniform number to the bound sums.
        return new SandwitchSampler(transition, observeds, 1e-8, useSecondOrder);
    }

    public static void main(String[] args) {

        if (args.length != 5) {
            System.err.println("[n iters] [len of chain] [rate add] [rate mult] [use2ndOrder]");
            return;
        }

        useSecondOrder = Boolean.parseBoolean(args[4]);
        length = Integer.parseInt(args[1]);
        PoissonKernel.rateAdd = Double.parseDouble(args[2]);
        PoissonKernel.rateMultiplier = Double.parseDouble(args[3]);

        final PoissonTest test = new PoissonTest();

        double nSamples = Integer.parseInt(args[0]);

        double sum = 0;
        double denom = 0;

        for (int i=0; i<nSamples; i++) {
            test.generate();
            System.out.println(test.toString());
            SandwitchSampler sampler = test.createSampler();
            SandwitchSampler.Sample smp = sampler.sample(rand);

            final int[] sample = smp.getLegacyHMMHiddenStates();
            // Pairs whose predecessor is 0 are skipped. For example, states 2 then 7 with rateAdd
            // 1 contribute (7-1)/2 = 3.
            for (int j=1; j<sample.length; j++) {
                if (sample[j-1] != 0) {
                    ++denom;
                    sum += (sample[j] - PoissonKernel.rateAdd) / sample[j-1];
                }
            }
        }

        System.out.println("Result: " + (sum / denom));
    }

    /**
     * Estimates the value of rateMultiplier from the sequence of samples
     * @param sample the list of samples
     * @return the estimated value of rateMultiplier
     */
    public static double estimateMult(int[] sample) {
        double sum = 0;
        double denom = 0;
        for (int j=1; j<sample.length; j++) {
            if (sample[j-1] != 0) {
                ++denom;
                sum += (sample[j] - PoissonKernel.rateAdd) / sample[j-1];
            }
        }
        // Returns NaN (0/0) when no pair is usable, for instance with fewer than two samples or
        // all-zero predecessors.
        return (sum / denom);
    }

}
