package scratch;

import fig.basic.UnorderedPair;

import java.util.List;
import java.util.Random;

import nuts.math.Graph;
import nuts.math.Graphs;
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
  double nEdges;
  SummaryStatistics ss;
  static final int iterUnit = 1000000; 

  public MonomerDimer() {
    throw new Error("Unresolved compilation problem: \n\tThe import edu.berkeley.nlp.util.Counters cannot be resolved\n");
  }

  public Counter<UnorderedPair<Integer, Integer>> stdSampler(int numIters) {
    throw new Error("Unresolved compilation problem: \n");
  }
  
  public Counter<UnorderedPair<Integer, Integer>> rbSampler(int numIters) {
    throw new Error("Unresolved compilation problem: \n");
  }
  
  @Override
  public void run() {
    throw new Error("Unresolved compilation problem: \n");
  }
  
  public static double meanDiff(Counter<UnorderedPair<Integer, Integer>> first,
      Counter<UnorderedPair<Integer, Integer>> second) {
    throw new Error("Unresolved compilation problem: \n");
  }
  
  public static Counter<UnorderedPair<Integer, Integer>> normalize(Counter<UnorderedPair<Integer, Integer>> sum) {
    throw new Error("Unresolved compilation problem: \n");
  }
  
  public static void aggregateStats(Counter<UnorderedPair<Integer, Integer>> sum, MutableGraph<Integer> state) {
    throw new Error("Unresolved compilation problem: \n");
  }
  
  public void modifiedAggregateStats(Counter<UnorderedPair<Integer, Integer>> sum, MutableGraph<Integer> state) {
    throw new Error("Unresolved compilation problem: \n");
  }
  
  private void move(boolean modifiedChain) {
    throw new Error("Unresolved compilation problem: \n");
  }
  
  private double removeRatio() {
    throw new Error("Unresolved compilation problem: \n");
  }
  
  private double addRatio() {
    throw new Error("Unresolved compilation problem: \n");
  }
  
  private void add(UnorderedPair<Integer,Integer> edge) {
    throw new Error("Unresolved compilation problem: \n");
  }
  
  private void remove(UnorderedPair<Integer,Integer> edge) {
    throw new Error("Unresolved compilation problem: \n");
  }
  
  private UnorderedPair<Integer,Integer> randomEdge() {
    throw new Error("Unresolved compilation problem: \n");
  }
  
  private void print(Graph<Integer> g) {
    throw new Error("Unresolved compilation problem: \n");
  }
  
  public static void main(String[] args) {
    throw new Error("Unresolved compilation problem: \n");
  }
}
