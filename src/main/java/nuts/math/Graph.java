/*
 * Read-only view of an undirected simple graph's vertices and neighbours.
 */
package nuts.math;

import java.util.Set;

/**
 * Undirected simple graph.
 */
public interface Graph<V> {
    public Set<V> vertexSet();

    public Set<V> nbrs(V v);

    public boolean hasEdge(V a, V b);
}
