/*
 * Fits a two-state hidden Markov model on a complete binary tree by expectation–maximization,
 * where each node's hidden state emits one Gaussian observation. Observations stores the tree in a
 * heap-ordered array, and Param holds the flip probability alpha and the per-state means and
 * spreads. Each iteration runs ExactEStep's inside pass (leaves up) and outside pass (root down)
 * to get per-node and per-edge posteriors, then folds them into SuffStat. MStep turns those totals
 * into a new Param, which replaces the current one. After fitting, a max-product inside pass with
 * back-pointers yields the most probable state per node, returned as a State.
 */
package cs281;

import fig.basic.ListUtils;
import fig.prob.Gaussian;
import fig.prob.SampleUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import nuts.io.IO;

public class GauHMMEM {
    /**
     * Seeded with a fixed value, so randomState draws the same trees and observations on every run
     * that makes the same calls.
     */
    public static Random rand = new Random(1);

    private Param initialization;
    private Param currentParam;
    private SuffStat suffStat;
    private Observations obs;

    public static void main(String[] args) throws IOException {
        testEM();
    }

    public static void testEM() throws IOException {
        // Depth 8 keeps at most 2^8-1 = 255 observations, which fills eight complete levels when
        // the file has enough lines.
        Observations obs = Observations.q1Obs(8);
        // Starts from alpha 0.5, means {-2, 2} and spread 2 in both states; ten EM iterations
        // follow.
        Param init = Param.symInitParam(0.5, 2, 2);
        GauHMMEM em = new GauHMMEM(init, obs);
        em.compute(10);
        System.out.println(em.toString());
        State maxConf = em.maxConf();
        System.out.println(maxConf);
    }

    public static class Observations {
        /**
         * Node n's children sit at 2n+1 and 2n+2, and the root is index 0.
         */
        private double[] data; // Binary Tree with array representation

        public Observations(double[] inData) {
            this.data = inData;
        }

        public Observations(int size) {
            this.data = new double[size];
        }

        public static String q1ObsPath = "test/hw5-1.data";

        /**
         * Parses each string that IO.i yields from the file as one double and keeps the first
         * 2^limitDepth-1 of them. For example, depth 3 keeps at most 7 values, and a file with 5
         * lines keeps all 5.
         */
        public static Observations q1Obs(int limitDepth) throws IOException {
            // Node number starts from zero
            int maxNNodes = (int)Math.pow(2.0, limitDepth)-1;
            List<Double> obs = new ArrayList<>();
            for (String line : IO.i(q1ObsPath)) {
                obs.add(Double.parseDouble(line));
            }
            double[] obsArray = new double[Math.min(obs.size(), maxNNodes)];
            for (int i=0; i<obsArray.length && i<maxNNodes; i++)
                obsArray[i] = obs.get(i);
            return new Observations(obsArray);
        }

        public static Observations q1Obs() throws IOException {
            // Math.pow(2, Integer.MAX_VALUE) is infinity, which the int cast clamps to
            // Integer.MAX_VALUE, so the cap becomes Integer.MAX_VALUE-1 and in practice every line
            // is kept.
            return Observations.q1Obs(Integer.MAX_VALUE);
        }

        public void setData(int index, double value) {
            this.data[index] = value;
        }

        public double getData(int index) {
            return this.data[index];
        }

        /**
         * Only meaningful for non-root nodes. For example, node 4 has parent 1, whose first child
         * is 3, so 3 is returned; for node 3, the first child equals the node, so 4 is returned.
         */
        public int brother(int nodeIndex) {
            int parentIndex = this.parent(nodeIndex);
            int brotherIndex = this.child(parentIndex, 0);
            if (brotherIndex == nodeIndex) {
                brotherIndex = this.child(parentIndex, 1);
            }
            return brotherIndex;
        }

        public boolean isRoot(int node) {
            if (node == 0) {
                return true;
            } else {
                return false;
            }
        }

        // return the index of its parent
        public int parent(int node) {
            // Integer division maps both 2k+1 and 2k+2 to k. For example, nodes 3 and 4 give 1,
            // and the root gives -1.
            return ((node+1)/2)-1;
        }

        public boolean hasChild(int node) {
            // True only when the right child index 2n+2 is inside the array, so a node whose left
            // child alone exists is treated as a leaf.
            if (this.data.length > 2*(node+1)+1-1) {
                return true;
            } else {
                return false;
            }
        }

