/*
 * Utilities over pairwise graph functions: building tabular copies, checking entries, drawing and
 * counting joint states, indexing entries, computing entropy and reading chain models from text.
 * Several operations run through visit, which enumerates each undirected edge once with all state
 * pairs and then each (vertex, state); ones, checkIsPotential, fromSamples and createIndexer each
 * supply a visitor to it. Tabular results come from zeroes, fed a graph and the per-vertex state
 * counts that domain extracts. sample and entropy treat their argument as the vertex and edge
 * marginals of a forest-shaped distribution.
 */
package nuts.math;

import fig.basic.Pair;
import fig.basic.UnorderedPair;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import nuts.util.Indexer;

public final class GMFctUtils {

    /**
     * Every vertex with nStates = edgePot.length, get(a,b,s,t) = edgePot[s][t] on every edge (so
     * edgePot should be symmetric) and node potentials 1.
     */
    public static class SimpleGraphFct<V> implements GMFct<V> {
        /**
         * Held by reference, so later writes to the caller's array show through; its row count
         * fixes the state count of every vertex, and get ignores which edge is asked for.
         */
        private final double[][] edgePot;
        private final Graph<V> g;

        public SimpleGraphFct(double[][] edgePot, Graph<V> g) {
            this.edgePot = edgePot;
            this.g = g;
        }

        @Override
        public int nStates(V node) {
            return edgePot.length;
        }

        @Override
        public double get(V n1, V n2, int s1, int s2) {
            return edgePot[s1][s2];
        }

        @Override
        public double get(V node, int s) {
            return 1;
        }

        @Override
        public Graph<V> graph() {
            return g;
        }
    }

    /**
     * Pairs each vertex with its state count, the shape zeroes needs to allocate a table of the
     * same domain.
     */
    public static <V> Map<V, Integer> domain(GMFct<V> f) {
        Map<V, Integer> result = new HashMap<V, Integer>();
        for (V v : f.graph().vertexSet()) {
            result.put(v, f.nStates(v));
        }
        return result;
    }

    /**
     * Calls the visitor on every (vertex, state) and on every undirected edge once, with all state
     * pairs.
     */
    public static <V> void visit(GMFct<V> f, CliqueVisitor<V> visitor) {
        Graph<V> g = f.graph();
        // Edges come from Graphs.edgeSet, so each undirected edge is visited in one orientation
        // only; s runs over the states of a and t over those of b, and all edges are visited
        // before any vertex.
        for (UnorderedPair<V, V> e : Graphs.edgeSet(g)) {
            V a = e.getFirst(), b = e.getSecond();
            for (int s = 0; s < f.nStates(a); s++) {
                for (int t = 0; t < f.nStates(b); t++) {
                    visitor.visitEdge(a, b, s, t);
                }
            }
        }
        for (V v : g.vertexSet()) {
            for (int s = 0; s < f.nStates(v); s++) {
                visitor.visitVertex(v, s);
            }
        }
    }

    /** One view of f per connected component, its graph restricted to the component. */
    public static <V> List<GMFct<V>> split(final GMFct<V> f) {
        List<GMFct<V>> result = new ArrayList<GMFct<V>>();
        // A component is closed under neighbours, so copying every edge of its vertices brings in
        // no vertex of another component.
        for (Set<V> component : Graphs.components(f.graph())) {
            final HashGraph<V> sub = new HashGraph<V>();
            for (V v : component) {
                sub.addVertex(v);
                for (V u : f.graph().nbrs(v)) {
                    sub.addEdge(v, u);
                }
            }
            // The view forwards every table lookup to f, so only the graph is restricted and later
            // changes to f show through.
            result.add(new GMFct<V>() {
                public int nStates(V node) {
                    return f.nStates(node);
                }

                public double get(V n1, V n2, int s1, int s2) {
                    return f.get(n1, n2, s1, s2);
                }

                public double get(V node, int s) {
                    return f.get(node, s);
                }

                public Graph<V> graph() {
                    return sub;
                }
            });
        }
        return result;
    }

    /** Throws on a negative, NaN or infinite entry. */
    public static <V> void checkIsPotential(final GMFct<V> f) {
        // The first bad entry met throws and ends the visit.
        visit(f, new CliqueVisitor<V>() {
            public void visitEdge(V n1, V n2, int s1, int s2) {
                check(f.get(n1, n2, s1, s2));
            }

            public void visitVertex(V n, int s) {
                check(f.get(n, s));
            }
        });
    }

    private static void check(double v) {
        if (v < 0 || Double.isNaN(v) || Double.isInfinite(v)) {
            throw new RuntimeException("Not a potential: " + v);
        }
    }

