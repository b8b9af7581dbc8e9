package sand;

/**
 * The likelihood of a fixed observation from each hidden state.
 */
public interface ObservedEmissionKernel {
    public int nStates();
    public double pr(int state);
}