        public int child(int node, int childIndex) {
            assert childIndex == 0 || childIndex == 1;
            return 2*(node+1)+childIndex-1;
        }

        public int numberOfNodes() {
            return this.data.length;
        }
    }

    public static class Param {
        /**
         * Probability that a child's state differs from its parent's; getPotential uses 1-alpha
         * for equal states.
         */
        private double alpha;
        private double[] mu; // Size 2, index by state index
        private double[] sigma; // Size 2, index by state index
        /**
         * Fixed at 2 whatever the array lengths are; the E-step sizes its tables from this value.
         */
        private int nStates = 2;

        public Param(double alpha, double[] mu, double[] sigma) {
            assert alpha <=1 && alpha >=0;
            assert mu.length == sigma.length;
            for (int i=0; i<sigma.length; i++) {
                assert sigma[i] > 0;
            }

            this.alpha = alpha;
            this.mu = mu;
            this.sigma = sigma;
        }

        public static Param q1Param() {
            double alpha = 0.1;
            double[] mu = {1,-1};
            double[] sigma = {1,1};
            return new Param(alpha,mu,sigma);
        }

        /**
         * Builds means mirrored around zero with a shared spread. For example, (0.5, 2, 2) gives
         * mu {-2, 2} and sigma {2, 2}.
         */
        public static Param symInitParam(double alpha, double inMu, double inSigma) {
            double[] mu = new double[2];
            mu[0] = -inMu;
            mu[1] = inMu;
            double[] sigma = new double[2];
            sigma[0] = inSigma;
            sigma[1] = inSigma;
            return new Param(alpha,mu,sigma);
        }

        public double getAlpha() {
            return this.alpha;
        }

        public double getMu(int state) {
            return this.mu[state];
        }
        public double getSigma(int state) {
            return this.sigma[state];
        }

        /**
         * Symmetric in its arguments, so callers that swap parent and child states get the same
         * value.
         */
        public double getPotential(int state1, int state2) {
            if (state1 == state2) {
                return 1.0-alpha;
            } else {
                return alpha;
            }
        }

        public double getLikelihood(int state, double y) {
            // Converts fig's Gaussian log density back to a plain density. The inside, outside and
            // posterior products multiply these values directly rather than working in log space.
            return Math.exp(Gaussian.logProb(mu[state], sigma[state], y));
        }

        public int getNStates() {
            return nStates;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Alpha: " + this.getAlpha() + "\n");
            builder.append("Mu: " + Arrays.toString(mu) + "\n");
            builder.append("Sigma: "+ Arrays.toString(sigma) + "\n");
            return builder.toString();
        }
    }

    public static class SuffStat {
        /**
         * Each entry is the expected number of parent-to-child edges with that state pair, summed
         * over all non-root nodes.
         */
        private double[][] transitionSuffStat; // indexed by given state, then the target state
        private double[] sumEmissionSuffStat; // indexed only by current state
        private double[] sumSqEmissionSuffStat; // indexed only by current state
        /**
         * Expected number of nodes in each state, which is the weight used by the mean and
         * variance in MStep.
         */
        private double[] NSuffStat; // indexed only by current state

        private int NStates;
        private int NNodes;

        public SuffStat(double[][][] transPost, double[][] emiPost, Observations obs) {
            // Reads the state count from the first posterior row, so an empty posterior array
            // throws here.
            this.NStates = emiPost[0].length;
            this.NNodes = obs.numberOfNodes();

            sumTransPost(transPost);
            sumEmi(emiPost, obs);
        }
        public int nStates() {
            return NStates;
        }

        private void sumEmi(double[][] emiPost, Observations obs) {
            sumEmissionSuffStat = new double[NStates];
            sumSqEmissionSuffStat = new double[NStates];
            NSuffStat = new double[NStates];

            for (int state=0; state<NStates; state++) {
                for (int nodeIndex=0; nodeIndex<NNodes; nodeIndex++) {
                    // Each node adds its posterior weight for the state, plus that weight times y
                    // and times y squared. For example, weight 0.25 on y = 2 adds 0.25, 0.5 and
                    // 1.0.
                    NSuffStat[state] += emiPost[nodeIndex][state];
                    sumEmissionSuffStat[state] += emiPost[nodeIndex][state] *
                            obs.getData(nodeIndex);
                    sumSqEmissionSuffStat[state] += emiPost[nodeIndex][state] *
                            obs.getData(nodeIndex) * obs.getData(nodeIndex);
                }
            }
        }