    /** Same graph and domain as f, every entry 1. */
    public static <V> TabularGMFct<V> ones(GMFct<V> f) {
        // The result is visited on its own graph and domain, which equal f's, so every vertex and
        // edge entry of that shape is set to 1.
        final TabularGMFct<V> result = zeroes(f.graph(), domain(f));
        visit(result, new CliqueVisitor<V>() {
            public void visitEdge(V n1, V n2, int s1, int s2) {
                result.set(n1, n2, s1, s2, 1);
            }

            public void visitVertex(V n, int s) {
                result.set(n, s, 1);
            }
        });
        return result;
    }

    public static <V> TabularGMFct<V> zeroes(Graph<V> g, Map<V, Integer> nStatesPerVertex) {
        return new TabularGMFct<V>(g, nStatesPerVertex);
    }

    /**
     * Draws a joint state from tree marginals: per component, the first vertex from its vertex
     * marginal, then each further vertex from the edge marginal given its parent's state.
     */
    public static <V> Map<V, Integer> sample(GMFct<V> marginals, Random rand) {
        Map<V, Integer> result = new HashMap<V, Integer>();
        // Components are sampled independently, each from a root taken as the first vertex its set
        // yields.
        for (Set<V> component : Graphs.components(marginals.graph())) {
            List<V> queue = new ArrayList<V>();
            V root = component.iterator().next();
            double[] w = new double[marginals.nStates(root)];
            for (int s = 0; s < w.length; s++) {
                w[s] = marginals.get(root, s);
            }
            result.put(root, sample(rand, w));
            queue.add(root);
            // The list works as a breadth-first queue: it grows while being read, and i stops once
            // no new vertex is added.
            for (int i = 0; i < queue.size(); i++) {
                V v = queue.get(i);
                for (V u : marginals.graph().nbrs(v)) {
                    // A vertex is drawn once, conditioned on the first assigned neighbour that
                    // reaches it; on a graph with a cycle, the other edges into it are not used.
                    if (!result.containsKey(u)) {
                        w = new double[marginals.nStates(u)];
                        for (int t = 0; t < w.length; t++) {
                            // The row of the edge marginal at the parent's drawn state is passed
                            // unnormalised; the weighted draw divides by its sum.
                            w[t] = marginals.get(v, u, result.get(v), t);
                        }
                        result.put(u, sample(rand, w));
                        queue.add(u);
                    }
                }
            }
        }
        return result;
    }

    /** Index i with probability w[i] / sum(w). */
    private static int sample(Random rand, double[] w) {
        // Example: w = {1, 3} sums to 4; a uniform draw of 0.4 gives u = 1.6, and 1.6 - 1 is not
        // below 0, so index 1 is returned; a draw of 0.2 gives u = 0.8, which falls below 0 after
        // subtracting 1, so index 0.
        double sum = 0;
        for (double x : w) {
            sum += x;
        }
        double u = rand.nextDouble() * sum;
        for (int i = 0; i < w.length - 1; i++) {
            u -= w[i];
            if (u < 0) {
                return i;
            }
        }
        // The last index is returned without a test, so rounding leftovers and an all-zero w both
        // land on it; an empty w gives -1.
        return w.length - 1;
    }

    /**
     * Empirical vertex and edge frequencies of the samples over template's graph. An empty list
     * gives NaN entries.
     */
    public static <V> GMFct<V> fromSamples(GMFct<V> template, List<Map<V, Integer>> samples) {
        final TabularGMFct<V> result = zeroes(template.graph(), domain(template));
        // Edges are fixed once, so each edge is always counted in the same orientation.
        Set<UnorderedPair<V, V>> edges = Graphs.edgeSet(template.graph());
        for (Map<V, Integer> sample : samples) {
            for (V v : template.graph().vertexSet()) {
                result.set(v, sample.get(v), result.get(v, sample.get(v)) + 1);
            }
            for (UnorderedPair<V, V> e : edges) {
                // Each sample must map every vertex to a state; a missing vertex here unboxes null
                // and throws.
                int s = sample.get(e.getFirst()), t = sample.get(e.getSecond());
                result.set(e.getFirst(), e.getSecond(), s, t,
                        result.get(e.getFirst(), e.getSecond(), s, t) + 1);
            }
        }
        // Dividing counts by the sample count turns them into frequencies, e.g. a vertex in state
        // 1 in 3 of 4 samples gets 0.75.
        final double n = samples.size();
        visit(result, new CliqueVisitor<V>() {
            public void visitEdge(V n1, V n2, int s1, int s2) {
                result.set(n1, n2, s1, s2, result.get(n1, n2, s1, s2) / n);
            }

            public void visitVertex(V v, int s) {
                result.set(v, s, result.get(v, s) / n);
            }
        });
        return result;
    }

    /**
     * One index per (vertex, state) and per (undirected edge, state pair); an edge entry has the
     * same index under both orientations.
     */
    public static <V> Indexer<Object> createIndexer(GMFct<V> f) {
        // Vertex keys are (vertex, state) pairs and edge keys unordered pairs of two such keys;
        // indices follow visit order, so all edge entries come before the vertex entries.
        final Indexer<Object> result = new Indexer<Object>();
        visit(f, new CliqueVisitor<V>() {
            public void visitEdge(V n1, V n2, int s1, int s2) {
                result.addToIndex(edgeKey(n1, n2, s1, s2));
            }

            public void visitVertex(V n, int s) {
                result.addToIndex(nodeKey(n, s));
            }
        });
        return result;
    }

