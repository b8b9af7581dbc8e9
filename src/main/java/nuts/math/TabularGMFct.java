/*
 * Stores a graphical-model function as one state-indexed array per vertex and one table per
 * directed neighbour pair; set writes entries and get reads them. The first constructor sizes
 * every array from the per-vertex state counts, and the copy constructor replays each entry of
 * another function through set.
 */
package nuts.math;

import java.util.HashMap;
import java.util.Map;

/**
 * GMFct stored in arrays. An edge table is kept under both orientations, so set(a,b,s,t,v) also
 * makes get(b,a,t,s) return v.
 */
public class TabularGMFct<V> implements GMFct<V> {

    private final Graph<V> graph;
    private final Map<V, double[]> nodes = new HashMap<V, double[]>();
    private final Map<V, Map<V, double[][]>> edges = new HashMap<V, Map<V, double[][]>>();

    /** All entries start at 0. */
    public TabularGMFct(Graph<V> g, Map<V, Integer> nStatesPerVertex) {
        this.graph = g;
        for (V v : g.vertexSet()) {
            nodes.put(v, new double[nStatesPerVertex.get(v)]);
            edges.put(v, new HashMap<V, double[][]>());
        }
        // Runs after all node arrays exist, because nStates reads their lengths; a table is made
        // in each direction in which u is listed as a neighbour of v.
        for (V v : g.vertexSet()) {
            for (V u : g.nbrs(v)) {
                edges.get(v).put(u, new double[nStates(v)][nStates(u)]);
            }
        }
    }

    /** Copy of src's graph, domain and entries. */
    public TabularGMFct(GMFct<V> src) {
        this(src.graph(), GMFctUtils.domain(src));
        GMFctUtils.visit(src, new CliqueVisitor<V>() {
            public void visitEdge(V n1, V n2, int s1, int s2) {
                set(n1, n2, s1, s2, src.get(n1, n2, s1, s2));
            }

            public void visitVertex(V n, int s) {
                set(n, s, src.get(n, s));
            }
        });
    }

    public void set(V a, V b, int s, int t, double v) {
        // Writes the transposed entry too, keeping both orientations equal; the a-to-b and b-to-a
        // tables must both exist, so each vertex must be in the other's neighbour list.
        edges.get(a).get(b)[s][t] = v;
        edges.get(b).get(a)[t][s] = v;
    }

    public void set(V n, int s, double v) {
        nodes.get(n)[s] = v;
    }

    public void scale(V n, int s, double factor) {
        nodes.get(n)[s] *= factor;
    }

    @Override
    public int nStates(V node) {
        return nodes.get(node).length;
    }

    @Override
    public double get(V n1, V n2, int s1, int s2) {
        return edges.get(n1).get(n2)[s1][s2];
    }

    @Override
    public double get(V node, int s) {
        return nodes.get(node)[s];
    }

    @Override
    public Graph<V> graph() {
        return graph;
    }
}
