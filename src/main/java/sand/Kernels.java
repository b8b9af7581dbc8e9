package sand;

import java.util.Random;

/**
 * Kernels derived from another kernel.
 */
public class Kernels {

    /**
     * A leaf kernel with a single next state 0, whose probability from state s is the likelihood of
     * emitting obs from s.
     */
    public static TransitionKernel emissionLikelihood(final TransitionKernel k, final int obs) {
        return new TransitionKernel() {
            public int nCurrentStates() {
                return k.nNextStates();
            }

            public int nNextStates() {
                return 1;
            }

            public double pr(int currentState, int nextState) {
                if (nextState != 0) {
                    throw new RuntimeException();
                }
                return k.pr(currentState, obs);
            }

            public int sample(int currentState, Random rand) {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * The kernel of the first chain node below a single-state root: the chain starts in state 0,
     * so the first hidden state is drawn from k's row 0.
     */
    public static TransitionKernel initialDistKernel(final TransitionKernel k) {
        return new TransitionKernel() {
            public int nCurrentStates() {
                return 1;
            }

            public int nNextStates() {
                return k.nNextStates();
            }

            public double pr(int currentState, int nextState) {
                return k.pr(0, nextState);
            }

            public int sample(int currentState, Random rand) {
                return k.sample(0, rand);
            }
        };
    }
}
