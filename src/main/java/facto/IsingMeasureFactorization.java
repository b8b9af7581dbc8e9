/*
 * Estimates the log partition function of a binary model on a bounded grid by covering the grid
 * with a growing list of random maximal forests and running MFBP with one ForestFacto per forest,
 * printing the exact value first for comparison. main fills the static map and indexer, turns the
 * pairwise potentials into a natural parameter vector, and then on each outer step adds a new
 * cover, rebuilds every factor and runs ten MFBP iterations from scratch. ForestFacto reads map
 * and indexer, so main must set both before any factor is built or used.
 */
package facto;

import fig.basic.UnorderedPair;

import infer.Exact2DIsing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import nuts.math.CliqueVisitor;
import nuts.math.GMFct;
import nuts.math.GMFctUtils;
import nuts.math.Graph;
import nuts.math.Graphs;
import nuts.math.HashGraph;
import nuts.math.TabularGMFct;
import nuts.math.TreeSumProd;
import nuts.util.Indexer;

public class IsingMeasureFactorization {

	public static final int N=5;
	/**
	 * Fills only edge coordinates, with the log of the pairwise potential for each state pair;
	 * node coordinates stay 0. nonLogPot.length bounds both state loops, so the table must be
	 * square with one row per state. With the all-ones table in main every entry becomes log 1 =
	 * 0.
	 */
	private static double[] naturalParam(double[][] nonLogPot, Graph<Integer> g, Indexer<Object> indexer) {
		double[] result = new double[indexer.size()];
		for (UnorderedPair<Integer,Integer> edge : Graphs.edgeSet(g)) {
			for (int s1=0; s1<nonLogPot.length; s1++) {
				for (int s2=0; s2<nonLogPot.length; s2++) {
					result[GMFctUtils.getEdgePotentialIndex(indexer,edge.getFirst(),edge.getSecond(),s1,s2)] = Math.log(nonLogPot[s1][s2]);
				}
			}
		}
		return result;
	}

	/**
	 * Factor corresponding to forest, takes natural parameter vector, and returns l_k, and \lambda^l_k
	 */
	public static class ForestFacto implements Factor {
		public ForestFacto(Graph<Integer> forest) {
			this.forest = forest;
		}
		public final Graph<Integer> forest;

		/**Returns tabular moments*/
		private GMFct<Integer> getMoments(double[] naturalParams) {
			// Every node and edge entry starts at one and is then overwritten with exp of its
			// natural parameter, so the table holds the forest's unnormalised potentials; the
			// state count per vertex comes from the static map.
			final TabularGMFct<Integer> pots=GMFctUtils.ones(new TabularGMFct(forest, map));
			GMFctUtils.visit(pots, new CliqueVisitor<Integer> () {
				@Override public void visitEdge(Integer n1, Integer n2, int s1, int s2) {
					pots.set(n1,n2,s1,s2, Math.exp(naturalParams[GMFctUtils.getEdgePotentialIndex(indexer,n1,n2,s1,s2)]));						
				}
	
				@Override public void visitVertex(Integer n, int s) {
					pots.set(n,s, Math.exp(naturalParams[GMFctUtils.getNodePotentialIndex(indexer, n, s)]));						
				}});
			// Tree sum-product gives exact moments here because every graph handed to ForestFacto
			// comes from randomForestCover, which only keeps graphs that pass Graphs.isForest.
			return TreeSumProd.computeMoments(pots);
		}
		@Override
		public double entropy(double[] naturalParameters) {
			// Entropy of the tractable forest model whose parameters are the given vector
			// restricted to the forest's nodes and edges.
			return GMFctUtils.entropy(getMoments(naturalParameters));
		}
	 
		@Override
		public double[] gradient(double[] naturalParameters) {
			// Coordinates outside the forest are not constrained by this factor: moment 1/2, log-odds 0,
			// so MFBP's update adds nothing there. A moment of 0 would veto every edge the forest lacks.
			final double[] result = new double[naturalParameters.length];
			Arrays.fill(result, 0.5);
			final GMFct<Integer> moments = getMoments(naturalParameters);

			// Only coordinates of the forest's own nodes and edges are overwritten with their
			// moments; all others keep the 0.5 set above.
			GMFctUtils.visit(moments, new CliqueVisitor<Integer> () {
				@Override public void visitEdge(Integer n1, Integer n2, int s1, int s2) {
					result[GMFctUtils.getEdgePotentialIndex(indexer,n1,n2,s1,s2)]=moments.get(n1, n2, s1, s2);		
				}
	
				@Override public void visitVertex(Integer n, int s) {
					result[GMFctUtils.getNodePotentialIndex(indexer,n,s)]=moments.get(n, s);
				}});
			
			return result;
		}
		
	}
	