        private void sumTransPost(double[][][] transPost) {
            transitionSuffStat = new double[NStates][NStates];
            for (int parentState=0; parentState<NStates; parentState++) {
                for (int currentState=0; currentState<NStates; currentState++) {
                    double sum = 0;
                    // Starts at node 1 because the root has no parent edge; index 0 of transPost
                    // is never read.
                    for (int nodeIndex = 1; nodeIndex<NNodes; nodeIndex++) {
                        sum += transPost[nodeIndex][parentState][currentState];
                    }
                    transitionSuffStat[parentState][currentState] = sum;
                }
            }
        }

        public double getNSuffStat(int i) {
            return this.NSuffStat[i];
        }
        public double getSumEmissionSuffStat(int i) {
            return this.sumEmissionSuffStat[i];
        }
        public double getSumSqEmissionSuffStat(int i) {
            return this.sumSqEmissionSuffStat[i];
        }
        public double getTransitionSuffStat(int i, int j) {
            return this.transitionSuffStat[i][j];
        }
    }

    public interface EStep {
        SuffStat compute();

        void init(Observations obs, Param param);

        double logll();
    }

    public static class ExactEStep implements EStep {
        private Observations obs;
        private Param param;
        private int NStates;
        private int NNodes;

        /**
         * Inside table: for each state of a node, the probability of all observations strictly
         * below that node, excluding the node's own observation.
         */
        private double[][] I; // indexed by nodeIndex, then stateIndex
        /**
         * Max-product counterpart of I: the best single joint assignment of the subtree below the
         * node, for each node state.
         */
        private double[][] M;
        /**
         * Back-pointers: the child-0 and child-1 states that achieved M for each node state;
         * leaves hold -1.
         */
        private int[][] CAM0, CAM1;
        /**
         * Outside table: for each state of a node, the probability of every observation outside
         * its subtree, including the parent's but not the node's own.
         */
        private double[][] O;

        /**
         * Filled by maxConf and returned directly to the caller, so a second call overwrites the
         * same array.
         */
        private int[] maxConfiguration;

        @Override
        public SuffStat compute() {
            inside(0, false);
            outside(0);
            // consistent() only runs when Java assertions are enabled, so its printout appears
            // only in that case.
            assert(consistent());
            return normalize();
        }

        public int[] computeMaxConfiguration() {
            inside(0, true);
            // The -1 is only a placeholder; the root branch replaces it with its own argmax before
            // it is stored.
            maxConf(0, -1);
            return maxConfiguration;
        }

        private double likelihood(int state, int nodeIndex) {
            // Abuse of param since it knows data as well.
            return this.param.getLikelihood(state, this.obs.getData(nodeIndex));
        }

        /**
         * The root takes the argmax of M[0] times its own observation likelihood, which M[0]
         * leaves out. Every other node takes the state its parent's back-pointers chose for it, so
         * nodes must be visited top-down after inside(0, true).
         */
        private void maxConf(int nodeIndex, int currentMaximizingState) {
            // The root's own likelihood is multiplied in here because M covers only the
            // observations below a node.
            if (this.obs.isRoot(nodeIndex)) {
                double[] rootScores = new double[NStates];
                for (int state=0; state<NStates; state++) {
                    rootScores[state] = M[nodeIndex][state]*this.likelihood(state, nodeIndex);
                }
                currentMaximizingState = ListUtils.maxIndex(rootScores);
            }
            this.maxConfiguration[nodeIndex] = currentMaximizingState;
            if (this.obs.hasChild(nodeIndex)) {
                int child0 = this.obs.child(nodeIndex, 0);
                int child1 = this.obs.child(nodeIndex, 1);
                int bp0 = this.CAM0[nodeIndex][currentMaximizingState];
                int bp1 = this.CAM1[nodeIndex][currentMaximizingState];
                // Each child gets the state its parent's back-pointer chose, so the whole
                // assignment is read off in one top-down pass.
                maxConf(child0, bp0);
                maxConf(child1, bp1);
            }
        }

