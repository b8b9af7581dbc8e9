/*
 * Runs sum-product (inside-outside) message passing on a tree-shaped graphical model to get the
 * log partition function, node and edge posteriors, per-edge log messages and top-down samples.
 * The constructor hangs the tree under a dummy root that has code 0 and one state, and indexes the
 * nodes in pre-order into parent and child pointer arrays. It then fills the inside tables
 * bottom-up, the outside tables top-down and the scaling factors last, in that order. Each table
 * is normalized as it is built, with its sum kept in a scale array, and the posteriors multiply
 * these sums back in. HmmAdaptor presents an HMM with an observation list as chain potentials, and
 * computeMoments handles forests by running one instance per connected component.
 */
package nuts.math;

import fig.basic.Pair;
import fig.prob.SampleUtils;

import hmm.Param;
import hmm.ParamUtils;
import hmm.RescaledBaumWelch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import nuts.util.Indexer;
import nuts.util.MathUtils;
import nuts.util.Tree;

import unnamed.Potentials;

public final class TreeSumProd<V extends Comparable<V>> {

    /**
     * Presents an HMM with a fixed observation sequence as chain potentials over positions 0..n-1.
     * Node potentials are emission probabilities, times the initial probability at position 0.
     * Edge potentials are transition probabilities from the lower position to the higher one.
     */
    public final static class HmmAdaptor implements GMFct<Integer> {

        private final Param hmmParam;
        private final List<Integer> observations;
        private final Integer root;

        public HmmAdaptor(Param hmmParam, List<Integer> observations) {
            this.hmmParam = hmmParam;
            this.observations = observations;
            root = 0;
        }

        /**
         * Builds the chain by extending the single child of the last node, so three observations
         * give 0 with child 1 with child 2; an empty list still gives the lone node 0.
         */
        public Tree<Integer> getChain() {
            Tree<Integer> result = new Tree<Integer>(root);
            for (Tree<Integer> current = result; current.getLabel() < observations
                    .size() - 1; current = current.getChildren().get(0)) {
                Tree<Integer> child = new Tree<Integer>(current.getLabel() + 1);
                current.getChildren().add(child);
            }
            return result;
        }
        @Override
        public int nStates(Integer v) {
            return hmmParam.nStates();
        }

        @Override
        public double get(Integer n1, Integer n2, int s1, int s2) {
            int stateAtNode;
            int stateAtParentOfNode;
            // The smaller index is taken as the parent, so get(2, 1, a, b) reads transMtx.p(b, a);
            // equal indices are not an edge and throw.
            if (n1 < n2) {
                stateAtNode = s2;
                stateAtParentOfNode = s1;
            } else if (n1 > n2) {
                stateAtNode = s1;
                stateAtParentOfNode = s2;
            } else
                throw new RuntimeException();
            return hmmParam.transMtx.p(stateAtParentOfNode, stateAtNode);
        }

        @Override
        public double get(Integer n, int s) {
            double result = hmmParam.emiMtx.p(s, observations.get(n));
            // Only the chain start carries the initial distribution, so it is multiplied in
            // exactly once.
            if (n.equals(root)) {
                result *= hmmParam.initVec.p(s);
            }
            return result;
        }

        @Override
        public Graph<Integer> graph() {
            return new HashGraph<Integer>(getChain());
        }

    }

    /**
     * The graph may be a forest: the potentials are split into connected components, each is
     * solved as its own tree, and every component's node and edge moments are copied into one
     * table over the whole graph and domain.
     */
    public static <V extends Comparable<V>> TabularGMFct<V> computeMoments(GMFct<V> potentials) {
        List<GMFct<V>> ccDecomp = GMFctUtils.split(potentials);
        TabularGMFct<V> result = new TabularGMFct<V>(potentials.graph(),
                GMFctUtils.domain(potentials));
        for (GMFct<V> ccPot : ccDecomp) {
            final GMFct<V> cMoments = new TreeSumProd<V>(ccPot).moments();
            // result is assigned once before the loop, which lets the anonymous visitor write into
            // it.
            GMFctUtils.visit(cMoments, new CliqueVisitor<V>() {
                public void visitEdge(V n1, V n2, int s1, int s2) {
                    result.set(n1, n2, s1, s2, cMoments.get(n1, n2, s1, s2));
                }

                public void visitVertex(V n, int s) {
                    result.set(n, s, cMoments.get(n, s));
                }
            });
        }
        return result;
    }

