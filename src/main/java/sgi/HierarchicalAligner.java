/*
 * Samples a synchronized derivation that aligns two trees, pairing nodes of the first tree with
 * nodes of the second through rules that keep zero, one or two nonterminal descendants as linked
 * slots. Each tree is flattened into an array of subtrees where index 0 is the root and each
 * node's descendants fill the indices right after it, so subtree sizes give contiguous index
 * ranges. The constructor caches nonterminal descendants and the rule treelets that the score
 * function extracts for each node and slot choice. insureInsideScores then fills a bottom-up table
 * of summed weights, and sample walks top-down from the root pair, drawing one rule match per
 * queued pair and queueing the pairs it links.
 */
package sgi;

import fig.basic.Pair;

import goblin.DataPrepUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;

import nuts.math.Sampling;
import nuts.util.Indexer;
import nuts.util.Tree;
import sgi.ScoreFct.Bijection;
import sgi.ScoreFct.Rule;
import sgi.ScoreFct.RuleTreelet;
import sgi.ScoreFct.UniformScoreFct;

/**
 * Hierarchical aligner: samples synchronized rule matches over two trees under
 * the current parameters of the score function.
 */
public class HierarchicalAligner {
	
	/** the probability function */
	private ScoreFct scoreFct;
	/** cached insides-scores (without scoring rules) */
	private double[][] insideScore;
	/** number of nodes in t1 parse tree */
	private int nT1Nodes;
	/** number of nodes in t2 parse tree */
	private int nT2Nodes;
	/**  post-order subtree-sizes for convenience */
	private int[] t1subtreeSizes;
	/** post-order subtree-sizes for convenience */
	private int[] t2subtreeSizes;
	/**
	 * Subtree rooted at each node index; entry 0 is the whole tree, and the size, descendant and
	 * treelet tables all share this indexing.
	 */
	private Tree<String>[] t1subtrees;
	private Tree<String>[] t2subtrees;
	
	/** {@link ScoreFct.RuleTreelet}s covering the whole subtree up to certain depth
	 * chosen by {@link ScoreFct} */
	private RuleTreelet[] t1noSyncRuleTreelets, t2noSyncRuleTreelets;
	/** 
	 * {@link ScoreFct.RuleTreelet}s resulting from substituting one non-term with any other nont-term
	 * accessed via indices [nodeindex][nonTermIndex] */
	private RuleTreelet[][] t1oneSyncRuleTreelets, t2oneSyncRuleTreelets;
	/** 
	 * {@link ScoreFct.RuleTreelet}s resulting from substituting two non-terms with any non-terms
	 * accessed via indices [nodeindex][nonTermIndex1][nonTermIndex2] */
	private RuleTreelet[][][] t1twoSyncRuleTreelets, t2twoSyncRuleTreelets;
	
	/** accessed via [0/1 (not/yes t2)][nodeIndex][nonTermDescendantPositionIndex] */
	private int[][][] nonTermDescendants;

	
	
	/** draw samples from here */
	private Random rand;

	
	/**
	 * Initializes hierarchical aligner with the two trees and the scoring function
	 */
	public HierarchicalAligner(Tree<String> t1, Tree<String> t2, ScoreFct scoreFct){
		this.scoreFct = scoreFct;
		this.t1subtrees = tree2subtrees(t1);
		this.t2subtrees = tree2subtrees(t2);
		this.t1subtreeSizes = new int[t1subtrees.length];
		this.t2subtreeSizes = new int[t2subtrees.length];
		for (int i = 0; i < t1subtreeSizes.length; i++) {
			t1subtreeSizes[i] = t1subtrees[i].getPostOrderTraversal().size();
		}
		for (int i = 0; i < t2subtreeSizes.length; i++) {
			t2subtreeSizes[i] = t2subtrees[i].getPostOrderTraversal().size();
		}
		// Index 0 is the root, so its subtree size is the total node count that sizes every table
		// below.
		nT1Nodes = t1subtreeSizes[0];
		nT2Nodes = t2subtreeSizes[0];
		// Left null here; sample runs insureInsideScores first if no caller has, since the one- and
		// two-sync weights multiply by these entries.
		
		cacheNonTermDescendants();
		// Runs after cacheNonTermDescendants because the treelet loops take their slot candidates
		// from nonTermDescendants[0] and [1].
		cacheRuleTreelets();
		
	}
	
	

