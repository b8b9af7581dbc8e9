package infer;

import fig.basic.UnorderedPair;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nuts.math.EdgePosteriors;
import nuts.math.Graph;
import nuts.math.Graphs;
import nuts.math.TreeSumProd;
import nuts.util.Tree;

import unnamed.Potentials;

/**
 * Belief projection algorithm for inference in arbitrary undirected graphs.  
 * Inference is performed by projecting the messages of BP onto the tree space  
 * and applying the gradient descent algorithm to deduce the new messages at the                                                                  
 * next iteration.  The algorithm seeks to minimize the variational         
 * free energy defined as the Kullback-Leibler divergence between (the product   
 * of) inferred beliefs and the beliefs inferred from a BP propagation of messages at 
 * each iteration.                                                               
 */

public final class BAMF implements InferenceAlgorithm<Integer> {

    private Graphs.Grid baseGraph;

    private Graph<Integer> subGraph;

    private Tree<Integer> subTree;
    /**
     * Map.get returns null for a vertex with no entry, and unboxing that null into an int throws
     * NullPointerException, so check containsKey or keep the result as an Integer.
     */
    private Map<Integer,Integer> parentPtrs;

    /**
     * the potential of the base MRF
     */

    private double[][] logPot;

    /**
     * number of states for vertices
     */

    private int vStateSize;

    /**
     * EdgePosteriors for the base MRF at the current iteration. 
     */

    private EdgePosteriors<Integer> currentPost;

    public BAMF(int D, int L, double[][] symmPot) {
        // The spanning comb of the grid (D = 2), rooted at 0; q starts uniform on its edges.
        baseGraph = new Graphs.Grid(D, L);
        subGraph = ModifiedIsingPotential.comb(L, true, true);
        parentPtrs = new HashMap<Integer, Integer>();
        subTree = ModifiedIsingPotential.tree(subGraph, 0, new Graphs.GraphProcessor<Integer>() {
            public void process(Integer node, Integer parent, Set<Integer> visited) {
                if (parent != null)
                    parentPtrs.put(node, parent);
            }
        });
        logPot = MeanFieldIsing.computeLogPot(symmPot);
        vStateSize = symmPot.length;
        currentPost = new EdgePosteriors<Integer>(vStateSize);
        for (Integer node : parentPtrs.keySet())
            for (int s = 0; s < vStateSize; s++)
                for (int t = 0; t < vStateSize; t++)
                    currentPost.increment(node, parentPtrs.get(node), s, t,
                            1.0 / vStateSize / vStateSize);
    }

    /**
     * Process the vertex by adding the local conditional entropy to the cEntropy<br>
     */

    public static class EntropyGraphProcessor implements Graphs.GraphProcessor<Integer> {

        /**
         * The cumulative local conditional entropy; initialized as 0.
         */
        private double cEntropy;

        /**
         * The read-only property representing the Edge posteriors which will be 
         * used to compute the entropy.
         */

        private EdgePosteriors<Integer> edgePosteriors;

        public EntropyGraphProcessor(EdgePosteriors<Integer> edgePosteriors) {
            this.edgePosteriors = edgePosteriors;
        }

        

        /**
         * This is public because it implements the Graphs.GraphProcessor method, and its parameter
         * types must match that interface's declaration, with Integer as the vertex type.
         */
        public void process(Integer currNode, Integer parentOfCurrNode, Set<Integer> historyNodes) {
            cEntropy += parentOfCurrNode == null ? entropy(currNode)
                    : cEntropy(parentOfCurrNode, currNode);
        }

        /**
         * Compute the conditional entropy 
         *  <ul>
         *    <li>H(X, Y) - H(Y) = p(x,y) * log(p(x | y))</li>
         *    <li>   Note that ... p(y) = &Sigma;<sub>x</sub> p(x, y)   ...   </li>
         *   </ul>
         *  @return h(x, y) - h(y)
         */
        private double cEntropy (int y, int x) {
            double result = 0;
            for (int sx = 0; sx < edgePosteriors.nStates(x); sx++)
                for (int sy = 0; sy < edgePosteriors.nStates(y); sy++) {
                    double p = edgePosteriors.get(x, y, sx, sy);
                    if (p > 0)
                        result -= p * Math.log(p / edgePosteriors.getMarginal(y, sy));
                }
            return result;
        }


        /**
         * Compute individual entropy 
         * <ul>
         * <li>h(y) = &Sigma;<sub>x</sub> h(x, y)</li>
         * <li>   Note that ... p(y) = &Sigma;<sub>x</sub> p(x, y)   ...   </li>
         * </ul>
         * @return h(y)
         */
        private double entropy(Integer y) {
            double result = 0;
            for (int s = 0; s < edgePosteriors.nStates(y); s++) {
                double p = edgePosteriors.getMarginal(y, s);
                if (p > 0)
                    result -= p * Math.log(p);
            }
            return result;
        }

    }

