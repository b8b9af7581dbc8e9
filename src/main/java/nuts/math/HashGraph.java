/*
 * Mutable undirected graph stored as a map from each vertex to its neighbour set. addEdge writes
 * both directions, so neighbour sets stay symmetric, and every other builder goes through
 * addVertex and addEdge. Linked containers keep insertion order.
 */
package nuts.math;

import fig.basic.UnorderedPair;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import nuts.util.Tree;

/**
 * Adjacency sets kept in insertion order, so iteration is reproducible.
 */
public class HashGraph<V> implements MutableGraph<V> {

    private final Map<V, Set<V>> adj = new LinkedHashMap<V, Set<V>>();

    public HashGraph() {
    }

    /** Vertices are the tree labels, edges the parent-child links. */
    public HashGraph(Tree<V> tree) {
        addTree(tree);
    }

    private void addTree(Tree<V> tree) {
        addVertex(tree.getLabel());
        for (Tree<V> child : tree.getChildren()) {
            // The child subtree is added before the link, which addEdge would create anyway.
            addTree(child);
            addEdge(tree.getLabel(), child.getLabel());
        }
    }

    public HashGraph(Set<V> vertices, Set<UnorderedPair<V, V>> edges) {
        for (V v : vertices) {
            addVertex(v);
        }
        for (UnorderedPair<V, V> e : edges) {
            addEdge(e.getFirst(), e.getSecond());
        }
    }

    @Override
    public void addVertex(V v) {
        // Re-adding a vertex keeps its existing neighbours.
        if (!adj.containsKey(v)) {
            adj.put(v, new LinkedHashSet<V>());
        }
    }

    @Override
    public void addEdge(V a, V b) {
        addVertex(a);
        addVertex(b);
        adj.get(a).add(b);
        adj.get(b).add(a);
    }

    @Override
    public Set<V> vertexSet() {
        // Returns the live key set, so callers see later additions.
        return adj.keySet();
    }

    @Override
    public Set<V> nbrs(V v) {
        // A vertex never added gives null rather than an empty set.
        return adj.get(v);
    }

    @Override
    public boolean hasEdge(V a, V b) {
        Set<V> n = adj.get(a);
        return n != null && n.contains(b);
    }
}