        private void inside(int nodeIndex, boolean viterbi) {
            if (!this.obs.hasChild(nodeIndex)) {
                // In real case this should be by emission function
                for (int currentState=0; currentState<NStates; currentState++) {
                    if (viterbi) {
                        M[nodeIndex][currentState] = 1.0;
                        CAM0[nodeIndex][currentState] = -1;
                        CAM1[nodeIndex][currentState] = -1;
                    }
                    else {
                        I[nodeIndex][currentState] = 1.0;
                    }
                }
                return;
            }
            else {
                int childIndex0 = this.obs.child(nodeIndex, 0);
                int childIndex1 = this.obs.child(nodeIndex, 1);
                // Both children are finished before this node's values are computed, which makes
                // the recursion post-order.
                inside(childIndex0, viterbi);
                inside(childIndex1, viterbi);
                for (int currentState=0; currentState<NStates; currentState++) {
                    //initialization
                    double sum=0;
                    if (viterbi) {
                        // Negative infinity makes the first child-state pair always win, because
                        // every product is at least zero.
                        M[nodeIndex][currentState] = Double.NEGATIVE_INFINITY;
                    }
                    for (int childState0 = 0; childState0 < NStates; childState0++) {
                        for (int childState1 = 0; childState1 < NStates; childState1++) {
                            // Each child term is the edge potential times the child's own
                            // likelihood times what lies below the child. Because the two subtrees
                            // are independent given this node, the double loop sums (or maximizes)
                            // the product over all pairs of child states.
                            double prod0 = this.param.getPotential(currentState, childState0) *
                                    this.likelihood(childState0, childIndex0);
                            double prod1 = this.param.getPotential(currentState, childState1) *
                                    this.likelihood(childState1, childIndex1);
                            if (viterbi) {
                                prod0 *= M[childIndex0][childState0];
                                prod1 *= M[childIndex1][childState1];
                                double prod = prod0 * prod1;
                                // The strict comparison keeps the first maximizing pair in loop
                                // order on ties, that is, the lower child-0 state and then the
                                // lower child-1 state.
                                if (prod > M[nodeIndex][currentState]) {
                                    M[nodeIndex][currentState] = prod;
                                    CAM0[nodeIndex][currentState] = childState0;
                                    CAM1[nodeIndex][currentState] = childState1;
                                }
                            }
                            else {
                                prod0 *= I[childIndex0][childState0];
                                prod1 *= I[childIndex1][childState1];
                                // Any zero product would mean a density underflowed; the assertion
                                // catches that only when assertions are enabled.
                                assert(prod0 * prod1 > 0);
                                sum += prod0 * prod1;
                            }
                        }
                    }
                    if (!viterbi) {
                        I[nodeIndex][currentState] = sum;
                    }
                }
            }
        }

        /**
         * Pre-order recursion: each node's O is set before its children read it as their parent's
         * value.
         */
        private void outside(int nodeIndex) {
            if (this.obs.isRoot(nodeIndex)) {
                for (int currentState=0; currentState<NStates; currentState++) {
                    // In real case this should be by emission function
                    O[nodeIndex][currentState] = 1.0;
                }
            }
            else {
                int parentIndex = this.obs.parent(nodeIndex);
                int brotherIndex = this.obs.brother(nodeIndex);
                for (int currentState=0; currentState<NStates; currentState++) {
                    //initialization
                    double sum=0;
                    for (int parentState = 0; parentState<NStates; parentState++) {
                        for (int brotherState = 0; brotherState<NStates; brotherState++) {
                            // Combines the parent side (edge potential, parent likelihood and
                            // parent's outside) with the sibling side (edge, sibling likelihood
                            // and sibling's inside), summed over both unknown states.
                            // getPotential's symmetry makes the reversed argument order harmless.
                            double prod0 = this.param.getPotential(currentState,
                                    parentState) *this.likelihood(parentState, parentIndex)*O[parentIndex][parentState];
                            double prod1 = this.param.getPotential(parentState, brotherState) *
                                    this.likelihood(brotherState, brotherIndex)*I[brotherIndex][brotherState];
                            assert(prod0 * prod1 > 0);
                            sum += prod0 * prod1;
                        }
                    }
                    O[nodeIndex][currentState] = sum;
                }
            }
            if (this.obs.hasChild(nodeIndex)) {
                int childIndex0 = this.obs.child(nodeIndex, 0);
                int childIndex1 = this.obs.child(nodeIndex, 1);
                outside(childIndex0);
                outside(childIndex1);
            }
        }

