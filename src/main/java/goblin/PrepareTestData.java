/*
 * Turns every row of a word corpus into a derivation tree over a given topology. It samples
 * derivations for each tree with saved parameters and saves all the trees to one output file.
 */
package goblin;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.exec.Execution;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import goblin.DerivationTree.DerivationNode;
import nuts.util.Arbre;
import nuts.util.Tree;

import pepper.Corpus;

public class PrepareTestData implements Runnable {
	@Option(required=true) public String paramsPath;
	@Option(required=true) public String topo;
	@Option(required=true)  public String wordsPath;
	@Option(required=true) public String outputPath;
	
	@Option Random rand = new Random(1);
	@Override
	public void run() {
		try {
			
			/*load the params*/
			ParamsTracker params = ParamsTrackers.restoreParamsTracker(paramsPath);
			/*Load topology*/
			Tree<String> topology = DataPrepUtils.lisp2tree(this.topo);
			LogInfo.logss("Topology: " + topology.toString());
			/*load the words*/
			Corpus corpus = Corpus.parse(this.wordsPath);
			/*get the data*/
			List<Arbre<DerivationNode>> result = new ArrayList<Arbre<DerivationNode>>();
			// Rows are not filtered: every corpus row yields one tree, in corpus order.
			for(int row=0; row<corpus.getNWords(); row++){
				/*the trees*/
				Arbre<DerivationNode> current = DataPrepUtils.tree2arbre(topology, corpus.getWords(row));
				/*sample the derivations*/
				Arbre<DerivationNode> withSampledDerivs = DataPrepUtils.sampleDerivationsUsingObservedSampler(current, params, rand);
				result.add(withSampledDerivs);
			}
			/*write down the result*/
			DerivationTree.saveDerivation(result, this.outputPath);
		} catch (Exception e) {
			// Checked load and save failures are rethrown unchecked, since run() cannot declare
			// them.
			throw new RuntimeException(e);
		} 
		
	}
	
	/*********************************MAIN****************************/
	public static void main(String[] args){	
		Execution.run(args, new PrepareTestData());
	}
	
}
