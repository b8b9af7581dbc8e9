package sand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import nuts.tui.Table;
import nuts.util.Arbre;

/**
 * This implements the main Sandwitch sampling scheme.
 */
public class SandwitchSampler {

    /**
     * trans[t] is the transition kernel from the parent of node t to node t.
     * It is null for the root node.
     */
    private final TransitionKernel[] trans;

    /**
     * This is the number of nodes in the tree. When loaded from the legacy HMM format,
     * it is twice the number of hidden states (one node per hidden state and one per observation).
     */
    private final int length;

    /**
     * the slack with which the sampling will compare its uniform number to the extreme bounds
     * to ensure that they are not too close.
     */
    private final double slack;
    private final boolean useSecondOrderBounds;


    /**
     * the index of the root of the tree that describes the dependencies across the chain.
     */
    private final int root;
    /**
     * The chain forms a tree. children will be the list of children for every valid element.
     */
    private final List<Integer>[] children;
    /**
     * parents[t] is the index of t's parent, or -1 for the root.
     */
    private final int[] parents;

    private List<Integer> children(int t) {
        return children[t];
    }

    private int parent(int t) {
        return parents[t];
    }

    /**
     * This constructor generalizes a bit of the legacy format to *sort of* arbitrary set of dependencies.
     */
    public SandwitchSampler(Arbre<TransitionKernel> transTree, double slack, boolean useSecondOrderBounds) {
        this.slack = slack;
        this.length = transTree.nodes().size();
        this.trans = new TransitionKernel[length];

        this.children = new List[length];
        this.parents = new int[ transTree.nodes().size() ];

        // This must run after the arrays are allocated, because convert fills parents, trans and
        // children.
        this.root = convert(transTree);

        this.useSecondOrderBounds = useSecondOrderBounds;
    }

    public SandwitchSampler(final TransitionKernel[] transition, final ObservedEmissionKernel[] observeds, double slack, boolean useSecondOrder) {
        this( convertLegacy(transition, observeds, 0), slack, useSecondOrder);
    }

    /**
     * Builds the tree so that hidden node t has the observation leaf of t as child 0 and hidden
     * node t+1 as child 1. Both getLegacyHMMHiddenStates and nStates(root) depend on this child
     * order. The recursion depth equals the chain length.
     */
    private static Arbre<TransitionKernel> convertLegacy(final TransitionKernel[] transition, final ObservedEmissionKernel[] observeds, int t) {
        if (observeds.length != transition.length) {
            throw new RuntimeException();
        }


        // The root (t == 0) has no incoming transition, so transition[0] is ignored.
        final TransitionKernel currentTrKernel = (t == 0)?null:transition[t];
        final ObservedEmissionKernel observedKernel = observeds[t];

        List<Arbre<TransitionKernel>> children = new ArrayList<Arbre<TransitionKernel>>();
        children.add(new Arbre<TransitionKernel>(new TransitionFromObservationKernel(observedKernel)));
        if (t+1 < transition.length) {
            children.add(convertLegacy(transition, observeds, t+1));
        }
        return new Arbre<TransitionKernel>(currentTrKernel, children);
    }

    /**
     * converts the external "transition tree" representation to the sampler's compact representation.
     * @param transTree the external representation
     * @return the index of the root node
     */
    private int convert(Arbre<TransitionKernel> transTree) {
        final List<Arbre<TransitionKernel>> subtrees = transTree.nodes();
        // The map is keyed by object identity, so distinct subtrees get distinct indices even if
        // Arbre compares equal by contents.
        final Map<Arbre<TransitionKernel>, Integer> subtree2integer = new IdentityHashMap<Arbre<TransitionKernel>, Integer>();

        // Each node's index is its position in nodes(). The bound computations walk this same
        // index order.
        for (int t=0; t<subtrees.size(); t++) {
            subtree2integer.put(subtrees.get(t), t);
        }

        // Now, set up all the links between nodes
        for (int t=0; t<subtrees.size(); t++) {
            final Arbre<TransitionKernel> node = subtrees.get(t);
            if (node.isRoot()) {
                parents[t] = -1;
                trans[t] = null;
            } else {
                parents[t] = subtree2integer.get(node.getParent());
                trans[t] = node.getContents();
            }

            children[t] = new ArrayList<Integer>();
            for (Arbre<TransitionKernel> child : node.getChildren()) {
                children[t].add(subtree2integer.get(child));
            }
        }

        return subtree2integer.get(transTree);
    }

