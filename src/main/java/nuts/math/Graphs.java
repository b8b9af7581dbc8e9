/*
 * Static helpers that build graphs (chains, isolated vertices, bounded grids, unions) and analyse
 * them (edge sets, connected components, a forest test, conversion to a rooted tree, grid
 * printing). edgeSet is the shared way to list undirected edges, walking each vertex's neighbours
 * into a set of unordered pairs; union, equals and isForest build on it. isForest also uses
 * components, while toTree finds cycles and disconnection itself by recursive depth-first search.
 */
package nuts.math;

import fig.basic.UnorderedPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nuts.util.Tree;

public final class Graphs {

    /**
     * Callback of a traversal: vertex is reached from parent (null at a root); visited holds the
     * vertices reached so far.
     */
    public static interface GraphProcessor<V> {
        public void process(V vertex, V parent, Set<V> visited);
    }

    /**
     * Non-periodic grid of side L in D dimensions. A vertex code holds its coordinates in base L,
     * coordinate 0 least significant.
     */
    public static class Grid implements Graph<Integer> {
        public final int D, L;
        private final Set<Integer> vertices = new LinkedHashSet<Integer>();

        public Grid(int D, int L) {
            this.D = D;
            this.L = L;
            // Vertex codes are 0 .. L^D - 1, e.g. D = 2, L = 3 gives 9 vertices.
            int size = (int) Math.pow(L, D);
            for (int v = 0; v < size; v++) {
                vertices.add(v);
            }
        }

        /** Digits of code in the given base, least significant first. */
        public static int[] int2coord(int code, int nCoords, int base) {
            int[] result = new int[nCoords];
            for (int i = 0; i < nCoords; i++) {
                // Example: code 7, base 3, two coordinates gives {1, 2}, since 7 = 1 + 2 * 3.
                result[i] = code % base;
                code /= base;
            }
            return result;
        }

        @Override
        public Set<Integer> vertexSet() {
            return vertices;
        }

        @Override
        public Set<Integer> nbrs(Integer v) {
            Set<Integer> result = new LinkedHashSet<Integer>();
            int[] coord = int2coord(v, D, L);
            // step is L^d, so adding or subtracting it moves coordinate d by one; bounds are
            // tested on the coordinate, so no neighbour wraps to another row. Example: L = 3, D =
            // 2, v = 5 has coordinates {2, 1} and neighbours 4, 2 and 8.
            int step = 1;
            for (int d = 0; d < D; d++) {
                if (coord[d] > 0) {
                    result.add(v - step);
                }
                if (coord[d] < L - 1) {
                    result.add(v + step);
                }
                step *= L;
            }
            return result;
        }

        @Override
        public boolean hasEdge(Integer a, Integer b) {
            // The membership test keeps codes outside the grid from having edges, since int2coord
            // would still give them coordinates.
            return vertices.contains(a) && nbrs(a).contains(b);
        }
    }

    /** Vertices 0..n-1, edges i--i+1. */
    public static Graph<Integer> chainGraph(int n) {
        // n = 0 gives an empty graph and n = 1 a single vertex with no edges.
        HashGraph<Integer> result = new HashGraph<Integer>();
        for (int i = 0; i < n; i++) {
            result.addVertex(i);
            if (i > 0) {
                result.addEdge(i - 1, i);
            }
        }
        return result;
    }

    /** n isolated vertices 0..n-1. */
    public static Graph<Integer> discon(int n) {
        HashGraph<Integer> result = new HashGraph<Integer>();
        for (int i = 0; i < n; i++) {
            result.addVertex(i);
        }
        return result;
    }

    public static Graph<Integer> boundedGrid(int D, int L) {
        return new Grid(D, L);
    }

    /** Each undirected edge once. */
    public static <V> Set<UnorderedPair<V, V>> edgeSet(Graph<V> g) {
        // Each edge is met from both ends; the set keeps a single entry per undirected edge.
        Set<UnorderedPair<V, V>> result = new LinkedHashSet<UnorderedPair<V, V>>();
        for (V v : g.vertexSet()) {
            for (V u : g.nbrs(v)) {
                result.add(new UnorderedPair<V, V>(v, u));
            }
        }
        return result;
    }

