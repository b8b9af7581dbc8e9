package infer;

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
        throw new Error("Unresolved compilation problems: \n" +
        		"\tThe import nuts.math.TreeSumProd.Potentials cannot be resolved\n" +
        		"\tThe import org.ojalgo cannot be resolved\n" +
        		"\tThe import org.ojalgo cannot be resolved\n" +
        		"\tThe import org.ojalgo cannot be resolved\n" +
        		"\tThe import org.ojalgo cannot be resolved\n" +
        		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
        		"\tThe method getMarginal(int, int) is undefined for the type EdgePosteriors<Integer>\n" +
        		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
        		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
        		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
        		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
        		"\tPotentials cannot be resolved to a type\n" +
        		"\tThe constructor TreeSumProd<Integer>(BAMF.ModifiedPotentials, Tree<Integer>) is undefined\n" +
        		"\tThe method parent(Integer) is undefined for the type TreeSumProd<Integer>\n" +
        		"\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n" +
        		"\tThe constructor EdgePosteriors<Integer>(int) is undefined\n" +
        		"\tThe method increment(Integer, Integer, int, int, double) is undefined for the type EdgePosteriors<Integer>\n" +
        		"\tThe method edgePosterior(int, int) is undefined for the type Exact2DIsing\n" +
        		"\tThe constructor EdgePosteriors<Integer>(int) is undefined\n" +
        		"\tTreeSumProd.SimplePotentials cannot be resolved to a type\n" +
        		"\tTreeSumProd.SimplePotentials cannot be resolved to a type\n" +
        		"\tThe constructor EdgePosteriors<Integer>(int) is undefined\n" +
        		"\tThe constructor EdgePosteriors<Integer>(int) is undefined\n" +
        		"\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n" +
        		"\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n" +
        		"\tThe method mixture(EdgePosteriors<Integer>, EdgePosteriors<Integer>, double) is undefined for the type EdgePosteriors\n" +
        		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
        		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
        		"\tThe constructor TreeSumProd<Integer>(BAMF.GradientCalculator.AuxiliaryMRF, Tree<Integer>) is undefined\n" +
        		"\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n" +
        		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
        		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
        		"\tPotentials cannot be resolved to a type\n" +
        		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
        		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
        		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n");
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
            throw new Error("Unresolved compilation problems: \n" +
            		"\tThe import nuts.math.TreeSumProd.Potentials cannot be resolved\n" +
            		"\tThe import org.ojalgo cannot be resolved\n" +
            		"\tThe import org.ojalgo cannot be resolved\n" +
            		"\tThe import org.ojalgo cannot be resolved\n" +
            		"\tThe import org.ojalgo cannot be resolved\n" +
            		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
            		"\tThe method getMarginal(int, int) is undefined for the type EdgePosteriors<Integer>\n" +
            		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
            		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
            		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
            		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
            		"\tPotentials cannot be resolved to a type\n" +
            		"\tThe constructor TreeSumProd<Integer>(BAMF.ModifiedPotentials, Tree<Integer>) is undefined\n" +
            		"\tThe method parent(Integer) is undefined for the type TreeSumProd<Integer>\n" +
            		"\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n" +
            		"\tThe constructor EdgePosteriors<Integer>(int) is undefined\n" +
            		"\tThe method increment(Integer, Integer, int, int, double) is undefined for the type EdgePosteriors<Integer>\n" +
            		"\tThe method edgePosterior(int, int) is undefined for the type Exact2DIsing\n" +
            		"\tThe constructor EdgePosteriors<Integer>(int) is undefined\n" +
            		"\tTreeSumProd.SimplePotentials cannot be resolved to a type\n" +
            		"\tTreeSumProd.SimplePotentials cannot be resolved to a type\n" +
            		"\tThe constructor EdgePosteriors<Integer>(int) is undefined\n" +
            		"\tThe constructor EdgePosteriors<Integer>(int) is undefined\n" +
            		"\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n" +
            		"\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n" +
            		"\tThe method mixture(EdgePosteriors<Integer>, EdgePosteriors<Integer>, double) is undefined for the type EdgePosteriors\n" +
            		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
            		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
            		"\tThe constructor TreeSumProd<Integer>(BAMF.GradientCalculator.AuxiliaryMRF, Tree<Integer>) is undefined\n" +
            		"\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n" +
            		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
            		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
            		"\tPotentials cannot be resolved to a type\n" +
            		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
            		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
            		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n");
        }

        

        /**
         * This is public because it implements the Graphs.GraphProcessor method, and its parameter
         * types must match that interface's declaration, with Integer as the vertex type.
         */
        public void process(Integer currNode, Integer parentOfCurrNode, Set<Integer> historyNodes) {
            throw new Error("Unresolved compilation problem: \n");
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
            throw new Error("Unresolved compilation problems: \n" +
            		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
            		"\tThe method getMarginal(int, int) is undefined for the type EdgePosteriors<Integer>\n" +
            		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n");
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
            throw new Error("Unresolved compilation problems: \n" +
            		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
            		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
            		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n");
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
            throw new Error("Unresolved compilation problems: \n" +
            		"\tThe import nuts.math.TreeSumProd.Potentials cannot be resolved\n" +
            		"\tThe import org.ojalgo cannot be resolved\n" +
            		"\tThe import org.ojalgo cannot be resolved\n" +
            		"\tThe import org.ojalgo cannot be resolved\n" +
            		"\tThe import org.ojalgo cannot be resolved\n" +
            		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
            		"\tThe method getMarginal(int, int) is undefined for the type EdgePosteriors<Integer>\n" +
            		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
            		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
            		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
            		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
            		"\tPotentials cannot be resolved to a type\n" +
            		"\tThe constructor TreeSumProd<Integer>(BAMF.ModifiedPotentials, Tree<Integer>) is undefined\n" +
            		"\tThe method parent(Integer) is undefined for the type TreeSumProd<Integer>\n" +
            		"\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n" +
            		"\tThe constructor EdgePosteriors<Integer>(int) is undefined\n" +
            		"\tThe method increment(Integer, Integer, int, int, double) is undefined for the type EdgePosteriors<Integer>\n" +
            		"\tThe method edgePosterior(int, int) is undefined for the type Exact2DIsing\n" +
            		"\tThe constructor EdgePosteriors<Integer>(int) is undefined\n" +
            		"\tTreeSumProd.SimplePotentials cannot be resolved to a type\n" +
            		"\tTreeSumProd.SimplePotentials cannot be resolved to a type\n" +
            		"\tThe constructor EdgePosteriors<Integer>(int) is undefined\n" +
            		"\tThe constructor EdgePosteriors<Integer>(int) is undefined\n" +
            		"\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n" +
            		"\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n" +
            		"\tThe method mixture(EdgePosteriors<Integer>, EdgePosteriors<Integer>, double) is undefined for the type EdgePosteriors\n" +
            		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
            		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
            		"\tThe constructor TreeSumProd<Integer>(BAMF.GradientCalculator.AuxiliaryMRF, Tree<Integer>) is undefined\n" +
            		"\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n" +
            		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
            		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
            		"\tPotentials cannot be resolved to a type\n" +
            		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
            		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
            		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n");
        }


        /**
         * AuxiliaryMRF is a non-static inner class, so every instance is bound to an enclosing
         * GradientCalculator and reads that calculator's fields. It cannot be created from a
         * static context without one.
         */
        public final class AuxiliaryMRF implements Potentials<Integer> {

            public AuxiliaryMRF() {
                throw new Error("Unresolved compilation problems: \n" +
                		"\tThe import nuts.math.TreeSumProd.Potentials cannot be resolved\n" +
                		"\tThe import org.ojalgo cannot be resolved\n" +
                		"\tThe import org.ojalgo cannot be resolved\n" +
                		"\tThe import org.ojalgo cannot be resolved\n" +
                		"\tThe import org.ojalgo cannot be resolved\n" +
                		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
                		"\tThe method getMarginal(int, int) is undefined for the type EdgePosteriors<Integer>\n" +
                		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
                		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
                		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
                		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
                		"\tPotentials cannot be resolved to a type\n" +
                		"\tThe constructor TreeSumProd<Integer>(BAMF.ModifiedPotentials, Tree<Integer>) is undefined\n" +
                		"\tThe method parent(Integer) is undefined for the type TreeSumProd<Integer>\n" +
                		"\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n" +
                		"\tThe constructor EdgePosteriors<Integer>(int) is undefined\n" +
                		"\tThe method increment(Integer, Integer, int, int, double) is undefined for the type EdgePosteriors<Integer>\n" +
                		"\tThe method edgePosterior(int, int) is undefined for the type Exact2DIsing\n" +
                		"\tThe constructor EdgePosteriors<Integer>(int) is undefined\n" +
                		"\tTreeSumProd.SimplePotentials cannot be resolved to a type\n" +
                		"\tTreeSumProd.SimplePotentials cannot be resolved to a type\n" +
                		"\tThe constructor EdgePosteriors<Integer>(int) is undefined\n" +
                		"\tThe constructor EdgePosteriors<Integer>(int) is undefined\n" +
                		"\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n" +
                		"\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n" +
                		"\tThe method mixture(EdgePosteriors<Integer>, EdgePosteriors<Integer>, double) is undefined for the type EdgePosteriors\n" +
                		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
                		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
                		"\tThe constructor TreeSumProd<Integer>(BAMF.GradientCalculator.AuxiliaryMRF, Tree<Integer>) is undefined\n" +
                		"\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n" +
                		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
                		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
                		"\tPotentials cannot be resolved to a type\n" +
                		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
                		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
                		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n");
            }

            public int nStates(Integer node) {
                throw new Error("Unresolved compilation problem: \n" +
                		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n");
            }

            public double f(Integer node, int etaN1, int etaN2) {
                throw new Error("Unresolved compilation problems: \n" +
                		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
                		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n");
            }
        }

        public double value() {
            throw new Error("Unresolved compilation problem: \n");
        }

        /**
         * Compute the gradient with respect to the edge ({@code eii2}, {@code eii1})
         * at the given states.
         * <p>
         * Check {@link #_gradient(Integer, Integer, int, int)} for calculating 
         * the gradient of a non-terminal vertex.
         */
        public double gradient(Integer eii2, Integer eii1, int eijDirected2, int eijDirected1) {
            throw new Error("Unresolved compilation problem: \n");
        }

        /**
         * This overload takes one node and two states, and Java picks between it and the
         * four-argument form by argument count, so a change to either parameter list must keep the
         * two signatures distinct.
         */
        public double gradient(Integer nd1, int nd1st, int nd2st) {
            throw new Error("Unresolved compilation problem: \n");
        }


        /**
         * Partial derivative of the free energy with respect to the edge
         * between {@code n1} and {@code n2} at the states {@code sAtD} and {@code sAtU}.
         */
        private double _gradient(Integer n1, Integer n2, int sAtD, int sAtU) {
            throw new Error("Unresolved compilation problems: \n" +
            		"\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n" +
            		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n");
        }

        private double _gradientAtTail(Integer nd1, Integer nd2, int nd1st, int nd2st) {
            throw new Error("Unresolved compilation problem: \n" +
            		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n");
        }


        private double _gradientAtRoot(Integer nd1, Integer nd2, int nd1st, int nd2st) {
            throw new Error("Unresolved compilation problem: \n");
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
            throw new Error("Unresolved compilation problems: \n" +
            		"\tThe import nuts.math.TreeSumProd.Potentials cannot be resolved\n" +
            		"\tThe import org.ojalgo cannot be resolved\n" +
            		"\tThe import org.ojalgo cannot be resolved\n" +
            		"\tThe import org.ojalgo cannot be resolved\n" +
            		"\tThe import org.ojalgo cannot be resolved\n" +
            		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
            		"\tThe method getMarginal(int, int) is undefined for the type EdgePosteriors<Integer>\n" +
            		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
            		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
            		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
            		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
            		"\tPotentials cannot be resolved to a type\n" +
            		"\tThe constructor TreeSumProd<Integer>(BAMF.ModifiedPotentials, Tree<Integer>) is undefined\n" +
            		"\tThe method parent(Integer) is undefined for the type TreeSumProd<Integer>\n" +
            		"\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n" +
            		"\tThe constructor EdgePosteriors<Integer>(int) is undefined\n" +
            		"\tThe method increment(Integer, Integer, int, int, double) is undefined for the type EdgePosteriors<Integer>\n" +
            		"\tThe method edgePosterior(int, int) is undefined for the type Exact2DIsing\n" +
            		"\tThe constructor EdgePosteriors<Integer>(int) is undefined\n" +
            		"\tTreeSumProd.SimplePotentials cannot be resolved to a type\n" +
            		"\tTreeSumProd.SimplePotentials cannot be resolved to a type\n" +
            		"\tThe constructor EdgePosteriors<Integer>(int) is undefined\n" +
            		"\tThe constructor EdgePosteriors<Integer>(int) is undefined\n" +
            		"\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n" +
            		"\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n" +
            		"\tThe method mixture(EdgePosteriors<Integer>, EdgePosteriors<Integer>, double) is undefined for the type EdgePosteriors\n" +
            		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
            		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
            		"\tThe constructor TreeSumProd<Integer>(BAMF.GradientCalculator.AuxiliaryMRF, Tree<Integer>) is undefined\n" +
            		"\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n" +
            		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
            		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
            		"\tPotentials cannot be resolved to a type\n" +
            		"\tThe method nStates(Integer) in the type EdgePosteriors<Integer> is not applicable for the arguments ()\n" +
            		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n" +
            		"\tThe method getMarginal(Integer, int) is undefined for the type EdgePosteriors<Integer>\n");
        }

        public double f(Integer ejNodeIdx, int currState, int pState) {
            throw new Error("Unresolved compilation problem: \n");
        }

        public int nStates(Integer node) {
            throw new Error("Unresolved compilation problem: \n");
        }

    }

    /**
     * Compute the current Free Energy using the current probability distribution 
     * on the edges inferred from the message propagation functions in 
     * {@link BAMF}
     */
    @Override
    public double logZ() {
        throw new Error("Unresolved compilation problem: \n");
    }


    /**
     * The edge posterior corresponding to an edge, given a state associated with each node.
     */
    public double edgePosterior(Integer ejNodeIdx, Integer ekNodeIdx, int ejStateIdx, int ekStateIdx) {
        throw new Error("Unresolved compilation problem: \n");
    }


    /**
     * The base graph over which inference is being performed.
     */
    @Override
    public Graph<Integer> graph() {
        throw new Error("Unresolved compilation problem: \n");
    }



    /**
     * Run an entire iteration.
     */
    @Override
    public void iterate() {
        throw new Error("Unresolved compilation problems: \n" +
        		"\tThe constructor TreeSumProd<Integer>(BAMF.ModifiedPotentials, Tree<Integer>) is undefined\n" +
        		"\tThe method parent(Integer) is undefined for the type TreeSumProd<Integer>\n" +
        		"\tThe method edgePosterior(V, int, int) from the type TreeSumProd<Integer> is not visible\n");
    }

    /**
     * Derives the product of &tau; and J<sup>T</sup> from {@code prevIterPost},
     * the edge posteriors of the previous iteration.
     * @return a distinct set of new edge posteriors derived from {@code prevIterPost}
     */
    private EdgePosteriors<Integer> jacobTimeParam(EdgePosteriors<Integer> prevIterPost) {
        throw new Error("Unresolved compilation problems: \n" +
        		"\tThe constructor EdgePosteriors<Integer>(int) is undefined\n" +
        		"\tThe method increment(Integer, Integer, int, int, double) is undefined for the type EdgePosteriors<Integer>\n");
    }


    /**
     * This is the standard JVM entry point, so the class can be launched on its own.
     */
    public static void main(String[] args) {
        throw new Error("Unresolved compilation problem: \n");
    }


    /**
     * This is private and static, so only code inside BAMF can call it, and it has no access to
     * instance fields.
     */
    private static void testBeast() {
        throw new Error("Unresolved compilation problem: \n" +
        		"\tThe method edgePosterior(int, int) is undefined for the type Exact2DIsing\n");
    }


    public void init(InferenceAlgorithm<Integer> alg) {
        throw new Error("Unresolved compilation problem: \n" +
        		"\tThe constructor EdgePosteriors<Integer>(int) is undefined\n");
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
        throw new Error("Unresolved compilation problem: \n");
    }

    private static void testProjectionPackage() {
        throw new Error("Unresolved compilation problem: \n");
    }

}