    private final GMFct<V> potentials;

    /**
     * Code of the dummy root; it is set to 0, the first code handed out by the pre-order indexing.
     */
    private final int root;

    /**
     * Node count including the dummy root, so one more than the real tree.
     */
    private final int nVars;
    /**
     * The dummy root has a single state, so messages into it reduce to one number and its inside
     * table normalizes to [1].
     */
    private int nStates(int node) {
        if (node == root) {
            return 1;
        } else {
            return potentials.nStates(indexer.i2o(node));
        }
    }

    public int nVars() {
        return nVars;
    }

    /**
     * Parent code per node code; the dummy root holds the sentinel -1000 and the real tree root
     * holds 0.
     */
    private final int[] parentPtrs;

    /**
     * Child codes per node code, in the tree's child order; leaves get an empty array.
     */
    private final int[][] childrenPtrs;

    /**
     * inside[v] is indexed by v's states and sums to one; outside[v] is indexed by the states of
     * v's parent and stays null for the dummy root.
     */
    private final double[][] inside;
    private final double[][] outside;

    // z(subtree rooted at v) = potentials.p(v)*\prod_u insideScale[u]
    private final double[] insideScale;

    /**
     * Multiplicative force needed to scale outside entries to match
     * those of inside.
     */
    private final double[] outsideScale;

    private final Indexer<V> indexer;

    public TreeSumProd(GMFct<V> potentials) {
        // Roots the potentials' graph as one tree; computeMoments splits the graph into connected
        // components before calling this.
        this(potentials, Graphs.toTree(potentials.graph()));
    }

    /** Rooted as tree: a node's f covers its node and the edge to its parent in tree. */
    public TreeSumProd(Potentials<V> potentials, Tree<V> tree) {
        // Wraps the per-node factors as pairwise potentials keyed on the given tree, then solves
        // on that same tree.
        this(adaptor(potentials, tree), tree);
    }

    /**
     * Turns per-node factors f(node, s, parentState) into pairwise form. Each edge potential is
     * the child's f at (child state, parent state), and nodes with a parent get node potential 1.
     * The tree root gets f(root, s, 0), with its parent state fixed at 0.
     */
    private static <V> GMFct<V> adaptor(final Potentials<V> potentials, final Tree<V> tree) {
        final Map<V, V> parents = new HashMap<V, V>();
        for (Tree<V> node : tree.getPreOrderTraversal()) {
            for (Tree<V> child : node.getChildren()) {
                parents.put(child.getLabel(), node.getLabel());
            }
        }
        final Graph<V> graph = new HashGraph<V>(tree);
        return new GMFct<V>() {
            public int nStates(V node) {
                return potentials.nStates(node);
            }

            public double get(V n1, V n2, int s1, int s2) {
                // Whichever endpoint has the other as its parent supplies the factor, so the
                // argument order of the edge does not matter.
                return n2.equals(parents.get(n1)) ? potentials.f(n1, s1, s2)
                        : potentials.f(n2, s2, s1);
            }

            public double get(V node, int s) {
                return parents.containsKey(node) ? 1 : potentials.f(node, s, 0);
            }

            public Graph<V> graph() {
                return graph;
            }
        };
    }