	/**
	 * Each superGraph edge missing from subgraph yields one candidate: subgraph's edges plus that
	 * edge, over superGraph's vertices. A candidate is kept only if it is still a forest, so an
	 * empty result means no remaining edge can be added without closing a cycle.
	 */
	public static List<Graph<Integer>> oneEdgeAwayAcyclicSuccessors(Graph<Integer> superGraph, Graph<Integer> subgraph) {
		List<Graph<Integer>> result = new ArrayList<Graph<Integer>>();
		Set<UnorderedPair<Integer, Integer>> edgeSet = Graphs.edgeSet(subgraph);
		for (UnorderedPair<Integer, Integer> edge : Graphs.edgeSet(superGraph)) {
			if (!subgraph.hasEdge(edge.getFirst(),edge.getSecond())) {
				// A fresh copy per candidate keeps each candidate's added edge out of the shared
				// edge set and out of the other candidates.
				Set<UnorderedPair<Integer, Integer>> edgeCopy = new HashSet<UnorderedPair<Integer, Integer>>(edgeSet);
				edgeCopy.add(edge);					
				Graph<Integer> oneEdgeAwayGraph = Graphs.union(subgraph,new HashGraph<Integer>(superGraph.vertexSet(), edgeCopy));
				if (Graphs.isForest(oneEdgeAwayGraph)) {
					result.add(oneEdgeAwayGraph);
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns a random forest-cover of the given graph by randomly moving edge-by-edge
	 */
	public static Graph<Integer> randomForestCover(Graph<Integer> superGraph, Random rand)
	{
		// Starts edgeless and adds one uniformly chosen acyclic edge per step until none is left,
		// so the result is a maximal forest. On a connected superGraph with V vertices that is a
		// spanning tree with V-1 edges.
		Graph<Integer> result = Graphs.discon(superGraph.vertexSet().size()); 
		for(;;) {
			List<Graph<Integer>> oneEdgeAwayAcyclicSuccessors = oneEdgeAwayAcyclicSuccessors(superGraph, result);
			if (!(oneEdgeAwayAcyclicSuccessors.size()>0)) {break;}//in that case we can't continue
	    
			result=oneEdgeAwayAcyclicSuccessors.get(rand.nextInt(oneEdgeAwayAcyclicSuccessors.size()));
		}
		return result;
	}
	
	/**Tries to find a random forest cover different from any in currentList.
	 * 
	 * Returns null if cannot find it within <code>trials</code> attempts
	 * */
	public static Graph<Integer> nextDistinctRandomForestCover(Graph<Integer> superGraph, List<Graph<Integer>> currentList, Random rand, int trials)
	{
		// Each trial draws a whole new cover and compares it with every graph already listed via
		// Graphs.equals, so a trial costs one cover plus one comparison per listed graph.
		for (int i=0; i<trials; i++) {
			Graph<Integer> candidate = randomForestCover(superGraph,rand);
			boolean differentFromCurrentList=true;
			for (Graph<Integer> current : currentList) {
				if (Graphs.equals(candidate, current)) {
					differentFromCurrentList=false;
					break;
				}
			}
			if (differentFromCurrentList) {
				return candidate;
			}
		}
		return null;
	}

	 
	/**
	 * Maps node and edge state coordinates to positions in the parameter, gradient and moment
	 * vectors; naturalParam and ForestFacto must share it.
	 */
	public static Indexer<Object> indexer;
	
	/**
	 * Number of states of each grid vertex, 2 for all of them; the tabular functions read it.
	 */
	public static Map<Integer,Integer> map;

	
	public static void main(String[] args) {
		
		// All-ones potentials make every natural parameter 0.
		double[][] nonLogPot = new double[][] {{1, 1},{1, 1}};
		
		Exact2DIsing exact=new Exact2DIsing(N, nonLogPot);
		
		System.out.println("Exact logZ="+exact.logZ());
		
		map=new HashMap<Integer,Integer>();
		Graph<Integer> grid=Graphs.boundedGrid(2, N);
		for (Integer v : grid.vertexSet()) {
			map.put(v,2);
		}
		
		GMFct<Integer> blank=new TabularGMFct<Integer>(grid,map);
		indexer = GMFctUtils.createIndexer(blank);
		
		double[] naturalParam = naturalParam(nonLogPot,grid,indexer);
		
		List<Graph<Integer>> currentList = new ArrayList<Graph<Integer>>();
		List<Long> times = new ArrayList<Long>();
		
		// A new MFBP is built each time, so perturbations restart at zero and earlier runs carry
		// nothing over.
		for (int iter = 0; iter< 100; iter++) {
			System.out.println("------------------------------");
			Graph<Integer> factGraph = nextDistinctRandomForestCover(grid, currentList, rand, 10);
			currentList.add(factGraph);
			System.out.println(Graphs.print2DGrid(factGraph,2,N));
			Factor[] factorArray = new Factor[currentList.size()];
			for (int i=0; i<currentList.size(); i++) {
				factorArray[i]=new ForestFacto(currentList.get(i));
			}
			// The vector is already in log space, and mean-field mode is required by
			// logPartitionEstimate.
			MFBP mfBP = new MFBP(naturalParam, factorArray, true, true);
			for (int subIter=0; subIter<10; subIter++) {
				mfBP.iterate();
			}
			System.out.println("Current estimate="+mfBP.logPartitionEstimate());
		}		
		
	}

	/**
	 * A fixed seed makes each run draw the same sequence of forest covers.
	 */
	public static Random rand = new Random(1); 
	 
}
