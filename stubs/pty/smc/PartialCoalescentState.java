// Stand-in for the outside phylogenetics library pty (not served by any registry).
package pty.smc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pty.io.Dataset;
import pty.smc.models.CTMC;

/**
 * A forest of rooted, clock-like subtrees over the taxa of a dataset. A state never changes:
 * coalesce returns a new state that shares the untouched subtrees. Each subtree keeps its
 * Felsenstein pruning partial likelihoods, rescaled per site.
 */
public class PartialCoalescentState {
  private static class Node {
    final Node left, right;
    final int leaf; // taxon index, or -1 for an internal node
    final double height;
    final double[][] partial; // [site][state], maximum 1 per site
    final double[] logScale; // per site: log of the factors taken out of partial
    double logLikelihood;

    Node(Node left, Node right, int leaf, double height, double[][] partial, double[] logScale, double[] pi) {
      this.left = left;
      this.right = right;
      this.leaf = leaf;
      this.height = height;
      this.partial = partial;
      this.logScale = logScale;
      for (int site = 0; site < partial.length; site++) {
        double sum = 0.0;
        for (int s = 0; s < pi.length; s++) sum += pi[s] * partial[site][s];
        logLikelihood += logScale[site] + Math.log(sum);
      }
    }
  }

  private final CTMC ctmc;
  private final List<Node> roots;
  private final int nLeaves;
  private final double height;
  private final double logLikelihood;

  private PartialCoalescentState(CTMC ctmc, List<Node> roots, int nLeaves, double height) {
    this.ctmc = ctmc;
    this.roots = Collections.unmodifiableList(roots);
    this.nLeaves = nLeaves;
    this.height = height;
    double ll = 0.0;
    for (Node n : roots) ll += n.logLikelihood;
    this.logLikelihood = ll;
  }

  /**
   * Every taxon is its own subtree, at height 0.
   */
  public static PartialCoalescentState initFastState(Dataset d, CTMC c) {
    List<Node> leaves = new ArrayList<Node>();
    for (double[][] obs : d.observations().values())
      leaves.add(new Node(null, null, leaves.size(), 0.0, obs, new double[obs.length], c.stationary()));
    return new PartialCoalescentState(c, leaves, leaves.size(), 0.0);
  }

  public int nRoots() {
    return roots.size();
  }

  /**
   * Log-likelihood of the forest: the sum over subtrees, each root drawn from the stationary law.
   */
  public double logLikelihood() {
    return logLikelihood;
  }

  /**
   * Joins subtrees i and j (i != j) under a new root placed delta above the current height.
   */
  public PartialCoalescentState coalesce(int i, int j, double delta) {
    Node a = roots.get(i), b = roots.get(j);
    double h = height + delta;
    double[][] pa = ctmc.transition(h - a.height), pb = ctmc.transition(h - b.height);
    int nSites = a.partial.length, k = pa.length;
    double[][] partial = new double[nSites][k];
    double[] logScale = new double[nSites];
    for (int site = 0; site < nSites; site++) {
      double max = 0.0;
      for (int s = 0; s < k; s++) {
        double la = 0.0, lb = 0.0;
        for (int t = 0; t < k; t++) {
          la += pa[s][t] * a.partial[site][t];
          lb += pb[s][t] * b.partial[site][t];
        }
        partial[site][s] = la * lb;
        max = Math.max(max, partial[site][s]);
      }
      for (int s = 0; s < k; s++) partial[site][s] /= max;
      logScale[site] = a.logScale[site] + b.logScale[site] + Math.log(max);
    }
    List<Node> next = new ArrayList<Node>(roots);
    next.remove(Math.max(i, j));
    next.remove(Math.min(i, j));
    next.add(new Node(a, b, -1, h, partial, logScale, ctmc.stationary()));
    return new PartialCoalescentState(ctmc, next, nLeaves, h);
  }

  /**
   * Distances along the tree between taxa, indexed in dataset order: twice the height of their
   * most recent common ancestor, infinite while they sit in different subtrees.
   */
  public double[][] distances() {
    double[][] d = new double[nLeaves][nLeaves];
    for (int x = 0; x < nLeaves; x++) {
      Arrays.fill(d[x], Double.POSITIVE_INFINITY);
      d[x][x] = 0.0;
    }
    for (Node n : roots) fill(n, d);
    return d;
  }

  private static List<Integer> fill(Node n, double[][] d) {
    if (n.leaf >= 0) return new ArrayList<Integer>(Collections.singletonList(n.leaf));
    List<Integer> l = fill(n.left, d), r = fill(n.right, d);
    for (int x : l)
      for (int y : r) d[x][y] = d[y][x] = 2.0 * n.height;
    l.addAll(r);
    return l;
  }
}