    /**
     * Build order matters: the arrays are sized by nVars, counted after the dummy root is
     * attached, and codes and pointers must exist before the DP tables are filled.
     */
    private TreeSumProd(GMFct<V> potentials, Tree<V> realTree) {
        GMFctUtils.checkIsPotential(potentials);
        this.potentials = potentials;
        indexer = new Indexer<V>();
        // dummy root (label null, code 0) above the actual tree
        Tree<V> tree = new Tree<V>();
        tree.getChildren().add(realTree);
        nVars = tree.getPostOrderTraversal().size();
        parentPtrs = new int[nVars()];
        childrenPtrs = new int[nVars()][];
        root = 0;
        inside = new double[nVars()][];
        outside = new double[nVars()][];
        insideScale = new double[nVars()];
        outsideScale = new double[nVars()];
        scalingFactor = new double[nVars()];
        init(tree);
        ensureDPEntries();
    }

    private void init(Tree<V> tree) {
        index(tree);
        parentPtrs(tree);
        childrenPtrs(tree);
    }

    /**
     * Joint posterior of child _i in state x and its parent in state z.
     */
    public double edgePosterior(V _i, int x, int z) {
        int i = indexer.o2i(_i);
        return _edgePosterior(i, x, z);
    }

    /** Parent of node in the tree (null for the root). */
    public V parent(V node) {
        // For the real tree root this returns the dummy root's label.
        return indexer.i2o(parentPtrs[indexer.o2i(node)]);
    }

    /** One draw of every vertex's state, top-down, each given its parent's drawn state. */
    public Map<V, Integer> sample(Random rand) {
        final int[] states = new int[nVars];
        final Map<V, Integer> result = new HashMap<V, Integer>();
        // Walks codes upward from 1, skipping the dummy root. Because codes follow pre-order, each
        // parent's state is drawn before its children. The dummy root's entry stays 0, its only
        // state.
        for (int i = 1; i < nVars; ++i) {
            final double[] pr = new double[nStates(i)];
            for (int x = 0; x < pr.length; ++x) {
                // The joint posterior of node and parent, normalized over x, is the conditional
                // distribution of the node given the drawn parent state.
                pr[x] = _edgePosterior(i, x, states[parentPtrs[i]]);
            }
            normalize(pr);
            states[i] = SampleUtils.sampleMultinomial(rand, pr);
            result.put(indexer.i2o(i), states[i]);
        }
        return result;
    }

    /**
     * Wraps the posteriors as a potential-shaped function and tabulates them; edge lookups accept
     * either endpoint order.
     */
    public TabularGMFct<V> moments() {
        return new TabularGMFct<V>(new GMFct<V>() {

            @Override
            public double get(V n1, V n2, int s1, int s2) {
                int n1Code = indexer.o2i(n1);
                int n2Code = indexer.o2i(n2);
                // When n2 is not a child of n1, n1 is the child end and the states pass as (s1,
                // s2). Otherwise they are swapped, so the child's state always comes first.
                if (n1Code != root && parentPtrs[n2Code] != n1Code)
                    return _edgePosterior(n1Code, s1, s2);
                else
                    return _edgePosterior(n2Code, s2, s1);
            }

            @Override
            public double get(V n, int s) {
                return vertexPosterior(n, s);
            }

            @Override
            public Graph<V> graph() {
                return potentials.graph();
            }

            @Override
            public int nStates(V node) {
                return potentials.nStates(node);
            }
        });

    }

    /**
     * The normalized inside at i, the outside into i's parent, the local potential, the
     * accumulated scaling factor and i's own inside scale together give the joint posterior of i
     * and its parent. The dummy root has no parent edge and throws.
     */
    private double _edgePosterior(int i, int x, int z) {
        if (i == root) {
            throw new RuntimeException();
        }
        return inside(i, x) * outside(i, z) * pot(i, x, z) * scalingFactor(i)
                * insideScale[i];
    }

    private double _vertexPosterior(int i, int x) {
        if (i == root) /*
                         * i=0 is not necessarily root but the vertex with
                         * code 0 is necessarily root.
                         */{
            // The dummy root's single state has normalized inside 1, so its posterior is 1.
            return inside(root, x);
        }
        double result = 0;
        // Marginalizes the edge posterior over the parent's states.
        for (int z = 0; z < nStates(parentPtrs[i]); ++z) {
            result += _edgePosterior(i, x, z);
        }
        return result;
    }