        /**
         * For every node, the sum over states of I*O*likelihood should equal the same total
         * likelihood of all observations. The first node's value is the reference, and any other
         * node that differs by more than 1e-5 makes this return false.
         */
        private boolean consistent() {
            double norm = -1;
            for (int nodeIndex=0; nodeIndex<this.NNodes; nodeIndex++) {
                double sum=0;
                for (int state=0; state<this.NStates; state++) {
                    sum += (I[nodeIndex][state]*O[nodeIndex][state] *
                            this.likelihood(state, nodeIndex));
                }
                if (norm == -1) {
                    norm = sum;
                }
                else if (Math.abs(norm-sum) > 1e-5) {
                    return false;
                }
            }
            System.out.println(norm);
            return true;
        }

        private SuffStat normalize() {
            // transitionSuffStat
            double[][][] transPost = new double[NNodes][NStates][NStates];
            // Pairwise posterior for each non-root node: the sibling's summed contribution times
            // the parent's outside and likelihood, times the edge potential, times the node's own
            // likelihood and inside. Dividing by the per-node total makes each node's four
            // parent-child entries sum to 1.
            for (int currentNodeIndex=1; currentNodeIndex<NNodes; currentNodeIndex++) {
                int parentIndex = this.obs.parent(currentNodeIndex);
                int brotherIndex = this.obs.brother(currentNodeIndex);
                double norm = 0;
                for (int currentState=0; currentState<this.NStates; currentState++) {
                    for (int parentState=0; parentState<this.NStates; parentState++) {
                        double sum=0;
                        for (int brotherState=0; brotherState < this.NStates; brotherState++) {
                            sum += this.param.getPotential(parentState, brotherState) *
                                    this.likelihood(brotherState, brotherIndex)*
                                    I[brotherIndex][brotherState];
                        }
                        transPost[currentNodeIndex][parentState][currentState] = sum*
                                O[parentIndex][parentState]*this.likelihood(parentState, parentIndex) *
                                this.param.getPotential(currentState,parentState)*
                                this.likelihood(currentState, currentNodeIndex)*I[currentNodeIndex][currentState];
                        norm += transPost[currentNodeIndex][parentState][currentState];
                    }
                }
                for (int currentState=0; currentState<this.NStates; currentState++) {
                    for (int parentState=0; parentState<this.NStates; parentState++) {
                        transPost[currentNodeIndex][parentState][currentState] =
                                transPost[currentNodeIndex][parentState][currentState]/norm;
                    }
                }
            }
            // Single-node posterior is outside times inside times own likelihood, normalized per
            // node. For example, raw values 3 and 1 become 0.75 and 0.25.
            double[][] emiPost = new double[NNodes][NStates];
            for (int currentNodeIndex = 0; currentNodeIndex<NNodes; currentNodeIndex++) {
                double norm = 0;
                for (int currentState=0; currentState<this.NStates; currentState++) {
                    emiPost[currentNodeIndex][currentState] = O[currentNodeIndex][currentState] *
                    I[currentNodeIndex][currentState]*this.likelihood(currentState, currentNodeIndex);
                    norm += emiPost[currentNodeIndex][currentState];
                }
                for (int currentState=0; currentState<this.NStates; currentState++) {
                    emiPost[currentNodeIndex][currentState] =
                            emiPost[currentNodeIndex][currentState]/norm;
                }
            }
            // The posteriors are folded into totals immediately, and the per-node arrays are not
            // kept.
            return new SuffStat(transPost, emiPost, obs);
        }

        /**
         * Must run before compute or computeMaxConfiguration; it sizes every table as nodes by
         * states from the given observations and parameters.
         */
        @Override
        public void init(Observations obs, Param param) {
            this.obs = obs;
            this.param = param;
            this.I = new double[obs.numberOfNodes()][param.getNStates()];
            this.O = new double[obs.numberOfNodes()][param.getNStates()];
            this.M = new double[obs.numberOfNodes()][param.getNStates()];
            this.CAM0 = new int[obs.numberOfNodes()][param.getNStates()];
            this.CAM1 = new int[obs.numberOfNodes()][param.getNStates()];
            this.maxConfiguration = new int[obs.numberOfNodes()];
            this.NStates = param.getNStates();
            this.NNodes = obs.numberOfNodes();
        }

        /**
         * Placeholder that returns 0 rather than a log-likelihood.
         */
        @Override
        public double logll() {
            return 0;
        }

    }

    public static class State {
        // The actual configuration
        // Emission is dependent on Param;
        // hence not included in the data structure;
        // but has to be generated during simulation
        private int[] hiddenStates;
        /**
         * Tree whose array indices match hiddenStates one to one, so parent() works on both.
         */
        private Observations obs;
        private int numberOfStates;