	/**
	 * Result of the latest sample call, kept so it can be read or printed afterwards; each new
	 * call replaces it.
	 */
	private List<RuleMatch> sample = null;
	
	/**
	 * Draws the samples and returns them (also stores them)
	 */
	public List<RuleMatch> sample(Random rand){
		// Stored in a field because compute draws from this field rather than from a parameter.
		this.rand = rand;
		if(insideScore == null) insureInsideScores();
		sample = new ArrayList<RuleMatch>();
		Queue<Pair<Integer, Integer>> samplingQueue = new LinkedList<Pair<Integer,Integer>>();
		// Breadth-first from the root pair: each sampled match queues its linked child pairs.
		// Linked nodes have larger indices than the match node in both trees, so every path down
		// ends at a slot-free rule. Example: a one-sync match at (0,0) linking (1,2) queues (1,2)
		// next.
		samplingQueue.add(new Pair<Integer, Integer>(0, 0));
		while(!samplingQueue.isEmpty()){
			Pair<Integer, Integer> current = samplingQueue.poll();
			RuleMatch match = (RuleMatch) compute(current.getFirst(), current.getSecond(), true);
			sample.add(match);
			samplingQueue.addAll(match.matchedChildrenPositions());
		}
		return sample;
	}
	
	/**
	 * A node is terminal when its subtree holds only itself, i.e. it is a leaf.
	 */
	private boolean isTerminal(int node, boolean useT1){
		int subtreesize = useT1?t1subtreeSizes[node]: t2subtreeSizes[node];
		if (subtreesize <=1) return true;
		return false;
	}
	
	/**
	 * Fills insideScore[i][j] with the summed weight of all rule matches at the pair (i, j), each
	 * weighted by its rule score times the inside scores of the pairs it links.
	 */
	void insureInsideScores(){
		
		insideScore = new double[nT1Nodes][nT2Nodes];
		
		// Pairs involving a leaf stay NaN; they are not read, because linked slots come only from
		// nonterminal descendant lists.
		for (int i = 0; i < nT1Nodes; i++) {
			for (int j = 0; j < nT2Nodes; j++) {
				insideScore[i][j] = Double.NaN;
			}
		}
		
		// Descending indices in both trees mean every descendant pair, which has larger indices,
		// is filled before any ancestor pair reads it; ascending order would multiply by NaN.
		for (int t1NodeIndex = nT1Nodes-1; t1NodeIndex >=0; t1NodeIndex--) {			
			for (int t2NodeIndex = nT2Nodes-1; t2NodeIndex>=0; t2NodeIndex--) {
				if(!isTerminal(t1NodeIndex, true) && !isTerminal(t2NodeIndex, false)){
					double sum = (Double) compute(t1NodeIndex, t2NodeIndex, false);
					insideScore[t1NodeIndex][t2NodeIndex] = sum;
				}
			}
		}
	}