    public double vertexPosterior(V _i, int x) {
        int i = indexer.o2i(_i);
        return _vertexPosterior(i, x);
    }

    private void index(Tree<V> tree) {
        // Pre-order walk, so the dummy root is indexed first and gets code 0.
        for (Tree<V> node : tree.getPreOrderTraversal()) {
            indexer.addToIndex(node.getLabel());
        }
    }

    /**
     * The local factor is the node potential times the edge potential to the parent. The edge is
     * dropped when the parent is the dummy root, since no real edge exists there; the dummy root
     * itself throws.
     */
    private double pot(int node, int stateAtNode, int stateAtParentOfNode) {
        if (node == root) {
            throw new RuntimeException();
        }
        double result = potentials.get(indexer.i2o(node), stateAtNode);
        int parent = parentPtrs[node];
        if (parent != root) {
            result *= potentials.get(indexer.i2o(node), indexer.i2o(parent),
                    stateAtNode, stateAtParentOfNode);
        }
        return result;
    }

    private void childrenPtrs(Tree<V> tree) {
        // Recursively fills each node's child code array in the tree's child order.
        int[] current = new int[tree.getChildren().size()];
        childrenPtrs[indexer.o2i(tree.getLabel())] = current;
        for (int i = 0; i < tree.getChildren().size(); ++i) {
            Tree<V> child = tree.getChildren().get(i);
            current[i] = indexer.o2i(child.getLabel());
            childrenPtrs(child);
        }
    }
    private void parentPtrs(final Tree<V> root) {
        // -1000 marks the dummy root as parentless and must never be used as an index.
        parentPtrs[indexer.o2i(root.getLabel())] = -1000;
        _parentPtrs(root, null);
    }

    private void _parentPtrs(Tree<V> tree, V parent) {
        V current = tree.getLabel();
        // The real root is visited with parent label null, which is the dummy root's label. Its
        // entry is therefore skipped here and keeps the array's default 0, the dummy root's code.
        if (parent != null) {
            parentPtrs[indexer.o2i(current)] = indexer.o2i(parent);
        }
        for (Tree<V> child : tree.getChildren()) {
            _parentPtrs(child, current);
        }
    }

    /**
     * Per-node product of scales that turns the normalized tables at that node back into
     * probabilities.
     */
    private final double[] scalingFactor;

    private double _logZ;

    private double scalingFactor(int p) {
        return scalingFactor[p];
    }

    private void ensureScalingFactors() {
        // Must run after both DP passes and top-down, since each entry builds on its parent's
        // entry.
        scalingFactor[root] = 1 / insideScale[root];
        for (int child : childrenPtrs[root]) {
            ensureScalingFactors(child);
        }
    }

    private void ensureScalingFactors(int current) {
        // For the real root, outsideScale is 1, so its factor is 1 / (insideScale[dummy] *
        // insideScale[realRoot]).
        scalingFactor[current] = scalingFactor[parentPtrs[current]]
                * outsideScale[current] / insideScale[current];
        for (int child : childrenPtrs[current]) {
            ensureScalingFactors(child);
        }
    }

    public double logZ() {
        return _logZ;
    }

    private double computeLogZ() {
        // Z is the product of all inside scales: each normalized table keeps its sum in
        // insideScale, and the dummy root's inside then equals 1. Summing logs avoids underflow.
        double result = 0;
        for (int v = 0; v < nVars(); ++v) {
            result += Math.log(insideScale[v]);
        }
        return result;
    }

    private double inside(int v, int s) {
        return inside[v][s];
    }

    private double outside(int v, int s) {
        if (s >= outside[v].length) {
            throw new RuntimeException();
        }
        return outside[v][s];
    }