    /**
     * The gradient calculator is used within the Gradient Descent optimization 
     * subroutine to check convergence at each iteration as well as calculating the 
     * gradient.
     */

    public static final class GradientCalculator {

        /**
         * These are boxed Integers, so they start out null and must be compared with equals rather
         * than ==, which compares identity outside the small cached range.
         */
        private Integer rootQueryNode;
        private Integer tailQueryNode;

        /**
         * Primitive ints default to 0, so an unset state cannot be told apart from a real state 0.
         */
        private int rootQueryState;
        private int tailQueryState;

        /**
         * This is a separate field from BAMF.parentPtrs, because a static nested class has no
         * reference to an enclosing BAMF and cannot read its fields.
         */
        private Map<Integer, Integer> parentPtrs;
        private Graph<Integer> subGraph;
        private EdgePosteriors<Integer> currentPosteriors;

        private Tree<Integer> subSubTree;
        private Tree<Integer> trimmedSubSubTree;

        private TreeSumProd<Integer> tsp;

        /** 
         * Construct the calculator for the query edge between
         * {@code queryNodeOfInterest} and {@code queryNodeOfParent}.
         * @param jacobTimeParam
         * 			the edge posteriors resulting from the previous iteration
         * @param subGraph
         * 			the fully connected graph
         * @param queryNodeOfInterest
         * 			the tail query node
         * @param queryNodeOfParent
         * 			the root query node
         * @param nd2state
         * 			the state of the tail query node
         * @param nd1state
         * 			the state of the root query node
         */
        public GradientCalculator(EdgePosteriors<Integer> jacobTimeParam, Graph<Integer> subGraph,
        						  Integer queryNodeOfInterest, Integer queryNodeOfParent, 
        						  int nd2state, int nd1state) {
            // The tree path from the root query node down to the tail query node; the distribution
            // of its inner part given both ends is a chain of conditionals of the posteriors.
            currentPosteriors = jacobTimeParam;
            this.subGraph = subGraph;
            tailQueryNode = queryNodeOfInterest;
            rootQueryNode = queryNodeOfParent;
            tailQueryState = nd2state;
            rootQueryState = nd1state;
            parentPtrs = new HashMap<Integer, Integer>();
            ModifiedIsingPotential.tree(subGraph, rootQueryNode,
                    new Graphs.GraphProcessor<Integer>() {
                        public void process(Integer node, Integer parent, Set<Integer> visited) {
                            if (parent != null)
                                parentPtrs.put(node, parent);
                        }
                    });
            subSubTree = new Tree<Integer>(tailQueryNode);
            for (Integer node = parentPtrs.get(tailQueryNode); node != null;
                    node = parentPtrs.get(node)) {
                Tree<Integer> up = new Tree<Integer>(node);
                up.getChildren().add(subSubTree);
                subSubTree = up;
            }
            trimmedSubSubTree = trimEnds(subSubTree);
            tsp = new TreeSumProd<Integer>(new AuxiliaryMRF(), trimmedSubSubTree);
        }


        /**
         * AuxiliaryMRF is a non-static inner class, so every instance is bound to an enclosing
         * GradientCalculator and reads that calculator's fields. It cannot be created from a
         * static context without one.
         */
        public final class AuxiliaryMRF implements Potentials<Integer> {

            public AuxiliaryMRF() {
            }

            public int nStates(Integer node) {
                return currentPosteriors.nStates(node);
            }

            public double f(Integer node, int etaN1, int etaN2) {
                // q(node | parent), the first inner node's parent held at the root query state,
                // times q(tail query state | node) at the last inner node.
                Integer parent = parentPtrs.get(node);
                int parentState = parent.equals(rootQueryNode) ? rootQueryState : etaN2;
                double result = currentPosteriors.get(node, parent, etaN1, parentState)
                        / currentPosteriors.getMarginal(parent, parentState);
                if (node.equals(parentPtrs.get(tailQueryNode)))
                    result *= currentPosteriors.get(tailQueryNode, node, tailQueryState, etaN1)
                            / currentPosteriors.getMarginal(node, etaN1);
                return result;
            }
        }

        public double value() {
            // q(tail query state, root query state)
            return Math.exp(tsp.logZ())
                    * currentPosteriors.getMarginal(rootQueryNode, rootQueryState);
        }

        /**
         * Compute the gradient with respect to the edge ({@code eii2}, {@code eii1})
         * at the given states.
         * <p>
         * Check {@link #_gradient(Integer, Integer, int, int)} for calculating 
         * the gradient of a non-terminal vertex.
         */
        public double gradient(Integer eii2, Integer eii1, int eijDirected2, int eijDirected1) {
            // eii1 is eii2's parent on the path
            if (eii2.equals(tailQueryNode))
                return _gradientAtTail(eii2, eii1, eijDirected2, eijDirected1);
            if (eii1.equals(rootQueryNode))
                return _gradientAtRoot(eii2, eii1, eijDirected2, eijDirected1);
            return _gradient(eii2, eii1, eijDirected2, eijDirected1);
        }

