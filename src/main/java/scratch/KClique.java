/*
 * Searches random graphs for k-cliques by growing all cliques one size at a time. initial collects
 * every edge as a 2-clique, prune drops cliques that share vertices with too few others in the
 * working set, and next extends each survivor by every vertex adjacent to all its members. main
 * raises k on fresh 500-vertex graphs with edge probability 0.5 until a search finds no clique.
 */
package scratch;

import fig.basic.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class KClique {
  public static void main(String[] args) {
    int n = 500;
    double p = .5;

    // Each k uses a new unseeded graph, so runs differ, and the program stops at the first k for
    // which no clique is found.
    for (int k = 2; k < n; ++k) {
      UndirectedGraph g = randomGraph(n, p, new Random());
      if (!findKClique(g, k)) return;
    }
  }

  public static boolean findKClique(UndirectedGraph g, int k) {
    Set<Set<Integer>> workingSet = initial(g);
    int curCliqueSize = 2;
    // With k = 2 the loop never runs, and the answer is whether the graph has any edge.
    while (curCliqueSize < k) {
      int n, newN;
      // Pruning repeats until a pass removes nothing, since each removal can lower the counts of
      // other cliques.
      do {
        n = workingSet.size();
        prune(k, g, workingSet);
        newN = workingSet.size();
        System.out.println("Working set reduced from " + n + " to " + newN);
      } while (newN < n);
      workingSet = next(g, workingSet);
      ++curCliqueSize;
    }
    if (workingSet.size() > 0) {
      System.out.println(workingSet.size() + " " + k + "-cliques found");
      return true;
    }
    else {
      System.out.println("No " + k + "-clique found");
      return false;
    }
  }

  public static Set<Set<Integer>> initial(UndirectedGraph g) {
    HashSet<Set<Integer>> result = new HashSet<Set<Integer>>();
    for (int i = 0; i < g.size; ++i) {
      for (int j = i + 1; j < g.size; ++j) {
        if (g.hasEdge(i, j)) {
          Set<Integer> clique = new HashSet<Integer>();
          clique.add(i);
          clique.add(j);
          result.add(clique);
        }
      }
    }
    return result;
  }

  // add all valid nodes
  public static Set<Set<Integer>> next(UndirectedGraph g, Set<Set<Integer>> oldWorkingSet) {
    Set<Set<Integer>> newWorkingSet = new HashSet<Set<Integer>>();
    for (Set<Integer> oldClique : oldWorkingSet) {
      for (int v = 0; v < g.size; ++v) {
        if (oldClique.contains(v)) continue;
        Set<Integer> candidate = new HashSet<Integer>(oldClique);
        candidate.add(v);
        if (g.isClique(new ArrayList<Integer>(candidate))) {
          // Extending {1,2} by 3 and {1,3} by 2 both give {1,2,3}; the set of sets keeps one copy.
          newWorkingSet.add(candidate);
        }
      }
    }
    return newWorkingSet;
  }

  public static void prune(int k, UndirectedGraph g, Set<Set<Integer>> workingSet) {
    Iterator<Set<Integer>> iterator = workingSet.iterator();
    while (iterator.hasNext()) {
      Set<Integer> current = iterator.next();
      int nPrime = Nprime(g, current, workingSet);
      // A clique is kept only if its size plus the number of other cliques sharing a vertex with
      // it reaches k.
      if (nPrime + current.size() < k) {
        iterator.remove();
      }
    }
  }

  // number of cliques in workingSet not equal to clique and which intersect clique
  public static int Nprime(UndirectedGraph g, Set<Integer> clique,
      Set<Set<Integer>> workingSet)
  {
    int n = 0;
    for (Set<Integer> oClique : workingSet) {
      // Scans the whole working set for each clique, so one prune pass is quadratic in the set's
      // size.
      if (intersects(oClique, clique) && !oClique.equals(clique)) {
        ++n;
      }
    }
    return n;
  }

  public static <T> boolean intersects(Set<T> s1, Set<T> s2) {
    for (T t : s1) {
      if (s2.contains(t)) return true;
    }
    return false;
  }

  public static class UndirectedGraph {
    public final int size;
    private final Set<Pair<Integer, Integer>> edges = new HashSet<Pair<Integer, Integer>>();

    public UndirectedGraph(int size) {
      this.size = size;
    }

    public void addEdge(int v, int w) {
      // A duplicate edge throws, as do endpoints outside 0 to size-1, through getKey.
      if (hasEdge(v, w)) throw new RuntimeException();
      edges.add(getKey(v, w));
    }

    public boolean hasEdge(int v, int w) {
      return edges.contains(getKey(v, w));
    }

    private Pair<Integer, Integer> getKey(int v, int w) {
      if (v < 0 || w < 0 || v >= size || w >= size) throw new RuntimeException();
      // The larger vertex goes first, so (2, 5) and (5, 2) map to the same key (5, 2).
      if (v > w) {
        return Pair.newPair(v, w);
      }
      else {
        return Pair.newPair(w, v);
      }
    }

    /**
     * An empty or single-vertex list counts as a clique.
     */
    public boolean isClique(List<Integer> nodes) {
      for (int i = 0; i < nodes.size(); ++i) {
        for (int j = i + 1; j < nodes.size(); ++j) {
          if (!hasEdge(nodes.get(i), nodes.get(j))) return false;
        }
      }
      return true;
    }
  }

  public static UndirectedGraph randomGraph(int n, double p, Random rand) {
    // Each of the n(n-1)/2 vertex pairs gets an edge independently with probability p.
    if (p < 0.0 || p > 1.0 || n < 0) throw new RuntimeException();
    UndirectedGraph g = new UndirectedGraph(n);
    for (int v = 0; v < n; ++v) {
      for (int w = v + 1; w < n; ++w) {
        if (rand.nextDouble() < p) {
          g.addEdge(v, w);
        }
      }
    }
    return g;
  }
}