    public double logMessage(int state, V subtreeRoot, V nbhrOutsideTree) {
        final int subtreeRootIdx = indexer.o2i(subtreeRoot);
        final int nbhrOutsideTreeIdx = indexer.o2i(nbhrOutsideTree);
        // If the neighbour is the parent, the message is the ordinary subtree sum. Otherwise the
        // neighbour is a child, and the rest of the tree is recovered from Z times the joint
        // posterior with the child fixed at state 0, divided by that child's subtree sum and the
        // edge potential. Every one of those terms must be positive for the logs.
        if (parentPtrs[subtreeRootIdx] == nbhrOutsideTreeIdx) {
            return _insideSubTreeLogZ(subtreeRoot, subtreeRootIdx, state);
        } else {
            return logZ() + Math.log(_edgePosterior(nbhrOutsideTreeIdx, 0, state))
                    - _insideSubTreeLogZ(nbhrOutsideTree, nbhrOutsideTreeIdx, 0)
                    - Math.log(potentials.get(subtreeRoot, nbhrOutsideTree, state, 0));

        }
    }
    
    public double logZ(V node, int state){
        // Log of the partition sum with node fixed at state, which is logZ plus the log marginal.
        return logZ()+Math.log(vertexPosterior(node, state));
    }

    private double _insideSubTreeLogZ(final V subtreeRoot, final int subtreeRootIdx, int state) {

        // The unnormalized subtree sum with its root fixed at state, root node potential included,
        // is the normalized inside value times every inside scale in the subtree.
        return Math.log(inside(subtreeRootIdx, state)) + _insideSubTreeLogZ(subtreeRootIdx)
                + Math.log(potentials.get(subtreeRoot, state));
    }

    private double _insideSubTreeLogZ(int subtreeRootIdx) {
        double result = Math.log(insideScale[subtreeRootIdx]);
        for (int child : childrenPtrs[subtreeRootIdx]) {
            result += _insideSubTreeLogZ(child);
        }
        return result;
    }

    private void ensureDPEntries() {
        // Inside runs post-order because each entry uses its children's. Outside runs pre-order
        // because each entry uses its parent's outside and its siblings' insides. Scaling factors
        // need both tables.
        ensureInsideEntries(root);
        ensureOutsideEntries(root);
        ensureScalingFactors();
        _logZ = computeLogZ();
    }

    private void ensureInsideEntries(int node) {
        for (int child:childrenPtrs[node])
            ensureInsideEntries(child);
        computeDPEntry(node, true);
    }

    private void ensureOutsideEntries(int node) {
        computeDPEntry(node, false);
        for (int child:childrenPtrs[node] )
            ensureOutsideEntries(child);
    }

    private void computeDPEntry(int v, boolean isInside) {
        // The dummy root has no outside table, and outside tables are sized by the parent's state
        // count since they are read as outside(i, parentState).
        if (!isInside && v == root)
            return;
        final int nStates = isInside ? nStates(v) : nStates(parentPtrs[v]);
        double[] result = new double[nStates];
        for (int s = 0; s < nStates; ++s) {
            result[s] = isInside ? computeInside(v, s) : computeOutside(v, s);

        }
        // normalize throws on a zero sum, so a node whose every state has zero weight aborts
        // construction.
        double norm = normalize(result);
        if (isInside) {
            inside[v] = result;
            insideScale[v] = norm;
        } else {
            outside[v] = result;
            outsideScale[v] = norm;
        }
    }

    /**
     * Normalize data such that they sum up to one.
     * 
     * @param data
     * @return The sum of the input data
     */
    public static double normalize(final double[] data) {
        double sum = 0;
        for (double x : data) {
            sum += x;
        }
        // For example, {2, 1, 1} becomes {0.5, 0.25, 0.25} and 4 is returned; an all-zero or empty
        // array throws instead of dividing by zero.
        if (sum == 0) {
            throw new RuntimeException();
        }
        for (int i = 0; i < data.length; ++i) {
            data[i] /= sum;
        }
        return sum;
    }

