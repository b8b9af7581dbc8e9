/*
 * Declares callbacks for one vertex and for a pair of vertices, each also given int values.
 */
package nuts.math;

public interface CliqueVisitor<V> {
    public void visitEdge(V n1, V n2, int s1, int s2);

    public void visitVertex(V n, int s);
}
