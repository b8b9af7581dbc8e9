package nuts.math;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Edge tables of a pairwise model whose vertices all have nStates states. Entries start at 0 and
 * are the same whichever way an edge is read: get(a,b,s,t) == get(b,a,t,s).
 */
public class EdgePosteriors<V> {

    private final int nStates;
    private final Map<V, Map<V, double[][]>> tables = new HashMap<V, Map<V, double[][]>>();

    public EdgePosteriors(int nStates) {
        this.nStates = nStates;
    }

    public int nStates(V node) {
        return nStates;
    }

    public double get(V n1, V n2, int s1, int s2) {
        Map<V, double[][]> row = tables.get(n1);
        return row == null || !row.containsKey(n2) ? 0 : row.get(n2)[s1][s2];
    }

    public void set(V n1, V n2, int s1, int s2, double value) {
        table(n1, n2)[s1][s2] = value;
        table(n2, n1)[s2][s1] = value;
    }

    public void increment(V n1, V n2, int s1, int s2, double delta) {
        set(n1, n2, s1, s2, get(n1, n2, s1, s2) + delta);
    }

    /** Marginal of node, read off one of its stored edges. */
    public double getMarginal(V node, int s) {
        double sum = 0;
        for (double p : tables.get(node).values().iterator().next()[s]) {
            sum += p;
        }
        return sum;
    }

    /** weight * first + (1 - weight) * second, over the edges of both. */
    public static <V> EdgePosteriors<V> mixture(EdgePosteriors<V> first, EdgePosteriors<V> second,
            double weight) {
        EdgePosteriors<V> result = new EdgePosteriors<V>(first.nStates);
        for (EdgePosteriors<V> ep : Arrays.asList(first, second)) {
            for (V n1 : ep.tables.keySet()) {
                for (V n2 : ep.tables.get(n1).keySet()) {
                    for (int s1 = 0; s1 < result.nStates; s1++) {
                        for (int s2 = 0; s2 < result.nStates; s2++) {
                            result.set(n1, n2, s1, s2, weight * first.get(n1, n2, s1, s2)
                                    + (1 - weight) * second.get(n1, n2, s1, s2));
                        }
                    }
                }
            }
        }
        return result;
    }

    private double[][] table(V n1, V n2) {
        if (!tables.containsKey(n1)) {
            tables.put(n1, new HashMap<V, double[][]>());
        }
        if (!tables.get(n1).containsKey(n2)) {
            tables.get(n1).put(n2, new double[nStates][nStates]);
        }
        return tables.get(n1).get(n2);
    }
}
