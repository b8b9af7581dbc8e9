package nuts.math;

/**
 * Pairwise function on a graph: one table per vertex and one per edge. Edge tables are the same
 * whichever way an edge is read: get(a,b,s,t) == get(b,a,t,s).
 */
public interface GMFct<V> {
    public int nStates(V node);

    public double get(V n1, V n2, int s1, int s2);

    public double get(V node, int s);

    public Graph<V> graph();
}