        /**
         * This overload takes one node and two states, and Java picks between it and the
         * four-argument form by argument count, so a change to either parameter list must keep the
         * two signatures distinct.
         */
        public double gradient(Integer nd1, int nd1st, int nd2st) {
            // For the edge from nd1 to its parent on the path; an inner nd1 adds the derivative in
            // its own marginal, which the value divides by.
            double result = gradient(nd1, parentPtrs.get(nd1), nd1st, nd2st);
            if (!nd1.equals(tailQueryNode))
                result -= value() * tsp.vertexPosterior(nd1, nd1st)
                        / currentPosteriors.getMarginal(nd1, nd1st);
            return result;
        }


        /**
         * Partial derivative of the free energy with respect to the edge
         * between {@code n1} and {@code n2} at the states {@code sAtD} and {@code sAtU}.
         */
        private double _gradient(Integer n1, Integer n2, int sAtD, int sAtU) {
            return value() * tsp.edgePosterior(n1, sAtD, sAtU)
                    / currentPosteriors.get(n1, n2, sAtD, sAtU);
        }

        private double _gradientAtTail(Integer nd1, Integer nd2, int nd1st, int nd2st) {
            if (nd1st != tailQueryState)
                return 0;
            return value() * tsp.vertexPosterior(nd2, nd2st)
                    / currentPosteriors.get(nd1, nd2, nd1st, nd2st);
        }


        private double _gradientAtRoot(Integer nd1, Integer nd2, int nd1st, int nd2st) {
            if (nd2st != rootQueryState)
                return 0;
            return value() * tsp.vertexPosterior(nd1, nd1st)
                    / currentPosteriors.get(nd1, nd2, nd1st, nd2st);
        }



    }

    /**
     * The modified potentials using the projected messages of the previous iteration.  
     * The supplied potentials are used by TreeSumProd.
     */
    private class ModifiedPotentials implements Potentials<Integer> {

        /**
         * ModifiedPotentials is a non-static inner class, so each instance also keeps a reference
         * to the BAMF that created it and can only be made through one.
         */
        private EdgePosteriors<Integer> jacobTimeParam;

        /**
         * @param jacobTimeParam
         * 			the product of &tau; and J<sup>T</sup>
         */
        public ModifiedPotentials(EdgePosteriors<Integer> jacobTimeParam) {
            this.jacobTimeParam = jacobTimeParam;
        }

        public double f(Integer ejNodeIdx, int currState, int pState) {
            Integer parent = parentPtrs.get(ejNodeIdx);
            if (parent == null)
                return 1;
            return Math.exp(logPot[currState][pState]
                    + jacobTimeParam.get(ejNodeIdx, parent, currState, pState));
        }

        public int nStates(Integer node) {
            return vStateSize;
        }

    }

    /**
     * Compute the current Free Energy using the current probability distribution 
     * on the edges inferred from the message propagation functions in 
     * {@link BAMF}
     */
    @Override
    public double logZ() {
        // Free energy: expected log potential over all edges plus the entropy of q on the comb.
        double result = 0;
        for (UnorderedPair<Integer, Integer> e : Graphs.edgeSet(baseGraph))
            for (int s = 0; s < vStateSize; s++)
                for (int t = 0; t < vStateSize; t++)
                    result += edgePosterior(e.getFirst(), e.getSecond(), s, t) * logPot[s][t];
        EntropyGraphProcessor processor = new EntropyGraphProcessor(currentPost);
        ModifiedIsingPotential.tree(subGraph, 0, processor);
        return result + processor.cEntropy;
    }


    /**
     * The edge posterior corresponding to an edge, given a state associated with each node.
     */
    public double edgePosterior(Integer ejNodeIdx, Integer ekNodeIdx, int ejStateIdx, int ekStateIdx) {
        if (subGraph.hasEdge(ejNodeIdx, ekNodeIdx))
            return currentPost.get(ejNodeIdx, ekNodeIdx, ejStateIdx, ekStateIdx);
        return new GradientCalculator(currentPost, subGraph, ejNodeIdx, ekNodeIdx, ejStateIdx,
                ekStateIdx).value();
    }


    /**
     * The base graph over which inference is being performed.
     */
    @Override
    public Graph<Integer> graph() {
        return baseGraph;
    }