        public State(int[] hiddenStates, Observations obs, int numberOfStates) {
            this.hiddenStates = hiddenStates;
            this.obs = obs;
            this.numberOfStates = numberOfStates;
        }

        /**
         * Builds a complete tree with 2^size-1 nodes. Because a parent's index is always below its
         * children's, visiting indices in order means every parent's state is set before its
         * children need it.
         */
        public static State randomState(Param param, int size) {
            int numberOfNodes = (int)Math.pow(2, size)-1;
            Observations obs = new Observations(numberOfNodes);
            int[] hiddenStates = new int[numberOfNodes];
            for (int nodeIndex=0; nodeIndex<numberOfNodes; nodeIndex++) {
                if (nodeIndex == 0) {
                    hiddenStates[0] = 0;
                }
                else {
                    int oldState = hiddenStates[obs.parent(nodeIndex)];
                    double[] prs = new double[2];
                    prs[0] = param.getAlpha();
                    prs[1] = 1.0-prs[0];
                    // Outcome 0 has probability alpha and switches the state; outcome 1 keeps the
                    // parent's state.
                    int decision = SampleUtils.sampleMultinomial(rand, prs);
                    if (decision == 0) {
                        // Flips 0 and 1: old state 0 gives (-1)(-1)+1 = 2, then 2/2 = 1; old state
                        // 1 gives 0, then 0/2 = 0.
                        hiddenStates[nodeIndex] = (2*oldState-1)*(-1)+1;
                        hiddenStates[nodeIndex] = hiddenStates[nodeIndex]/2;
                    } else {
                        hiddenStates[nodeIndex] = oldState;
                    }
                }
                int currentState = hiddenStates[nodeIndex];
                // Each observation is drawn from the Gaussian of that node's sampled state, so the
                // data matches the hidden tree.
                double newObs = Gaussian.sample(rand, param.getMu(currentState),
                        param.getSigma(currentState));
                obs.setData(nodeIndex, newObs);
            }
            return new State(hiddenStates, obs, 2);
        }

        public int getNumberOfNodes() {
            return hiddenStates.length;
        }

        public boolean validState(int index) {
            if (index >= 0 && index < numberOfStates) {
                return true;
            }
            return false;
        }

        public int getHiddenStates(int nodeIndex) {
            return hiddenStates[nodeIndex];
        }

        public void setHiddenStates(int nodeIndex, int newState) {
            assert(validState(newState));
            hiddenStates[nodeIndex] = newState;
        }

        public Observations getObservations() {
            return obs;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            assert(this.numberOfStates == 2);
            // The output has one line per state, each holding the plot coordinates of the nodes in
            // that state.
            builder.append(this.aStateToString(0) + "\n");
            builder.append(this.aStateToString(1));
            return builder.toString();
        }
        /**
         * Emits an "x, y; " pair for each node in the requested state, with y set to minus the
         * depth and x spreading each level symmetrically around zero.
         */
        public StringBuilder aStateToString(int requestedState) {
            StringBuilder builder = new StringBuilder();
            for (int node=0; node<this.obs.numberOfNodes(); node++) {
                if (this.hiddenStates[node] == requestedState) {
                    double x,y;
                    int i= node + 1;
                    double d = Math.floor(Math.log(i)/Math.log(2));
                    // With i the 1-based index and d its depth, the root (i = 1) gets x = 0. Nodes
                    // 2 and 3 (d = 1) get x = -0.5*(N+1)*4 and +0.5*(N+1)*4, where N is the node
                    // count.
                    x = (i-3*Math.pow(2,d-1)+1/2.)*(this.obs.numberOfNodes()+1)*Math.pow(2,3-d);
                    y = -d;
                    builder.append(x + ", " + y + "; ");
                }
            }
            return builder;
        }
    }

    /**
     * Keeps the starting parameters separately so toString can print them next to the estimate.
     */
    public GauHMMEM(Param initialization, Observations obs) {
        this.initialization = initialization;
        this.currentParam = initialization;
        this.obs = obs;
    }

    /**
     * Runs exactly maxIters EM rounds and does not test for convergence.
     */
    public void compute(int maxIters) {
        for (int iter=0; iter<maxIters; iter++) {
            System.out.println("Iteration " + iter + " is starting.");
            this.compute();
        }
    }

