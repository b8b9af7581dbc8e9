/*
 * Reads two files of parallel bracketed trees, checks that they hold the same number of trees,
 * pairs them in order, and indexes every internal and leaf label. It then runs ten sweeps over the
 * shuffled pairs. In each sweep, a pair's previous matches are removed from the shared collapsed
 * score function, a fresh aligner resamples them under the state left by the other pairs, and the
 * new matches are added back.
 */
package sgi;

import fig.basic.IOUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import nuts.io.IO;
import nuts.io.IteratorWrapper;
import nuts.util.Indexer;
import nuts.util.Tree;
import nuts.util.Trees;

public class Main {

	/**
	 * Fixed seed shared by shuffling and sampling, so the shuffles and draws repeat from run to
	 * run.
	 */
	public static Random rand = new Random(1);
	
	public static Iterator<Tree<String>> readTrees(String fileName) throws IOException {
		Reader in = IOUtils.openIn(fileName);
		return new Trees.PennTreeReader(in);

	}
	
	/**
	 * Opens and reads the whole file just to count trees; main calls it two or four times.
	 */
	public static int nTrees(String file) throws IOException{
		Reader in = IOUtils.openIn(file);
		Iterator<Tree<String>> trees = new Trees.PennTreeReader(in);
		int result = 0;
		for(Tree<String> tree: IteratorWrapper.IW(trees)) result++;
		in.close();
		return result;
	}

	public static void main(String[] args) throws IOException {
		String file1 = args[0];
		String file2 = args[1];

		if(nTrees(file1) != nTrees(file2)){
			System.err.println(nTrees(file1) +" not equal to " + nTrees(file2));
			return;
		}
		Iterator<Tree<String>> zhTrees =  readTrees(file1);
		Iterator<Tree<String>> enTrees =  readTrees(file2);
		Indexer<String> nonTermIndexer = new Indexer<String>();
		Indexer<String> termIndexer = new Indexer<String>();
		
		List<Datum> data = new ArrayList<Datum>();
		
		while(zhTrees.hasNext()){
			Tree<String> t1 = zhTrees.next();			
			Tree<String> t2 = enTrees.next();
			System.out.print(".");

			Datum datum = new Datum();
			datum.t1 = t1;
			datum.t2 = t2;
			data.add(datum);
			
			addToIndexer(t1, nonTermIndexer, termIndexer);
			addToIndexer(t2, nonTermIndexer, termIndexer);
		}
		System.out.println("Index sizes:"+nonTermIndexer.size() + "," + termIndexer.size());
		
		// A leftover tree in the second file means the files fell out of step, which stops the
		// run.
		if(enTrees.hasNext()) throw new RuntimeException();
		
		final ScoreFct.CollapsedDPScoreFct scoreFct = new ScoreFct.CollapsedDPScoreFct(termIndexer, nonTermIndexer);
		
		for (int i = 0; i< 10; i++) {			
			Collections.shuffle(data, rand);
			for (Datum datum : data) {
				// Removes this pair's previous matches before resampling; on the first sweep the
				// list is still the empty initial one.
				scoreFct.update(datum.ruleMatch, -1.0);
				try {
					int s1 = datum.t1.getPostOrderTraversal().size();
					int s2 = datum.t2.getPostOrderTraversal().size();
					// Pairs with more than 100 nodes in either tree are skipped, which bounds the
					// cubic treelet tables each aligner allocates.
					if(Math.max(s1, s2) > 100) continue;
					IO.so("tree sizes:"+s1+","+s2);
					HierarchicalAligner sampler = new HierarchicalAligner(datum.t1, datum.t2, scoreFct);
					// Called explicitly, though sample would also fill the table if it were
					// missing.
					sampler.insureInsideScores();
					datum.ruleMatch = sampler.sample(rand);
					IO.so(datum.ruleMatch.toString());
					scoreFct.update(datum.ruleMatch, 1.0);
				} catch (Exception e) {
					// A failing datum is reported and left with no matches, since its previous ones
					// were already removed, and the sweep goes on with the next one.
					e.printStackTrace();
					datum.ruleMatch = new ArrayList<HierarchicalAligner.RuleMatch>();
				}
				
			}
		}
	}

	
	/**
	 * Leaves go to the terminal indexer; every other node's label goes to the nonterminal indexer
	 * before its children are visited.
	 */
	private static void addToIndexer(Tree<String> t1,
			Indexer<String> nonTermIndexer, Indexer<String> termIndexer) {
		String label = t1.getLabel();
		if(t1.isLeaf()){
			termIndexer.addToIndex(label);
			return;
		}else{
			nonTermIndexer.addToIndex(label);
		}
		for(Tree<String> child: t1.getChildren()) addToIndexer(child, nonTermIndexer, termIndexer);
	}


	public static class Datum{
		private Tree<String> t1, t2;
		/**
		 * Starts empty so the first removal in the sweep loop has a list to pass.
		 */
		private List<HierarchicalAligner.RuleMatch> ruleMatch = new ArrayList<HierarchicalAligner.RuleMatch>();
	}

}