    public static <V> Graph<V> union(Graph<V> g1, Graph<V> g2) {
        Set<V> vertices = new LinkedHashSet<V>(g1.vertexSet());
        vertices.addAll(g2.vertexSet());
        Set<UnorderedPair<V, V>> edges = edgeSet(g1);
        edges.addAll(edgeSet(g2));
        // The result is a new graph, so later changes to g1 or g2 do not reach it.
        return new HashGraph<V>(vertices, edges);
    }

    public static <V> boolean equals(Graph<V> g1, Graph<V> g2) {
        // Compares sets, so neighbour order and insertion order do not matter.
        return g1.vertexSet().equals(g2.vertexSet()) && edgeSet(g1).equals(edgeSet(g2));
    }

    /** Acyclic iff #edges = #vertices - #components. */
    public static <V> boolean isForest(Graph<V> g) {
        // Example: a triangle has 3 edges but 3 - 1 = 2 allowed, so it is not a forest; a 3-vertex
        // path has 2 and passes.
        return edgeSet(g).size() == g.vertexSet().size() - components(g).size();
    }

    /** Vertex sets of the connected components. */
    public static <V> List<Set<V>> components(Graph<V> g) {
        // Iterative depth-first search; a vertex is marked seen when pushed, so it enters the
        // stack only once.
        List<Set<V>> result = new ArrayList<Set<V>>();
        Set<V> seen = new HashSet<V>();
        for (V start : g.vertexSet()) {
            if (seen.add(start)) {
                Set<V> component = new LinkedHashSet<V>();
                List<V> stack = new ArrayList<V>();
                stack.add(start);
                while (!stack.isEmpty()) {
                    V v = stack.remove(stack.size() - 1);
                    component.add(v);
                    for (V u : g.nbrs(v)) {
                        if (seen.add(u)) {
                            stack.add(u);
                        }
                    }
                }
                result.add(component);
            }
        }
        return result;
    }

    /**
     * Spanning tree of a connected acyclic graph, rooted at its smallest vertex, children in
     * increasing order. Throws if g is empty, has a cycle or is disconnected.
     */
    public static <V extends Comparable<V>> Tree<V> toTree(Graph<V> g) {
        if (g.vertexSet().isEmpty()) {
            throw new RuntimeException("Empty graph");
        }
        Set<V> visited = new HashSet<V>();
        // Rooting at the minimum makes the tree independent of vertex iteration order.
        Tree<V> result = toTree(g, Collections.min(g.vertexSet()), null, visited);
        // The search from the root reaches only its own component, so fewer visited vertices than
        // the graph has means more than one component.
        if (visited.size() != g.vertexSet().size()) {
            throw new RuntimeException("Graph is not connected");
        }
        return result;
    }

    private static <V extends Comparable<V>> Tree<V> toTree(Graph<V> g, V v, V parent,
            Set<V> visited) {
        visited.add(v);
        Tree<V> result = new Tree<V>(v);
        List<V> nbrs = new ArrayList<V>(g.nbrs(v));
        Collections.sort(nbrs);
        for (V u : nbrs) {
            // The edge back to the parent is skipped; any other already visited neighbour closes a
            // cycle.
            if (parent != null && u.equals(parent)) {
                continue;
            }
            if (visited.contains(u)) {
                throw new RuntimeException("Graph has a cycle");
            }
            result.getChildren().add(toTree(g, u, v, visited));
        }
        return result;
    }

    /**
     * ASCII picture of the edges of g present in the D=2 grid of side L: 'o' are vertices, '-'
     * and '|' edges.
     */
    public static String print2DGrid(Graph<Integer> g, int D, int L) {
        if (D != 2) {
            throw new RuntimeException("Only D=2 can be printed");
        }
        StringBuilder result = new StringBuilder();
        for (int y = 0; y < L; y++) {
            for (int x = 0; x < L; x++) {
                // Codes match Grid with x as coordinate 0; for L = 2 and all edges present the
                // output is "o-o", then "| |", then "o-o".
                int v = x + L * y;
                result.append('o');
                if (x < L - 1) {
                    result.append(g.hasEdge(v, v + 1) ? '-' : ' ');
                }
            }
            result.append('\n');
            if (y < L - 1) {
                for (int x = 0; x < L; x++) {
                    int v = x + L * y;
                    result.append(g.hasEdge(v, v + L) ? '|' : ' ');
                    if (x < L - 1) {
                        result.append(' ');
                    }
                }
                result.append('\n');
            }
        }
        return result.toString();
    }

    private Graphs() {
    }
}
