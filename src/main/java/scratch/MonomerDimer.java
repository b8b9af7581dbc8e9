/*
 * Runs two Markov chains on monomer-dimer configurations and compares their estimates of how often
 * each grid edge is a dimer. move proposes toggling one random edge and keeps the dimers disjoint.
 * The standard chain counts the edges present in each state, while the Rao-Blackwellized chain
 * adds each edge's conditional probability. Both chains share state, rand and nEdges, and run
 * calls the standard sampler first, so the second chain starts where the first ended.
 */
package scratch;

import fig.basic.UnorderedPair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import nuts.math.Graph;
import nuts.math.Graphs;
import nuts.math.HashGraph;
import nuts.math.MutableGraph;
import nuts.util.Counter;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

public class MonomerDimer implements Runnable {
  int L;
  MutableGraph<Integer> state;
  Graphs.Grid grid;
  List<UnorderedPair<Integer,Integer>> edges;
  Random rand;
  double lambda;
  double currentWeight;
  /**
   * Number of dimers in state, kept in step by add and remove.
   */
  double nEdges;
  SummaryStatistics ss;
  /**
   * Each unit of numIters means a million moves.
   */
  static final int iterUnit = 1000000; 

  public MonomerDimer() {
    // Monomer-dimer model on the L x L grid: a state is a set of disjoint edges (dimers),
    // weighted lambda^(number of dimers).
    L = 4;
    lambda = 1;
    rand = new Random(1);
    grid = new Graphs.Grid(2, L);
    edges = new ArrayList<UnorderedPair<Integer, Integer>>(Graphs.edgeSet(grid));
    state = new HashGraph<Integer>();
    for (Integer v : grid.vertexSet())
      state.addVertex(v);
    ss = new SummaryStatistics();
  }

  public Counter<UnorderedPair<Integer, Integer>> stdSampler(int numIters) {
    Counter<UnorderedPair<Integer, Integer>> sum = new Counter<UnorderedPair<Integer, Integer>>();
    // Statistics are taken after every move, rejected ones included, so a state that persists
    // counts once per step.
    for (int i = 0; i < numIters * iterUnit; i++) {
      move(false);
      aggregateStats(sum, state);
      ss.addValue(nEdges);
    }
    return normalize(sum);
  }
  
  public Counter<UnorderedPair<Integer, Integer>> rbSampler(int numIters) {
    Counter<UnorderedPair<Integer, Integer>> sum = new Counter<UnorderedPair<Integer, Integer>>();
    for (int i = 0; i < numIters * iterUnit; i++) {
      move(true);
      modifiedAggregateStats(sum, state);
    }
    return normalize(sum);
  }
  
  @Override
  public void run() {
    Counter<UnorderedPair<Integer, Integer>> std = stdSampler(1);
    print(state);
    System.out.println("Mean number of dimers: " + ss.getMean());
    Counter<UnorderedPair<Integer, Integer>> rb = rbSampler(1);
    System.out.println("Most frequent dimers (standard): " + std.toString(3));
    System.out.println("Most frequent dimers (Rao-Blackwellized): " + rb.toString(3));
    // Both counters are normalized to sum to 1 before they are compared.
    System.out.println("Mean absolute difference of the two: " + meanDiff(std, rb));
  }
  
  public static double meanDiff(Counter<UnorderedPair<Integer, Integer>> first,
      Counter<UnorderedPair<Integer, Integer>> second) {
    Set<UnorderedPair<Integer, Integer>> keys =
        new HashSet<UnorderedPair<Integer, Integer>>(first.keySet());
    keys.addAll(second.keySet());
    double sum = 0;
    for (UnorderedPair<Integer, Integer> key : keys)
      sum += Math.abs(first.getCount(key) - second.getCount(key));
    // Averages over the union of keys; with both counters empty this is 0/0, giving NaN.
    return sum / keys.size();
  }
  
  public static Counter<UnorderedPair<Integer, Integer>> normalize(Counter<UnorderedPair<Integer, Integer>> sum) {
    Counter<UnorderedPair<Integer, Integer>> result =
        new Counter<UnorderedPair<Integer, Integer>>();
    // Copies before normalizing, so the raw sum is left unchanged.
    result.incrementAll(sum);
    result.normalize();
    return result;
  }
  
  public static void aggregateStats(Counter<UnorderedPair<Integer, Integer>> sum, MutableGraph<Integer> state) {
    for (UnorderedPair<Integer, Integer> edge : Graphs.edgeSet(state))
      sum.incrementCount(edge, 1);
  }
  
  public void modifiedAggregateStats(Counter<UnorderedPair<Integer, Integer>> sum, MutableGraph<Integer> state) {
    // Rao-Blackwellized: each edge adds its probability of being a dimer given the other edges.
    for (UnorderedPair<Integer, Integer> edge : edges)
      if (state.hasEdge(edge.getFirst(), edge.getSecond())
          || state.nbrs(edge.getFirst()).isEmpty() && state.nbrs(edge.getSecond()).isEmpty())
        sum.incrementCount(edge, lambda / (1 + lambda));
  }
  
  private void move(boolean modifiedChain) {
    // Toggles a random edge: Metropolis, or in the modified chain a heat-bath draw from the
    // edge's conditional. An edge touching another dimer stays out.
    UnorderedPair<Integer, Integer> edge = randomEdge();
    boolean present = state.hasEdge(edge.getFirst(), edge.getSecond());
    // An absent edge can be added only if neither endpoint already belongs to a dimer; otherwise
    // the move does nothing.
    if (!present
        && !(state.nbrs(edge.getFirst()).isEmpty() && state.nbrs(edge.getSecond()).isEmpty()))
      return;
    double ratio = present ? removeRatio() : addRatio();
    // With lambda = 1 the ratio is 1, so Metropolis toggles every allowed edge while the heat-bath
    // chain toggles with probability 1/2. With lambda = 3, the heat-bath chain adds with
    // probability 3/4 and removes with probability 1/4.
    if (rand.nextDouble() < (modifiedChain ? ratio / (1 + ratio) : Math.min(1, ratio))) {
      if (present)
        remove(edge);
      else
        add(edge);
    }
  }
  
  private double removeRatio() {
    return 1 / lambda;
  }
  
  private double addRatio() {
    return lambda;
  }
  
  private void add(UnorderedPair<Integer,Integer> edge) {
    state.addEdge(edge.getFirst(), edge.getSecond());
    nEdges++;
  }
  
  private void remove(UnorderedPair<Integer,Integer> edge) {
    // MutableGraph cannot remove an edge; the neighbour sets of the HashGraph are live.
    state.nbrs(edge.getFirst()).remove(edge.getSecond());
    state.nbrs(edge.getSecond()).remove(edge.getFirst());
    nEdges--;
  }
  
  private UnorderedPair<Integer,Integer> randomEdge() {
    // Draws uniformly over all grid edges, present or not.
    return edges.get(rand.nextInt(edges.size()));
  }
  
  private void print(Graph<Integer> g) {
    System.out.println(Graphs.print2DGrid(g, 2, L));
  }
  
  public static void main(String[] args) {
    new MonomerDimer().run();
  }
}