    /**
     * This wraps a ObservedEmissionKernel in a Transition kernel. It is consistent with the legacy representation
     * where the observations are "children" of hidden states.
     */
    private static class TransitionFromObservationKernel implements TransitionKernel {
        private final ObservedEmissionKernel oek;

        private TransitionFromObservationKernel(ObservedEmissionKernel oek) {
            this.oek = oek;
        }

        public int nCurrentStates() {
            return oek.nStates();
        }

        public int nNextStates() {
            return 1;
        }

        /**
         * There is exactly one next state, 0, and its probability is the emission likelihood of
         * the observation from currentState. Any other next state throws.
         */
        public double pr(int currentState, int nextState) {
            if (nextState > 0) {
                throw new RuntimeException();
            }
            return oek.pr(currentState);
        }

        /**
         * Observation leaves are never sampled forward, so this always throws.
         */
        public int sample(int currentState, Random rand) {
            throw new RuntimeException();
        }
    }

    /**
     * This implements the main shandwitch sampling scheme.
     * Note that we take the uniform number as a *list* of uniform numbers, one per node.
     */
    public Sample sample(Random rand) {
        // One uniform is drawn per node, once, and reused for every approximation size. Refining
        // the bounds therefore never redraws, and the result depends only on these numbers.
        final double[] uniform = uniform(rand);

        System.out.println("Samples: " + Arrays.toString(uniform));

        Sample sample = new Sample();

        // The approximation size goes 1, 2, 4, 8, ... until every node is sampled.
        int cApproxSize = 1;

        while (!sample.isComplete()) {
            System.out.println("--- Current approx size: n=" + cApproxSize);
            // The bounds are rebuilt from scratch each round, using the new size and the current
            // count of sampled nodes.
            Bounds bounds = createNewBounds(cApproxSize, sample.nSampled);
            bounds.compute();
            System.out.println(bounds);

            tryExpand(sample, bounds, uniform);
            System.out.println("Sample after trying to expand: \n" + sample);

            cApproxSize = nextApproxSize(cApproxSize);
        }
        System.out.println("---");
        System.out.println("Final approx size: " + cApproxSize);

        return sample;
    }

    /**
     * creates and runs an expander that goes (slowly) through the different fringe items and tries to expand them
     */
    private void tryExpand(Sample smp, Bounds bounds, double[] u) {
        // Resetting the attempted flags gives each fringe node one try against these bounds. Nodes
        // that failed with coarser bounds are retried here.
        smp.signalNewBoundComputed();

        // Children added by a successful expansion start unattempted, so they are also tried in
        // this same round.
        while (smp.hasUnattemptedFringeItem()) {
            final int t = smp.attemptNextFringeItem();

            // Now we have a node we can work with. Could be a root, could be anything. Now we need to actually
            // try expanding it.
            SampleExpander expander = new SampleExpander(smp, bounds, t, u[t]);
            expander.tryExpand();

            System.out.println(expander.toString());
        }
    }

    /**
     * Tries to expand a given entry in a sample. Note that:
     *  - this works differently from the "normal" one because it needs to work on the tree structure
     *  - we need a uniform number that is "appropriate" for this situation. We don't want to simply draw one anew,
     *    as this would induce one more conditioning and bias the sample.
     */
    private class SampleExpander {
        private final Sample sample;
        private final Bounds bounds;
        private final int t;
        private final int parentNode;

        private double uniformNumber;
        private final double[] lowerBoundPartialSums;
        private final double[] upperBoundPartialSums;

        private final int previousState;