	/**
	 * Enumerates every rule match rooted at the pair: the slot-free rule, each pairing of one
	 * nonterminal descendant per tree, and each pairing of two non-overlapping descendants per
	 * tree. With sample false it returns their summed weight as a Double. With sample true it
	 * returns one RuleMatch chosen by Sampling.sample over the weight list, which needs
	 * insideScore already filled.
	 */
	private Object compute(int t1NodeIndex, int t2NodeIndex, boolean sample) {
		double sum = 0;
		List<RuleMatch> ruleMatches = new ArrayList<RuleMatch>();
		List<Double> ruleMatchPrs = new ArrayList<Double>();		
		
		// NO SYNC
		{
			Rule noSyncNonTermRule = noSyncNonTermRule(t1NodeIndex,
					t2NodeIndex);
			double noSyncNonTermScore = noSyncNonTermScore(t1NodeIndex,
					t2NodeIndex, noSyncNonTermRule);
			if(sample){
				ruleMatches.add(new RuleMatch(noSyncNonTermRule, t1NodeIndex, t2NodeIndex));				
				ruleMatchPrs.add(noSyncNonTermScore);
			}else{
				sum += noSyncNonTermScore;
			}
		}
			
		// ONE SYNC
		for(int t1child1: nonTermDescendants(t1NodeIndex, true)){
			for(int t2child1: nonTermDescendants(t2NodeIndex, false)){
				Rule oneSyncNonTermRule = oneSyncNonTermRule(t1NodeIndex,
						t2NodeIndex, t1child1, t2child1);
				double oneSyncNonTermScore = oneSyncNonTermScore(t1NodeIndex,
						t2NodeIndex, t1child1, t2child1, oneSyncNonTermRule);
				if(sample){
					ruleMatches.add(new RuleMatch(oneSyncNonTermRule, t1NodeIndex, t2NodeIndex, t1child1, t2child1));
					ruleMatchPrs.add(oneSyncNonTermScore);
				}else{
					sum += oneSyncNonTermScore;
				}
				// TWO SYNC
				for(int t1child2: nonTermDescendants(t1NodeIndex, true)){
					// Requiring t1child2 above t1child1 counts each unordered t1 slot pair once;
					// the t2 side takes both orders, and reversed ones become swap rules.
					if(t1child2>t1child1){
						// Equal or nested slots overlap and cannot both be cut out of one treelet.
						if(overlapping(t1child1, t1child2, true)) continue;
						for(int t2child2: nonTermDescendants(t2NodeIndex, false)){															
							if(overlapping(t2child1, t2child2, false)) continue;
							Rule twoSyncNonTermRule = twoSyncNonTermRule(t1NodeIndex,
									t2NodeIndex, t1child1, t2child1, t1child2, t2child2);
							double twoSyncNonTermScore = twoSyncNonTermScore(t1NodeIndex, t2NodeIndex, t1child1, t2child1, t1child2,
									t2child2, twoSyncNonTermRule);
							if(sample){
								ruleMatches.add(new RuleMatch(twoSyncNonTermRule, t1NodeIndex, t2NodeIndex, t1child1, t2child1, t1child2, t2child2));
								ruleMatchPrs.add(twoSyncNonTermScore);
							}else{
								sum += twoSyncNonTermScore;
							}
						}
					}
				}
			}
		}
		assert ruleMatches.size() ==  ruleMatchPrs.size();
		
		if(sample){
			return ruleMatches.get(Sampling.sample(rand, ruleMatchPrs));
		}else{
			return sum;
		}
	}

	/**
	 * Two-slot treelets are cached only for ascending slot pairs, so a descending t2 pair is
	 * reordered for the lookup and recorded with the swap bijection; the caller's score still
	 * pairs t1child1 with the original t2child1.
	 */
	private Rule twoSyncNonTermRule(int nodeIndex, int nodeIndex2, int t1child1,
			int t2child1, int t1child2, int t2child2) {
		Bijection bijection = ScoreFct.identity;
		if(t2child2 < t2child1){
			bijection = ScoreFct.swap;
			int temp = t2child1;
			t2child1 = t2child2;
			t2child2 = temp;
		}
		return new Rule(t1twoSyncRuleTreelets[nodeIndex][t1child1][t1child2], t2twoSyncRuleTreelets[nodeIndex2][t2child1][t2child2], bijection);
	}

