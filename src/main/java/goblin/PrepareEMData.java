package goblin;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.exec.Execution;
import fig.prob.SampleUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import goblin.DerivationTree.DerivationNode;
import nuts.math.MeasureZeroException;
import nuts.util.Arbre;
import nuts.util.Tree;

import pepper.Corpus;
import pepper.editmodel.TreeSampler;
import pepper.editmodel.Utils;

/**
 * Builds the initial cognate set, and optionally a heldout set, from a corpus file or from
 * generated words, then serializes both.
 */
public class PrepareEMData implements Runnable{
	
	/*Keyword for wordsPath: generate the words instead of loading them*/
	public static final String GENERATE = "!generate";
	
	/*Input Data*/
	@Option public String paramsPath;
	@Option public String topo;
	/*Path of the file redirecting to the corpus of data*/
	@Option public String wordsPath;
	
	@Option public String heldoutLang = null;
	@Option public double heldoutProp = .2; /*Percentage of the dataset that will be heldout, (if lang is set)*/
	@Option public ArrayList<String> languagesToForget = new ArrayList<String>();
	
	@Option(gloss = "Max number of words in training + test") public int maxNumberOfWords = 2000;
	@Option Random rand = new Random(1);
	
	private ParamsTracker params;
	private Tree<String> topology;
	private Corpus corpus;
	private double nValid, nUsed, nValidHeldOut, heldoutSize;
	
	private Heldout heldout;


	public boolean isCorpusPathDefined(){
		// A null path and the GENERATE keyword both mean no corpus file is read.
		if(wordsPath==null || wordsPath.equals(GENERATE)){
			return false;
		}else{
			return true;
		}
	}
	
	private void getData() throws IOException, ClassNotFoundException{
		
		params = ParamsTrackers.restoreParamsTracker(paramsPath);
		LogInfo.logss("Encodings:\n" + params.getEncodings().toString());
		
		
		topology = DataPrepUtils.lisp2tree(topo);
		LogInfo.logss("Topology: " + topology.toString());
		
		// Without a corpus file (a null wordsPath or GENERATE) the words are sampled from the loaded
		// params.
		if(!isCorpusPathDefined()){
			corpus = generateWords();
		}else{
			corpus = loadCorpus(wordsPath, topo);
		}
		
		/*optional: forget some lang*/
		corpus = Corpus.forget(corpus, new HashSet<String>(languagesToForget));
		
		/*Compute how much valid data we have*/
		computeGlobalStats();
	}
	
	private Corpus generateWords(){
	  /************ Prepare data ****************/
	  List<List<String>> words = new ArrayList<List<String>>();
	  //get languages
	  List<Tree<String>> langTreeNames = topology.getPreOrderTraversal(); 
	  List<String> langNames = new ArrayList<String>();
	  for(Tree<String> tree:langTreeNames)
		  langNames.add(tree.getLabel());
	  
	  /*generate data*/
	  for(int w=0; w<maxNumberOfWords; w++)
		  words.add(DataPrepUtils.generate(rand, topology, this.params));
	  
      return new Corpus(langNames, words);
	}
	
	private static Corpus loadCorpus(String path, String topo) throws IOException{
		/*Load corpus from file*/
		Corpus corpus = Corpus.parse(path);

		/*permit to focus on the languages in the topology (and maybe a bit less, though this should be done elsewhere)*/
		corpus = Corpus.restrict(corpus, new HashSet<String>(nodes(DataPrepUtils.lisp2tree(topo))));
		return corpus;
	}
	
	/**
	 * Labels in pre-order, root first.
	 */
	public static <T> List<T> nodes(Tree<T> tree) {
		List<T> result = new ArrayList<T>();

		result.add(tree.getLabel());
		for (Tree<T> child : tree.getChildren()) { result.addAll(nodes(child)); }

		return result;
    }
	
	private void computeGlobalStats(){
		LogInfo.logss("Initial number of rows: " + corpus.getNWords());
		/*Number of rows in the corpus that have only known characters*/
		nValid = DataPrepUtils.nValidRows(corpus, params.getEncodings().allChars());
		
		//unknown characters (to the model). Though we don't use the information in the learning procedure. 
		Set<Character> unkChars = DataPrepUtils.unknownCharacters(corpus, params.getEncodings().allChars());
		LogInfo.logss("Number of invalid characters: " + unkChars.size());
		
		/*Number of rows in the corpus that have only known characters and where the observed language are valid*/
		nValidHeldOut = createHeldout() ? DataPrepUtils.nValidHeldoutRows(corpus, heldoutLang, params.getEncodings().allChars()) : Double.NaN;
		
		LogInfo.logss("Number of valid rows (those with only known characters): " + nValid);
		
		if(createHeldout()){
			LogInfo.logss("Subset of them that could be used for " + heldoutLang + " heldout: " + nValidHeldOut);
		}
		
		/*number of rows that the system will use (train+test)*/
		nUsed = Math.min(nValid, maxNumberOfWords);
		//number of rows that will be heldout
		heldoutSize = createHeldout() ? (int) (Math.min(heldoutProp*nUsed, nValidHeldOut)) : 0; 
		LogInfo.logss("Subset of them that will be used for heldout: " + heldoutSize);
	}
	
	/******************Second step: prepare initial values************/
	private CognateSet cognates = new CognateSet();