        private SampleExpander(Sample smp, Bounds bounds, int t, double u) {
            this.uniformNumber = u;
            this.sample = smp;
            this.bounds =bounds;
            this.t = t;
            this.parentNode = parent(t);

            lowerBoundPartialSums = new double[bounds.nTruncStates(t)];
            upperBoundPartialSums = new double[bounds.nTruncStates(t)];

            // The parent is always sampled here. A node enters the fringe only when its parent is
            // expanded, and the root never reaches an expander because the Sample constructor
            // expands it.
            previousState = smp.samples[parentNode];
        }

        /**
         * cumulative sums of the lower and upper posterior bounds over the truncated states
         */
        private void computePartialSums() {
            // For example, lower bounds 0.2 and 0.3 give partial sums 0.2 and 0.5.
            lowerBoundPartialSums[0] = bounds.postLowerBound(parentNode, previousState, t, 0);
            upperBoundPartialSums[0] = bounds.postUpperBound(parentNode, previousState, t, 0);

            for (int s=1; s<bounds.nTruncStates(t); s++) {
                lowerBoundPartialSums[s] = lowerBoundPartialSums[s-1] + bounds.postLowerBound(parentNode, previousState, t, s);
                upperBoundPartialSums[s] = upperBoundPartialSums[s-1] + bounds.postUpperBound(parentNode, previousState, t, s);
            }
        }