    /**
     * Decodes with whatever parameters the last iteration left, using a fresh E-step rather than
     * the one from compute.
     */
    public State maxConf() {
        ExactEStep e = new ExactEStep();
        e.init(obs, currentParam);
        return new State(e.computeMaxConfiguration(), obs, this.currentParam.getNStates());
    }

    /**
     * A new E-step is made each round so its tables are sized and filled from the current
     * parameters. The M-step output then becomes the parameters for the next round.
     */
    private void compute() {
        EStep e = new ExactEStep();
        e.init(obs, currentParam);
        suffStat = e.compute();
        MStep m = new MStep(suffStat);
        currentParam= m.compute();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Init: \n" + this.initialization.toString());
        builder.append("Estimate: \n" + this.currentParam.toString());
        return builder.toString();
    }

    /**
     * Checks the M-step alone: 2^15-1 = 32767 nodes are sampled under known parameters, and the
     * true hidden states are turned into one-hot posteriors. The resulting estimate is the
     * complete-data maximum-likelihood fit, printed next to the truth.
     */
    public static void testMStep() {
        Param truth = Param.symInitParam(0.05, 10, 5);
        State sample = State.randomState(truth, 15);
        int NNodes = sample.getNumberOfNodes();
        int NStates = 2;
        double[][][] transSuffStat = new double[NNodes][NStates][NStates];
        double[][] emiSuffStat = new double[NNodes][NStates];
        for (int i=0; i<NNodes; i++) {
            int currentState = sample.getHiddenStates(i);
            if (i!=0) {
                int parent = sample.getObservations().parent(i);
                int parentState = sample.getHiddenStates(parent);
                // Marks the one observed parent-child state pair for this edge; the root is
                // skipped because it has no parent.
                transSuffStat[i][parentState][currentState] = 1;
            }
            emiSuffStat[i][currentState] = 1;
        }
        SuffStat suffStat = new SuffStat(transSuffStat, emiSuffStat, sample.getObservations());
        MStep m = new MStep(suffStat);
        Param MLE = m.compute();
        System.out.println("Truth was : \n" + truth.toString());
        System.out.println("MLE is : \n" + MLE.toString());

    }

    /**
     * Turns expected totals into new parameters: the fraction of expected state changes over
     * edges, plus each state's weighted mean and weighted second moment minus the squared mean.
     */
    public static class MStep {
        private SuffStat suffStat;
        private int NStates;

        public MStep(SuffStat suffStat) {
            this.suffStat = suffStat;
            this.NStates = suffStat.nStates();
        }

        public Param compute() {
            double alpha = computeAlpha();
            double[] mu = computeMu();
            double[] sigma = computeSigma();
            return new Param(alpha, mu, sigma);
        }

        private double[] computeSigma() {
            double[] sigma = new double[NStates];
            // MLE version:
            for (int s=0; s<NStates; s++) {
                // Weighted variance, E[y²] - E[y]². For example, weight 1 on y = 1 and y = 3 gives
                // 10/2 - 2² = 1. A state with zero total weight yields NaN.
                sigma[s] = suffStat.getSumSqEmissionSuffStat(s)/suffStat.getNSuffStat(s)-
                        (suffStat.getSumEmissionSuffStat(s)/suffStat.getNSuffStat(s))*
                                (suffStat.getSumEmissionSuffStat(s)/suffStat.getNSuffStat(s));
            }
            return sigma;
        }

        private double[] computeMu() {
            double[] mu = new double[NStates];
            for (int s=0; s<NStates; s++) {
                // Weighted mean of the observations under that state's posterior weights.
                mu[s] = suffStat.getSumEmissionSuffStat(s)/suffStat.getNSuffStat(s);
            }
            return mu;
        }

        private double computeAlpha() {
            assert(NStates==2);
            double numberEqual = 0;
            double numberNotEqual = 0;
            for (int s1=0; s1<NStates; s1++) {
                for (int s2 = 0; s2<NStates; s2++) {
                    if (s1==s2)
                        numberEqual += suffStat.getTransitionSuffStat(s1,s2);
                    else numberNotEqual += suffStat.getTransitionSuffStat(s1,s2);
                }
            }
            // Off-diagonal expected transitions over all expected transitions. For example, 10
            // switching edges out of 100 give alpha 0.1.
            return numberNotEqual/(numberNotEqual + numberEqual);
        }
    }

}