	private Rule oneSyncNonTermRule(int nodeIndex, int nodeIndex2,
			int t1child1, int t2child1) {
		return new Rule(t1oneSyncRuleTreelets[nodeIndex][t1child1], t2oneSyncRuleTreelets[nodeIndex2][t2child1], ScoreFct.identity);
	}

	private Rule noSyncNonTermRule(int nodeIndex, int nodeIndex2) {
		return new Rule(t1noSyncRuleTreelets[nodeIndex], t2noSyncRuleTreelets[nodeIndex2], ScoreFct.identity);
	}

	/**
	 * Rule score times the inside score of each linked pair, so this weight covers every
	 * derivation below the match.
	 */
	private double twoSyncNonTermScore(int nodeIndex, int nodeIndex2,
			int t1child1, int t2child1, int t1child2, int t2child2, Rule rule) {
		double ruleScore = scoreFct.score(rule);
		return ruleScore * insideScore[t1child1][t2child1] * insideScore[t1child2][t2child2];
	}

	private double oneSyncNonTermScore(int nodeIndex, int nodeIndex2,
			int t1child1, int t2child1, Rule rule) {
		double ruleScore = scoreFct.score(rule);
		return ruleScore * insideScore[t1child1][t2child1];
	}

	private double noSyncNonTermScore(int nodeIndex, int nodeIndex2,
			Rule rule) {
		return scoreFct.score(rule);
	}

	/**
	 * Demo on two small literal trees with a uniform score function; prints the sampled matches
	 * and the root-pair inside score.
	 */
	public static void main(String[] args) throws IOException {
		Tree<String> t1 = DataPrepUtils.lisp2tree("(A (B c d) (E f))");
		Tree<String> t2 = DataPrepUtils.lisp2tree("(A b (C d e))");
		
		HierarchicalAligner ha = new HierarchicalAligner(t1, t2, new UniformScoreFct(new Indexer<String>(), new Indexer<String>()));
		
		ha.insureInsideScores();
		ha.sample(new Random());
		
		System.out.println(ha.sample);
		System.out.println(ha.insideScore[0][0]);
	}

	private int[] nonTermDescendants(int nodeIndex, boolean useT1) {
		return nonTermDescendants[useT1?0:1][nodeIndex];
	}

	/**
	 * Builds the per-tree, per-node arrays read by nonTermDescendants(int, boolean), with index 0
	 * for t1 and 1 for t2.
	 */
	private void cacheNonTermDescendants() {
		nonTermDescendants = new int[2][][];
		for (int lang = 0; lang < 2; lang++) {
			nonTermDescendants[lang] = new int[lang==0?nT1Nodes:nT2Nodes][];			
			for (int nodeIndex = 0; nodeIndex < (lang==0?nT1Nodes:nT2Nodes); nodeIndex++) {
				nonTermDescendants[lang][nodeIndex] = cacheNonTermDescendants(nodeIndex, lang==0);
			}
		}
	}

	/**
	 * Scans the index range right after the node, whose length is its subtree size minus one, and
	 * keeps entries with size above one. Example: for (A (B c d) (E f)) the sizes by index are
	 * 6,3,1,1,2,1, so node 0 yields [1, 4] and node 1 yields nothing.
	 */
	private int[] cacheNonTermDescendants(int nodeIndex, boolean useT1) {
		int size = useT1?t1subtreeSizes[nodeIndex] : t2subtreeSizes[nodeIndex];
		List<Integer> result = new ArrayList<Integer>();
		// descendants occupy the indices directly following the node
		for (int i = 0; i < size-1; i++) {
			int currentNode = nodeIndex+1+i;
			if(useT1?t1subtreeSizes[currentNode] >1 : t2subtreeSizes[currentNode]>1){
				result.add(currentNode);
			}
		}
		int[] resultArray = new int[result.size()];
		for (int i = 0; i < result.size(); i++) {
			resultArray[i] = result.get(i);
		}
		return resultArray;
	}
	