    private static <V> Object nodeKey(V n, int s) {
        return new Pair<V, Integer>(n, s);
    }

    private static <V> Object edgeKey(V n1, V n2, int s1, int s2) {
        return new UnorderedPair<Object, Object>(nodeKey(n1, s1), nodeKey(n2, s2));
    }

    public static <V> int getEdgePotentialIndex(Indexer<Object> indexer, V n1, V n2, int s1,
            int s2) {
        // Rebuilds the same unordered key, so (a,b,s,t) and (b,a,t,s) give one index.
        return indexer.o2i(edgeKey(n1, n2, s1, s2));
    }

    public static <V> int getNodePotentialIndex(Indexer<Object> indexer, V n, int s) {
        return indexer.o2i(nodeKey(n, s));
    }

    /**
     * Entropy of the forest-shaped distribution with these marginals: the vertex entropies minus
     * the mutual information across each edge.
     */
    public static <V> double entropy(GMFct<V> marginals) {
        // Zero marginals are skipped, taking 0 log 0 as 0.
        double result = 0;
        for (V v : marginals.graph().vertexSet()) {
            for (int s = 0; s < marginals.nStates(v); s++) {
                double m = marginals.get(v, s);
                if (m > 0) {
                    result -= m * Math.log(m);
                }
            }
        }
        // Each edge subtracts its mutual information. Example: two binary vertices with marginals
        // 0.5 and edge mass 0.5 on (0,0) and (1,1) give vertex part 2 log 2 and edge part 2 * 0.5
        // * log(0.5 / 0.25) = log 2, so the entropy is log 2.
        for (UnorderedPair<V, V> e : Graphs.edgeSet(marginals.graph())) {
            V a = e.getFirst(), b = e.getSecond();
            for (int s = 0; s < marginals.nStates(a); s++) {
                for (int t = 0; t < marginals.nStates(b); t++) {
                    double m = marginals.get(a, b, s, t);
                    if (m > 0) {
                        result -= m * Math.log(m / (marginals.get(a, s) * marginals.get(b, t)));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads a chain model over vertices 0..T-1 from a text file. Lines: "T n" (length) and "S k"
     * (states per vertex) first, then "N t v_0 .. v_{k-1}" (node potential of t) and "E t a_00 a_01
     * .. a_{k-1,k-1}" (edge t--t+1, row-major, rows are the states of t). '#' starts a comment;
     * entries not given are 1.
     */
    public static GMFct<Integer> readChain(File file) {
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        int T = -1, S = -1;
        TabularGMFct<Integer> result = null;
        for (String line : lines) {
            // The comment is cut before trimming, so a line holding only a comment becomes empty
            // and is skipped.
            int comment = line.indexOf('#');
            if (comment >= 0) {
                line = line.substring(0, comment);
            }
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] f = line.split("\\s+");
            if (f[0].equals("T")) {
                T = Integer.parseInt(f[1]);
            } else if (f[0].equals("S")) {
                S = Integer.parseInt(f[1]);
            } else {
                // The table is built on the first N or E line, so T and S must already be set;
                // chainOfOnes throws otherwise.
                if (result == null) {
                    result = chainOfOnes(T, S);
                }
                int t = Integer.parseInt(f[1]);
                // A node line needs exactly S values after the vertex index, and an edge line
                // exactly S * S; any other count or tag throws.
                if (f[0].equals("N") && f.length == 2 + S) {
                    for (int s = 0; s < S; s++) {
                        result.set(t, s, Double.parseDouble(f[2 + s]));
                    }
                } else if (f[0].equals("E") && f.length == 2 + S * S) {
                    for (int i = 0; i < S * S; i++) {
                        // Value i goes to states (i / S, i % S) of edge t--t+1; with S = 2, i = 1
                        // is (0, 1) and i = 3 is (1, 1).
                        result.set(t, t + 1, i / S, i % S, Double.parseDouble(f[2 + i]));
                    }
                } else {
                    throw new RuntimeException("Bad line in " + file + ": " + line);
                }
            }
        }
        // A file with only the T and S lines yields an all-ones chain.
        return result == null ? chainOfOnes(T, S) : result;
    }

    private static TabularGMFct<Integer> chainOfOnes(int T, int S) {
        // Negative values are the unset markers from readChain, so this fires when no T or no S
        // line came before.
        if (T < 0 || S < 0) {
            throw new RuntimeException("T and S must come first");
        }
        Map<Integer, Integer> domain = new HashMap<Integer, Integer>();
        for (int t = 0; t < T; t++) {
            domain.put(t, S);
        }
        return ones(zeroes(Graphs.chainGraph(T), domain));
    }

    private GMFctUtils() {
    }
}