    private double computeInside(int i, int x) {
        // Multiplies, over children j, the sum over y of pot(j, y, x) * inside(j, y). A leaf has
        // no children, so every state gets 1; with two states it normalizes to [0.5, 0.5] with
        // scale 2.
        double prod = 1;
        for (int j : childrenPtrs[i]) {
            double sum = 0;
            for (int y = 0; y < nStates(j); ++y) {
                sum += pot(j, y, x) * inside(j, y);
            }
            prod *= sum;
        }
        return prod;
    }

    private double computeOutside(final int i, final int x) {
        // Outside for i is a function of its parent p's state x. It multiplies the message from
        // above p, through p's potential and its edge to the grandparent g, with the messages from
        // i's siblings, leaving out i itself. For the real root, p is the dummy root, so the
        // result is [1].
        if (i == root) {
            throw new RuntimeException();
        }
        int p = parentPtrs[i];
        double prod = 1;
        if (p != root) {
            int g = parentPtrs[p];
            double sum = 0;
            for (int z = 0; z < nStates(g); ++z) {
                // pot(p, x, z) includes p's node potential, so the outside already carries the
                // parent's own factor.
                sum += pot(p, x, z) * outside(p, z);
            }
            prod *= sum;
        }
        for (int j : childrenPtrs[p]) {
            if (j != i) {
                double sum = 0;
                for (int y = 0; y < nStates(j); ++y) {
                    sum += pot(j, y, x) * inside(j, y);
                }
                prod *= sum;
            }
        }
        return prod;
    }

    public static <V extends Comparable<V>> void testLogSubTree(final TreeSumProd<V> tsp) {
        // For each ordered pair of neighbours, checks that the edge potential times the two
        // opposite messages, summed over both states, gives back Z.
        final double Z = Math.exp(tsp.logZ());
        GMFct<V> pots = tsp.potentials;
        Graph<V> g = pots.graph();
        for (V vertex : g.vertexSet()) {
            for (V other : g.nbrs(vertex)) {
                double sum = 0;
                for (int sver = 0; sver < pots.nStates(vertex); ++sver) {
                    for (int soth = 0; soth < pots.nStates(other); ++soth) {
                        sum += pots.get(vertex, other, sver, soth)
                                * Math.exp(tsp.logMessage(sver, vertex, other)
                                        + tsp.logMessage(soth, other, vertex));
                    }
                }
                MathUtils.checkClose(sum, Z);
            }
        }
        System.out.println("Tested log sub tree successfully");
    }