    /**
     * Run an entire iteration.
     */
    @Override
    public void iterate() {
        TreeSumProd<Integer> tsp = new TreeSumProd<Integer>(
                new ModifiedPotentials(jacobTimeParam(currentPost)), subTree);
        currentPost = new EdgePosteriors<Integer>(vStateSize);
        for (Integer node : subGraph.vertexSet()) {
            Integer parent = tsp.parent(node);
            if (parent != null)
                for (int s = 0; s < vStateSize; s++)
                    for (int t = 0; t < vStateSize; t++)
                        currentPost.increment(node, parent, s, t, tsp.edgePosterior(node, s, t));
        }
    }

    /**
     * Derives the product of &tau; and J<sup>T</sup> from {@code prevIterPost},
     * the edge posteriors of the previous iteration.
     * @return a distinct set of new edge posteriors derived from {@code prevIterPost}
     */
    private EdgePosteriors<Integer> jacobTimeParam(EdgePosteriors<Integer> prevIterPost) {
        // Sum over the edges off the comb of their log potentials times the derivative of their
        // marginal in the comb's edge marginals; vertex terms ride on the edge to the path parent.
        EdgePosteriors<Integer> result = new EdgePosteriors<Integer>(vStateSize);
        for (UnorderedPair<Integer, Integer> e : Graphs.edgeSet(baseGraph)) {
            if (subGraph.hasEdge(e.getFirst(), e.getSecond()))
                continue;
            for (int sa = 0; sa < vStateSize; sa++)
                for (int sb = 0; sb < vStateSize; sb++) {
                    GradientCalculator gc = new GradientCalculator(prevIterPost, subGraph,
                            e.getFirst(), e.getSecond(), sa, sb);
                    for (Integer n = e.getFirst(); !n.equals(e.getSecond());
                            n = gc.parentPtrs.get(n))
                        for (int x = 0; x < vStateSize; x++)
                            for (int y = 0; y < vStateSize; y++)
                                result.increment(n, gc.parentPtrs.get(n), x, y,
                                logPot[sa][sb] * gc.gradient(n, x, y));
                }
        }
        return result;
    }


    /**
     * This is the standard JVM entry point, so the class can be launched on its own.
     */
    public static void main(String[] args) {
        testBeast();
    }


    /**
     * This is private and static, so only code inside BAMF can call it, and it has no access to
     * instance fields.
     */
    private static void testBeast() {
        int L = 4;
        double[][] pot = GibbsIsing.pot(3);
        Exact2DIsing exact = new Exact2DIsing(L, pot);
        double[][] truth = MeanFieldIsing.edgeTruth(exact);
        System.out.println("Exact logZ=" + exact.logZ());
        MeanFieldIsing.evaluate(new BAMF(2, L, pot), 20, 5, truth, exact.logZ());
    }


    public void init(InferenceAlgorithm<Integer> alg) {
        currentPost = new EdgePosteriors<Integer>(vStateSize);
        for (Integer node : parentPtrs.keySet())
            for (int s = 0; s < vStateSize; s++)
                for (int t = 0; t < vStateSize; t++)
                    currentPost.increment(node, parentPtrs.get(node), s, t,
                            alg.edgePosterior(node, parentPtrs.get(node), s, t));
    }

    
    /**
     * This is private and static like the other test helpers, so it cannot read the state of any
     * BAMF instance.
     */
    private static void testPr() {
        throw new Error("Unresolved compilation problems: \n" +
        		"\tTreeSumProd.SimplePotentials cannot be resolved to a type\n" +
        		"\tTreeSumProd.SimplePotentials cannot be resolved to a type\n" +
        		"\tThe constructor EdgePosteriors<Integer>(int) is undefined\n" +
        		"\tThe constructor EdgePosteriors<Integer>(int) is undefined\n" +
        		"\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n" +
        		"\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n" +
        		"\tThe method mixture(EdgePosteriors<Integer>, EdgePosteriors<Integer>, double) is undefined for the type EdgePosteriors\n");
    }

    private static EdgePosteriors<Integer> modify(EdgePosteriors<Integer> edgePost, int d, int u) {
        throw new Error("Unresolved compilation problems: \n" +
        		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
        		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n");
    }

    public static void testTest() {
        throw new Error("Unresolved compilation problem: \n");
    }


    /**
     * Construct a new tree from {@code chain} by trimming both of its ends.
     */
    public static <V> Tree<V> trimEnds(Tree<V> chain) {
        Tree<V> result = new Tree<V>(chain.getChildren().get(0).getLabel());
        Tree<V> current = result;
        for (Tree<V> t = chain.getChildren().get(0); !t.getChildren().get(0).isLeaf();
                t = t.getChildren().get(0)) {
            current.getChildren().add(new Tree<V>(t.getChildren().get(0).getLabel()));
            current = current.getChildren().get(0);
        }
        return result;
    }

    private static void testProjectionPackage() {
        throw new Error("Unresolved compilation problem: \n");
    }

}
