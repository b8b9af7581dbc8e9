package nuts.math;

/**
 * Graph that can grow by adding vertices and undirected edges.
 */
public interface MutableGraph<V> extends Graph<V> {
    public void addVertex(V v);

    public void addEdge(V a, V b);
}