        private boolean tryExpand() {
            computePartialSums();

            // Now, we go through the possible states and try each on of them
            for (int s=0; s<bounds.nTruncStates(t); s++) {
                if (tryExpand(s)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A one-state node has a single bound of 1.0. Since the uniform is below 1, state 0 is
         * accepted on the first try.
         */
        private boolean tryExpand(int s) {
            // Accept s when u is at most s's lower cumulative bound plus slack, and above every
            // earlier state's upper cumulative bound minus slack. Up to slack, inverting any
            // posterior that lies within the bounds at u then gives s. Example: L sums 0.2, 0.5
            // and U sums 0.4, 0.9 with u = 0.45. State 0 is rejected (0.45 > 0.2), and state 1 is
            // accepted (0.45 ≤ 0.5 and 0.45 > 0.4).
            if (uniformNumber > lowerBoundPartialSums[s] + slack) {
                return false;
            }
            for (int otherS=0; otherS<s; otherS++) {
                if (uniformNumber <= upperBoundPartialSums[otherS] - slack) {
                    return false;
                }
            }

            sample.expand(t, s);
            return true;
        }

        @Override
        public String toString() {
            Table result = new Table(new Table.Populator() {
                public void populate() {
                    set(0,0,"norm L");
                    set(0,1,"norm U");
                    set(0,2,"delta");
                    set(0,3,"sum norm L");
                    set(0,4,"sum norm U");
                    set(0,5,"delta");

                    for (int i=0; i<bounds.nTruncStates(t); i++) {
                        final double postLow = bounds.postLowerBound(parentNode, previousState, t, i);
                        final double postUp = bounds.postUpperBound(parentNode, previousState, t, i);

                        set(i+1, 0, postLow);
                        set(i+1, 1, postUp);
                        set(i+1, 2, postUp - postLow);
                        set(i+1, 3, lowerBoundPartialSums[i]);
                        set(i+1, 4, upperBoundPartialSums[i]);
                        set(i+1, 5, upperBoundPartialSums[i] - lowerBoundPartialSums[i]);
                    }
                }
            });
            result.setBorder(true);

            return "Expanding t=" + t + ", uniform: " + uniformNumber + "\n" + result.toString();
        }
    }


    /**
     * This collects the current sample, as well as its "decorations"
     */
    public class Sample {
        /**
         * samples are indexed according to the node index.
         */
        private final int[] samples;
        /**
         * This marks nodes that are not yet sampled; toString shows it as "??".
         */
        public static final int UNSAMPLED = -1;

        /**
         * the number of items that we've sampled in the current chain.
         */
        private int nSampled;

        /**
         * which children indices should we consider attempting to expand for, mapping chain indices
         * to whether or the node has been attempted. This ensures we attempt to expand each node at most once
         * every time we recompute the extrema.
         */
        private Map<Integer, Boolean> fringe;

        private boolean isComplete() {
            if (nSampled == length) {
                return true;
            }
            return false;
        }

        public Sample() {
            samples = new int[length];
            nSampled = 0;
            fringe = new HashMap<Integer, Boolean>();

            for (int t=0; t<length; t++) {
                samples[t] = UNSAMPLED;
            }

            // The root must be on the fringe before expand, which throws for any node not on it.
            // The root is always fixed to state 0.
            fringe.put(root, true);
            expand(root, 0);
        }

        /**
         * This triggers the expansion after a state has been found to be compatible with
         * the current uniform number and U and L tables.
         *
         * @param current the index (in the chain) where we expand
         * @param s the state at index current where we expand. Note that this does NOT include
         *          states that are beyond the current approximation size.
         */
        private void expand(int current, int s) {
            samples[current] = s;
            nSampled++;

            // Expanding a node twice, or a node whose parent is unsampled, fails here.
            if (!fringe.containsKey(current)) {
                throw new RuntimeException();
            }
            fringe.remove(current);

            for (int child: children(current)) {
                fringe.put(child, false);
            }
        }

        public boolean hasUnattemptedFringeItem() {
            for (boolean wasAttempted: fringe.values()) {
                if (!wasAttempted) {
                    return true;
                }
            }
            return false;
        }


        /**
         * There are more efficient ways to deal with this, but for now I want something that is relatively robust
         */
        public int attemptNextFringeItem() {
            int result = -1;
            // This takes the first unattempted node in HashMap key order, so fringe nodes are
            // tried in map order rather than tree order.
            for (int node: fringe.keySet()) {
                final boolean wasAttempted = fringe.get(node);
                if (!wasAttempted) {
                    result = node;
                    break;
                }
            }

            if (result == -1) {
                // Callers check hasUnattemptedFringeItem first; if none is left, this throws.
                throw new RuntimeException();
            }

            fringe.put(result, true); // and, to make sure we don't fall twice in the same trap...

            return result;
        }

        public void signalNewBoundComputed() {
            // Replacing the value of an existing key is not a structural change, so updating
            // during keySet iteration does not throw ConcurrentModificationException.
            for (int node: fringe.keySet()) {
                fringe.put(node, false);
            }
        }


        /**
         * LEGACY method to return this as the estimated HMM states. Throws if the number of nodes is odd.
         */
        public int[] getLegacyHMMHiddenStates() {
            if (length % 2 != 0) {
                throw new RuntimeException();
            }
            int[] result = new int[length/2];

            // Walks from the root down child 1, the next hidden node in the legacy layout. An
            // n-step chain has 2n nodes, so 8 nodes yield 4 states.
            int currentState = root;
            for (int i=0; i<length/2; i++) {
                result[i] = samples[currentState];
                // The last hidden node has only its observation child, so no step is taken after
                // it.
                if (i != length/2-1) {
                    // the second child is the next hidden state, the first one is the observation
                    currentState = children(currentState).get(1);
                }
            }

            return result;
        }

        @Override
        public String toString() {
            return toArbre(root).deepToString().replaceAll("-1", "??");
        }


        /**
         * The recursion depth equals the tree depth.
         */
        public Arbre<Integer> toArbre(int current) {
            final Integer contents = samples[current];
            final List<Arbre<Integer>> children = new ArrayList<Arbre<Integer>>();
            for (int child: children(current)) {
                children.add(toArbre(child));
            }
            return new Arbre<Integer>(contents, children);
        }

    }


    /**
     * doubles the approximation size
     */
    private int nextApproxSize(int cSize) {
        return cSize * 2;
    }

    private int nStates(int t) {
        if (t == root) {
            // The root has no incoming kernel, so its state count comes from its first child. In
            // the legacy layout that child is the observation wrapper, which reports its
            // current-state count.
            final int childToRoot = children(t).get(0);
            return trans[childToRoot].nCurrentStates();
        } else {
            // For an observation leaf this is 1.
            return trans[t].nNextStates();
        }
    }


    private abstract class Bounds {
        /**
         * the size of the current approximation
         */
        protected final int N;

        /**
         * the number of nodes that have been sampled so far.
         */
        protected final int nSampled;

        /**
         * lower bounds, indexed by node and state.
         */
        protected double[][] L;

        /**
         * upper bounds, indexed by node and state.
         */
        protected double[][] U;

        protected Bounds(int N, int nSampled) {
            this.N = N;
            this.nSampled = nSampled;
        }

        /**
         * main computation method
         */
        public abstract void compute();

        public abstract double postLowerBound(int prevChainIndex, int prevState, int chainIndex, int newState);
        public abstract double postUpperBound(int prevChainIndex, int prevState, int chainIndex, int newState);

        /**
         * probability of moving from currentState to a state beyond the truncation at node currentChainInd
         */
        protected double escapePr(int currentChainInd, int currentState) {
            // This is the mass leaving currentState for states at or beyond the truncation. For
            // example, two kept states with probabilities 0.5 and 0.3 leave 0.2.
            double escapePr = 1.;
            for (int currentStateForChildren=0; currentStateForChildren<nTruncStates(currentChainInd); currentStateForChildren++) {
                final double prInf = trans[currentChainInd].pr(currentState, currentStateForChildren);
                escapePr -= prInf;
            }
            return escapePr;
        }

        /**
         * Computes the part of the dot product for states that are considered (truncated).
         */
        protected double transitionTruncDotProduct(int currentChainIndex, int currentState, double[] vector){
            double sum = 0.0;
            // Only the first nTruncStates entries of vector are read, so a row N wide is enough.
            for (int nextState = 0; nextState < nTruncStates(currentChainIndex); nextState++) {
                sum +=  (trans[currentChainIndex].pr(currentState,nextState) * vector[nextState]);
            }
            return sum;
        }

        protected String boundsToString(final double[][] bounds) {
            Table result = new Table(new Table.Populator() {
                public void populate() {
                    set(0,0, "s V / t ->");
                    for (int i=0; i<length; i++) {
                        set(0,i+1,"" + i);
                    }
                    for (int i=0; i<length; i++) {
                        for (int s=0; s<bounds[i].length; s++) {
                            set(s+1,0,"" + s);
                            set(s+1,i+1,bounds[i][s]);
                        }
                    }
                }
            });
            result.setBorder(true);

            return result.toString();
        }


        public int nTruncStates(int t) {
            // For example, N = 4 on a 21-state node gives 4, while an observation leaf gives 1.
            return Math.min(N, nStates(t));
        }
    }

    private Bounds createNewBounds(int cApproxSize, int sampled) {
        return useSecondOrderBounds ? new SecondOrderBounds(cApproxSize, sampled) :new FirstOrderBounds(cApproxSize, sampled);
    }

    private class SecondOrderBounds extends Bounds {
        /**
         * Max[t] is the maximum over U[t] for states s >= N.
         */
        private double[] Min; // the minimum[t] represents the minimum over L[t] for states s>=N
        private double[] Max;

        protected SecondOrderBounds(int N, int sampled) {
            super(N, sampled);
        }

        public void compute() {
            // These rows span each node's full state space, unlike the first-order tables, which
            // are N wide.
            L = new double[length][];
            U = new double[length][];

            Min = new double[length]; // the minimum[t] represents the minimum over L[t] for states s>=N
            Max = new double[length];

            init();

            // Rows are filled from the highest index down, so a child's row and extreme must
            // already exist when its parent is computed. This needs every child to have a larger
            // index than its parent. nSampled is at least 1, because the root is expanded on
            // construction, so t never drops below 0. Rows below nSampled-1 stay at zero.
            for (int t=length-2; t>=nSampled-1; t--) {
                computeLU(t, L, Min);
                computeLU(t, U, Max);
                // The extremes of row t are taken only after its L and U rows are filled, and they
                // are read when its parent is computed.
                Min[t] = computeExtr(t, L, false);
                Max[t] = computeExtr(t, U, true);
            }
        }

        /**
         * initializes the L, U, Min and Max arrays.
         */
        private void init() {
            for (int t = 0; t<length; t++) {
                L[t] = new double[nStates(t)];
                U[t] = new double[nStates(t)];
            }

            for (int s=0; s<nStates(length-1); s++ ) {
                L[length-1][s] = 1.0;
                U[length-1][s] = 1.0;
            }

            Min[length-1] = computeExtr(length-1, L, false);
            Max[length-1] = computeExtr(length-1, U, true);
        }

        /**
         * computes the row of the given table at currentChainIndex from the rows of its children.
         */
        private void computeLU(int currentChainIndex, double[][] LU, double[] Extr) {
            for (int currentState = 0; currentState < nStates(currentChainIndex); currentState++) {
                double product = 1.0; // for all children
                for (int childInd : children(currentChainIndex)) {
                    if (nStates(childInd) == 1) {
                        // A one-state child, the observation leaf, sets the product to its
                        // emission likelihood.
                        product =  trans[childInd].pr(currentState, 0);
                    } else {
                        double sum = transitionTruncDotProduct(childInd, currentState, LU[childInd]);

                        // For a kept state, the rest of the child's row is summed exactly. For a
                        // state beyond the truncation, that rest is bounded by the escape mass
                        // times the child's extreme: the minimum for L, the maximum for U.
                        if (currentState < nTruncStates(currentChainIndex)) {
                            for (int nextState = nTruncStates(currentChainIndex); nextState < nStates(childInd); nextState++) {
                                sum += trans[childInd].pr(currentState, nextState) * LU[childInd][nextState];
                            }
                        } else {
                            // An infinite extreme means the child has no states beyond the
                            // truncation, so nothing is added.
                            sum += Double.isInfinite(Extr[childInd])?0:escapePr(childInd, currentState) * Extr[childInd];
                        }
                        product *= sum;
                    }
                }
                LU[currentChainIndex][currentState] = product;
                // The test is negated so that NaN throws as well as negative values.
                if (!(LU[currentChainIndex][currentState] >= 0)) {
                    throw new RuntimeException("Bad LU: " + LU[currentChainIndex][currentState]);
                }

            }
        }

        private double computeExtr(int t, double[][] LU, boolean useMax) {
            // The result stays infinite when nTruncStates(t) equals nStates(t), that is, when no
            // state lies beyond the truncation.
            double extr = useMax?Double.NEGATIVE_INFINITY:Double.POSITIVE_INFINITY;
            for (int s=nTruncStates(t); s<nStates(t); s++) {
                if (useMax?LU[t][s]>extr:LU[t][s]<extr) {
                    extr = LU[t][s];
                }
            }
            return extr;
        }

        public String toString() {
            return "L table:\n" + boundsToString(L) + "U table:\n" + boundsToString(U);
        }

        /**
         *
         * @param prevChainIndex index conventions for both of the following methods
         *   t-    t       t+
         *  [t-1]-[t]-[t+1]-[t+2]
         *           ^
         *           t
         */
        public double postUpperBound(int prevChainIndex, int prevState, int chainIndex, int newState) {
            return postUpperBound(prevChainIndex, prevState, chainIndex, newState, U, L);
        }

        public double postLowerBound(int prevChainIndex, int prevState, int chainIndex, int newState) {
            // Swapping the tables turns the upper bound into the lower one: the numerator comes
            // from L and the normalizer from U.
            return postUpperBound(prevChainIndex, prevState, chainIndex, newState, L, U);
        }

        public double postUpperBound(int prevChainIndex, int prevState, int chainIndex, int newState,
                                     double[][] U, double[][] L) {
            if (nStates(chainIndex) == 1) {
                return 1.0;
            }
            final double transitionProb = trans[chainIndex].pr(prevState,newState);
            final double numerator = transitionProb * U[chainIndex][newState];
            // The normalizer runs over every state of chainIndex, not only the truncated ones.
            final double sum = transitionFullDotProduct(chainIndex, prevState, L[chainIndex]);
            return numerator / sum;
        }

        protected double transitionFullDotProduct(int currentChainIndex, int currentState, double[] vector){
            double sum = 0.0;
            for (int nextState = 0; nextState < nStates(currentChainIndex); nextState++) {
                sum +=  (trans[currentChainIndex].pr(currentState,nextState) * vector[nextState]);
            }
            return sum;
        }





    }

    /**
     * First order bounds, computed over the truncated state space of size N.
     */
    private class FirstOrderBounds extends Bounds {

        protected FirstOrderBounds(int N, int sampled) {
            super(N, sampled);
        }

        public void compute() {
            // These tables are only N wide; each row is written for its first nTruncStates
            // entries.
            U = new double[length][N];
            L = new double[length][N];

            init();

            // here, we process the chain backwards
            for (int t=length-2; t>=nSampled-1; t--) {
                for (int s=0; s<nTruncStates(t); s++) {
                    compute(t,s);
                }
            }
        }


        private void init() {
            int lastChainIndex = length-1;
            for (int s=0; s<nTruncStates(lastChainIndex); s++) {
                double cEmi = 1.0;

                U[lastChainIndex][s] = cEmi;
                L[lastChainIndex][s] = cEmi;
            }
        }

        private void compute(int currentChainIndex, int currentState) {
            // Both bounds start at 1, the empty product over children.
            L[currentChainIndex][currentState] = 1.0;
            U[currentChainIndex][currentState] = 1.0;

            for (int childInd: children(currentChainIndex)) {
                if (nStates(childInd) == 1) {
                    // For a one-state child, both bounds are set to the emission likelihood.
                    L[currentChainIndex][currentState] = trans[childInd].pr(currentState, 0);
                    U[currentChainIndex][currentState] = trans[childInd].pr(currentState, 0);
                } else {
                    L[currentChainIndex][currentState] *= transitionTruncDotProduct(childInd, currentState, L[childInd]);
                    // The upper bound counts the escaped mass at full weight, taking values beyond
                    // the truncation as at most 1, while the lower bound drops it. For example, a
                    // truncated sum of 0.6 with escape 0.2 gives U a factor of 0.8.
                    U[currentChainIndex][currentState] *= transitionTruncDotProduct(childInd, currentState, U[childInd]) + escapePr(childInd, currentState);
                }
            }
            // This is checked only when assertions are enabled.
            assert L[currentChainIndex][currentState] <= U[currentChainIndex][currentState];
        }

        public String toString() {
            return "L table:\n" + boundsToString(L) + "U table:\n" + boundsToString(U);

        }

        public double postLowerBound(int currentChainInd, int currentState, int nextChainIndex, int nextState) {
            if (nStates(nextChainIndex) == 1) {
                return 1.;
            }

            final double transitionProb = trans[nextChainIndex].pr(currentState, nextState);
            // The lower posterior is the lower numerator over the largest possible normalizer,
            // which includes the escaped mass.
            return transitionProb * L[nextChainIndex][nextState] / (escapePr(nextChainIndex, currentState) + transitionTruncDotProduct(nextChainIndex, currentState, U[nextChainIndex]));
        }

         public double postUpperBound(int prevChainIndex, int prevState, int nextChainIndex, int nextState) {
             if (nStates(nextChainIndex) == 1) {
                 return 1.;
             }

            final double transitionProb = trans[nextChainIndex].pr(prevState, nextState);
            // The upper posterior is the upper numerator over the truncated lower normalizer. A
            // zero normalizer gives Infinity or NaN.
            return transitionProb * U[nextChainIndex][nextState] / transitionTruncDotProduct(nextChainIndex, prevState, L[nextChainIndex]);
         }
     }


    private double[] uniform(Random rand) {
        // The root's entry is drawn but never read, because the root is expanded without an
        // expander.
        double[] result = new double[length];
        for (int i=0; i<length; i++) {
            result[i] = rand.nextDouble();
        }
        return result;
    }
}
