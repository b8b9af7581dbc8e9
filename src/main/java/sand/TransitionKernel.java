package sand;

import java.util.Random;

/**
 * A conditional distribution over next states given the current state.
 */
public interface TransitionKernel {
    public int nCurrentStates();
    public int nNextStates();
    public double pr(int currentState, int nextState);
    public int sample(int currentState, Random rand);
}