	@Override
	public void run() {
		// topo is resolved before getData parses it with lisp2tree.
		topo = DataPrepUtils.optionallyLoad(topo);
		
		if(createHeldout()){
			heldout = new Heldout(new Taxon(heldoutLang));
		}
		
		try {
			/*get data*/
			getData();
			
			/*------prepare data---*/
			int currentHeldout = 0;
			int currentWord = 0;
			// Rows are visited in a random permutation drawn from the seeded rand, so both the
			// used subset and the heldout picks depend on that seed.
			for(int row:SampleUtils.samplePermutation(rand, corpus.getNWords())){	
				//valid row
				Set<Character> unkChars = DataPrepUtils.unknownCharacters(corpus, row, params.getEncodings().allChars());
				if(unkChars.size()>0){
					//skip the invalid words (with unknown characters) 
					continue; 
				}
				
				/*check we have enough stuff*/
				currentWord++;
				// The counter rises for every row with only known characters, including rows later
				// dropped as trivial or failing to sample, so fewer than maxNumberOfWords cognates
				// may be prepared.
				if(currentWord>this.maxNumberOfWords){
					break;
				}
				
				//produce structure & metadata
				Arbre<DerivationNode> current = DataPrepUtils.tree2arbre(topology, corpus.getWords(row));
				current = DataPrepUtils.trim(current); /*remove nodes with no observation and no children. This may be useful for the new alignments*/
				// Fewer than two nodes after trimming leaves nothing to relate.
				if(current.nodes().size()<2){
					continue; //skip trivial single word instances
				}
				
				//should we heldout it? 
				boolean isHeldout = false;
				if(createHeldout()){
					// Heldout slots go to the first eligible rows in permutation order until
					// heldoutSize is reached.
					if(DataPrepUtils.isValidForHeldout(corpus, row, heldoutLang) && currentHeldout<heldoutSize){///we are not yet full capacity
						isHeldout = true;
						// Must run before observations() so the heldout language is not counted as
						// observed.
						holdout(row, current); /*Update current to have no observation*/
						currentHeldout++;
					}
				}
				
				/*make sure we have metadata*/
				ObservationsTracker obs = DataPrepUtils.observations(current);
				
				/*fill in words*/
				DataPrepUtils.fillInWords(current, rand);
				
				/*sample derivations according to the generative model, with a simple param structure*/
				try {
					// Fixed, simple edit params are used only to get a starting derivation; they
					// are rebuilt on every row.
					ParamsTracker simpleParams = new ParamsTrackers.HomoParamsTracker((TreeSampler.initEditParam(params.getEncodings(), null, 1.0, 90, 7.0, 2.0, false)));
					Arbre<DerivationNode> withSampledDerivs = DataPrepUtils.sampleDerivationsUsingObservedSampler(current, simpleParams, rand);
					cognates.addCognate(cognateId(row), withSampledDerivs, obs);
					
					if(isHeldout){
						// Committed only once sampling succeeds. If MeasureZeroException is
						// thrown, the row and its heldout word are dropped, but currentHeldout was
						// already advanced.
						commitHoldout(row);
					}
				} catch (MeasureZeroException mze) {
					LogInfo.logss("Impossible to sample an initial derivation for " + this.cognateId(row) );
				}
				
			}
			LogInfo.logss("Actual number of cognates prepared: " + cognates.size() );
			if(heldout!=null){
				LogInfo.logss("Actual number of cognates heldout: " + heldout.size());
			}
			
			
			/**SAVE THOSE AS OUT INPUT FOR OUTPUT STEP*/
			saveResult();
			
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
	}
	
	private void saveResult() throws IOException{
		CognateSet.saveCognateSet(cognates, getCognateSetOutPath());
		Heldout.saveHeldout(heldout, getHeldoutOutPath());
		EMMain.dumpStat("corpus", corpus.toString());
	}
	
	/********************************************SERIALIZATION*****************************************/
	public final static String cognateSetOutput = "initCognateSet.seri";
	public static String getCognateSetOutPath(){
		return Utils.safeGetExecFilePath(cognateSetOutput);
	}
	
	public final static String heldoutOutput = "heldout.seri";
	public static String getHeldoutOutPath(){
		return Utils.safeGetExecFilePath(heldoutOutput);
	}
	
	/********************************HELDOUT**************/
	public boolean createHeldout(){
		if(this.heldoutLang!=null){
			return true;
		}else{
			return false;
		}
	}
	private void holdout(int rowIndex, Arbre<DerivationNode> current ){
		//null out the observation and store it
		Taxon lang = new Taxon(heldoutLang);
		Arbre<DerivationNode> toheldOut = DerivationTree.findNodeByLangName(current, lang);
		// Kept in a field until commitHoldout; each heldout row overwrites it, so holdout and
		// commit must pair up for the same row.
		this.trueReconstruction = toheldOut.getContents().getWord();
		toheldOut.setContents(new DerivationNode(lang, null));
		//delay commit (it may be that we couldn't initialized the derivations; which wipe out current...)
	}
	private void commitHoldout(int rowIndex){
		
		// Guards against a commit with no preceding holdout.
		if(trueReconstruction==null){
			throw new RuntimeException("trueReconstruction should not be null in commitHoldout");
		}
		//store it for heldout
		heldout.addWordHeldoutEntry(cognateId(rowIndex), trueReconstruction);
	}
	private String trueReconstruction = null;
	private CognateId cognateId(int rowIndex){
		// Id is wordsPath, a colon and the row index, e.g. "!generate:12" for generated words.
		return new CognateId(wordsPath+":"+rowIndex);
	}
	/***************MAIN**************************/
	public static void main(String[] args){
		Execution.run(args, new PrepareEMData());
	}
	

}