	/**
	 * Treats each node as the half-open index range [node, node + subtree size), so two nodes
	 * overlap exactly when one contains the other. Example: in the tree above, node 1 covers [1,4)
	 * and node 4 covers [4,6), which do not intersect.
	 */
	private boolean overlapping(int child1, int child2, boolean useT1) {
		if(child1 == child2) return true;
		int left1 = child1;
		int left2 = child2;
		int right1 = left1+(useT1?t1subtreeSizes[child1] : t2subtreeSizes[child1]);
		int right2 = left2+(useT1?t1subtreeSizes[child2] : t2subtreeSizes[child2]);
		
		boolean result = areIntervalsIntersecting(left1, right1, left2, right2);
		
		return result;
	}

	private static boolean areIntervalsIntersecting(int leftIncl,
			int rightExcl, int otherLeft, int otherRight) {
		assert leftIncl <= rightExcl && otherLeft <= otherRight;
		// A positive length for the common part means the ranges intersect; touching ranges such
		// as [1,4) and [4,6) give 4 - 4 = 0 and count as disjoint.
		if(Math.min(rightExcl, otherRight) - Math.max(leftIncl, otherLeft) > 0 ) return true;
		return false;
	}

	
	/**
	 * Copies toSubTreeList into an array; the index arithmetic here relies on that list starting
	 * at the root with each node's descendants directly after it.
	 */
	private static <T> Tree<T>[] tree2subtrees(Tree<T> tree){
		List<Tree<T>> result = tree.toSubTreeList();
		Tree[] converted = new Tree[result.size()];
		for (int i = 0; i < converted.length; i++) {
			converted[i] = result.get(i);
		}
		return converted;
	}
	
	/**
	 * This is a "sync'd" rule applied to both t1 and t2 without explicitly storing the
	 * rule type or the scoring rule
	 * 
	 */
	public static class RuleMatch{
		
		/**
		 * Node indices where the rule is applied in each tree.
		 */
		private int t1LhsMatchNodeIndex;
		private int t2LhsMatchNodeIndex;

		public Rule getRule() {
			return rule;
		}		
		private final Rule rule;
		
		
		/**
		 * Linked slot nodes kept in parallel: position k of both lists forms one child pair to
		 * sample next.
		 */
		private List<Integer> t1RhsNonTermMatchNodeIndices = new ArrayList<Integer>();
		private List<Integer> t2RhsNonTermMatchNodeIndices = new ArrayList<Integer>();
		
		public RuleMatch(Rule rule, int t1LhsMatchNodeIndex,
				int t2LhsMatchNodeIndex) {
			super();
			this.rule = rule;
			this.t1LhsMatchNodeIndex = t1LhsMatchNodeIndex;
			this.t2LhsMatchNodeIndex = t2LhsMatchNodeIndex;
		}

		/**
		 * One-slot match; chains to the base constructor and links t1child1 with t2child1.
		 */
		public RuleMatch(Rule rule, int t1LhsMatchNodeIndex,
				int t2LhsMatchNodeIndex, int t1child1, int t2child1) {
			this(rule, t1LhsMatchNodeIndex, t2LhsMatchNodeIndex);
			t1RhsNonTermMatchNodeIndices.add(t1child1);
			t2RhsNonTermMatchNodeIndices.add(t2child1);
		}

		public RuleMatch(Rule rule, int t1LhsMatchNodeIndex,
				int t2LhsMatchNodeIndex, int t1child1, int t2child1,
				int t1child2, int t2child2) {
			this(rule, t1LhsMatchNodeIndex, t2LhsMatchNodeIndex, t1child1, t2child1);
			t1RhsNonTermMatchNodeIndices.add(t1child2);
			t2RhsNonTermMatchNodeIndices.add(t2child2);
		}