    public static void main(String[] args) {
        // Runs the checks on two small chains and on a random HMM, comparing Z and pairwise
        // posteriors against RescaledBaumWelch.
        double[][] _pot = { { 1, 1 }, { 1, 1 } };
        Graph<Integer> chain = Graphs.chainGraph(4);
        GMFct<Integer> pot = new GMFctUtils.SimpleGraphFct<Integer>(_pot, chain);
        TreeSumProd<Integer> tsp = new TreeSumProd<Integer>(pot);
        System.out.println("log z=" + tsp.logZ());
        System.out.println("subt log z(1,0)=" + tsp.logMessage(0, 2, 1));
        System.out.println("subt log z(0,1)=" + tsp.logMessage(0, 1, 2));
        testLogSubTree(tsp);
        testCorresp();
        double[][] _pot1 = { { 2, 1 },
                { 1, 1 }
        };
        Graph<Integer> chain1 = Graphs.chainGraph(3);
        GMFctUtils.SimpleGraphFct<Integer> pot1 = new GMFctUtils.SimpleGraphFct<Integer>(_pot1,
                chain1);
        TreeSumProd<Integer> tsp1 = new TreeSumProd<Integer>(pot1);
        test(tsp1);
        testLogSubTree(tsp1);
        System.out.println("Testing HMM...");
        Random rand = new Random(2);
        final int stateSize = 2;
        Param params = ParamUtils.randomUniParam(rand, stateSize, 2);
        final int length = 3;
        Pair<List<Integer>, List<Integer>> pair = ParamUtils.generateStateObservations(rand,
                params, length);
        HmmAdaptor hmmA = new HmmAdaptor(params, pair.getSecond());
        TreeSumProd<Integer> tsp2 = new TreeSumProd<Integer>(hmmA);
        testLogSubTree(tsp2);
        RescaledBaumWelch e = new RescaledBaumWelch();
        e.compute(pair.getSecond(), params);
        System.out.println("NEW:" + Math.exp(tsp2.logZ()));
        System.out.println("OLD:" + Math.exp(e.logll()));
        GMFct<Integer> newPost = tsp2.moments();
        for (int i = 0; i < length - 1; ++i) {
            for (int j = 0; j < 2; ++j) {
                for (int k = 0; k < 2; ++k) {
                    double oldV = e.twoNodesPosterior(i)[j][k];
                    // newV2 reads position i in state j and i+1 in state k, the orientation
                    // matching twoNodesPosterior(i)[j][k]; newV1 has the states swapped and only
                    // appears in the printout.
                    double newV1 = newPost.get(i, i + 1, k, j);
                    double newV2 = newPost.get(i, i + 1, j, k);
                    if (!MathUtils.close(oldV, newV2, 1e-6)) {
                        System.err.println(oldV + " not close to " + newV1 + " (other is " + newV2
                                + ")");
                    }

                }
            }
            System.err.println("---");
        }
    }

    private static void testCorresp() {
        // Builds an instance on a ten-node chain and prints a separator.
        Graph<Integer> chain = Graphs.chainGraph(10);
        double[][] mu = { { 1, 2 }, { 2, 1 } };
        final double[][] direction = { { 1, 0 }, { 0, 0 } };
        final TreeSumProd<Integer> tsp = new TreeSumProd<Integer>(new GMFctUtils.SimpleGraphFct<Integer>(mu,
                chain));
        System.out.println("---");
    }

    public static <V extends Comparable<V>> void test(TreeSumProd<V> tsp) {
        // Checks that each edge posterior sums to one over both endpoints' states. Summing it over
        // either end's states must also match that end's vertex posterior; mismatches print to
        // standard error.
        for (int node = 0; node < tsp.nVars(); ++node) {
            if (node != tsp.root) {
                V v = tsp.indexer.i2o(node);
                int p = tsp.parentPtrs[node];
                double sum = 0;
                for (int x = 0; x < tsp.nStates(node); ++x) {
                    for (int y = 0; y < tsp.nStates(p); ++y) {
                        sum += tsp.edgePosterior(v, x, y);
                    }
                }
                if (!MathUtils.close(1, sum)) {
                    System.err.println("Bad norm: " + sum);
                }
            }
        }
        System.out.println("Normalization of post... PASSED");
        for (int node = 0; node < tsp.nVars(); ++node) {
            if (node != tsp.root) {
                int p = tsp.parentPtrs[node];
                V v = tsp.indexer.i2o(node);
                V w = tsp.indexer.i2o(p);
                for (int x = 0; x < tsp.nStates(node); ++x) {
                    double sum = 0;
                    for (int y = 0; y < tsp.nStates(p); ++y) {
                        sum += tsp.edgePosterior(v, x, y);
                    }
                    if (!MathUtils.close(tsp.vertexPosterior(v, x), sum)) {
                        System.err.println(sum + "," + tsp.vertexPosterior(v, x));
                    }
                }
                for (int x = 0; x < tsp.nStates(p); ++x) {
                    double sum = 0;
                    for (int y = 0; y < tsp.nStates(node); ++y) {
                        sum += tsp.edgePosterior(v, y, x);
                    }
                    if (!MathUtils.close(tsp.vertexPosterior(w, x), sum)) {
                        System.err.println(sum + "," + tsp.vertexPosterior(w, x));
                    }
                }
            }
        }
        System.out.println("Local consistency... PASSED");
    }

}