		/**
		 * Pairs the slot lists position by position; a slot-free rule gives an empty list, which
		 * ends that branch of sampling.
		 */
		public List<Pair<Integer, Integer>> matchedChildrenPositions() {

			List<Pair<Integer, Integer>> result = new ArrayList<Pair<Integer, Integer>>();
			
			assert t1RhsNonTermMatchNodeIndices.size() == t2RhsNonTermMatchNodeIndices.size();
			
			for (int i = 0; i < t1RhsNonTermMatchNodeIndices.size(); i++) {
				result.add(new Pair<Integer, Integer>(t1RhsNonTermMatchNodeIndices.get(i), t2RhsNonTermMatchNodeIndices.get(i)));
			}
			
			return result;
		}

		public String toString(){
			return rule + " applied @ ("+t1LhsMatchNodeIndex+", " + t2LhsMatchNodeIndex +")";
		}
		
		
	}
	
	
	/**
	 * Allocates full node-by-node and node-by-node-by-node tables for each tree, though only
	 * nonterminal entries with valid slots are filled, so memory grows with the cube of the node
	 * count.
	 */
	private void cacheRuleTreelets(){
		
		// populate
		
		t1noSyncRuleTreelets = new RuleTreelet[nT1Nodes];
		t1oneSyncRuleTreelets = new RuleTreelet[nT1Nodes][nT1Nodes]; 
		t1twoSyncRuleTreelets = new RuleTreelet[nT1Nodes][nT1Nodes][nT1Nodes]; 
		
		cacheRuleTreelets(t1subtrees, nonTermDescendants[0], t1noSyncRuleTreelets, t1oneSyncRuleTreelets, t1twoSyncRuleTreelets, true);
		
		t2noSyncRuleTreelets = new RuleTreelet[nT2Nodes];
		t2oneSyncRuleTreelets = new RuleTreelet[nT2Nodes][nT2Nodes]; 
		t2twoSyncRuleTreelets = new RuleTreelet[nT2Nodes][nT2Nodes][nT2Nodes];
		cacheRuleTreelets(t2subtrees, nonTermDescendants[1], t2noSyncRuleTreelets, t2oneSyncRuleTreelets, t2twoSyncRuleTreelets, false);
		
		
	}

	/**
	 * For each nonterminal node, asks scoreFct for the treelet with zero, one or two descendant
	 * subtrees cut out as slots, and throws RuntimeException if a one- or two-slot treelet reports
	 * a different nonterminal count. Two-slot treelets are stored only under child1 < child2 with
	 * non-overlapping slots, the same keys twoSyncNonTermRule builds.
	 */
	private void cacheRuleTreelets(Tree<String>[] subtrees,
			int[][] nonTermDesc, RuleTreelet[] noSyncRuleTreelets,
			RuleTreelet[][] oneSyncRuleTreelets,
			RuleTreelet[][][] twoSyncRuleTreelets, boolean useT1) {
		for (int i = 0; i < subtrees.length; i++) {
			if(isTerminal(i, useT1)) continue;
			noSyncRuleTreelets[i] = scoreFct.extractRuleTreelet(subtrees[i], Collections.EMPTY_LIST);
			assert noSyncRuleTreelets[i].getNNonTerm() == 0;
			for(int child1: nonTermDesc[i]){
				List<Tree<String>> child = Collections.singletonList(subtrees[child1]);
				oneSyncRuleTreelets[i][child1] = scoreFct.extractRuleTreelet(subtrees[i], child);
				if(oneSyncRuleTreelets[i][child1].getNNonTerm() != 1) throw new RuntimeException();
				for(int child2: nonTermDesc[i]){					
					if(child1<child2){
						if(overlapping(child1, child2, useT1)) continue;
						List<Tree<String>> children = new ArrayList<Tree<String>>();
						children.addAll(child);
						children.add(subtrees[child2]);
						twoSyncRuleTreelets[i][child1][child2] = scoreFct.extractRuleTreelet(subtrees[i], children);
						if(twoSyncRuleTreelets[i][child1][child2].getNNonTerm() != 2) throw new RuntimeException();
					}
				}
			}
		}
	}


	
	
}
