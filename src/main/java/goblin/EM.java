package goblin;

import fig.basic.LogInfo;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import nuts.math.MeasureZeroException;
import nuts.util.Arbre;
import nuts.util.CollUtils;
import nuts.util.CounterMap;

import pepper.Edit;
import pepper.editmodel.EditParam;
import pepper.editmodel.ObservedWordSampler;
import pepper.editmodel.ParamUpdater;
import pepper.editmodel.PhonemeModel;

/**
 * Expectation-maximization over the edits of a set of cognates.
 * 
 */
public class EM {
	
	public static enum FilterTypes{
		OBSERVED_DATA_SUPPORT,
		NON_EMPTY
	}
	
	
    /**
     * The cognate sets the edits are collected from.
     */
    private CognateSet cognates;
    
    public CognateSet getCognates() {return cognates;}

    /**
     * Last set of parameters obtained in {@link #compute}.
     */
    private ParamsTracker currentParams;
    public ParamsTracker getCurrentParams() {return currentParams;}

    
    
    /**
     * Last set of expected edits resulting from the last call 
     * to {@link #compute(Random, int, int, Heldout.BayesEvaluator)}.
     */
    private CounterMap<Taxon,Edit> currentEdits;
    public CounterMap<Taxon,Edit> getCurrentEdits() {return currentEdits;}
    
    private nuts.math.RejectionSampler<Arbre<DerivationTree.DerivationNode>> rejectionSampler;
    private List<FilterTypes> filterTypes;
    
    
    /**
     * Calls {@link #sampleEdits} and {@link #estimateParams}.
     * Sets {@link #currentEdits} and {@link #currentParams}.
     */
    public void compute(
    		Random rand,
    		int nOuterSamplingIter,
    		int nOuterBurnInIter,
    		Heldout.BayesEvaluator bayesEvaluator
    		){
        // Sampling reads currentParams before it is replaced, so each call is one E step on the
        // previous parameters followed by one M step.
        currentEdits = sampleEdits(
        		currentParams,
        		rand, 
        		nOuterSamplingIter, 
        		nOuterBurnInIter,
        		bayesEvaluator);
        currentParams = estimateParams(currentEdits);
    }
    
    public Heldout.WordHeldoutEvaluation evaluate(Heldout heldout){
    	return heldout.evaluateWordHeldout(cognates);
    }
    
    /**
     * Logs the bayes heldout score, the elapsed time, the rejection
     * statistics and the number of stalled cognates, nIters times.
     */
    public void detailedBayesEvaluationEMonitoring(
    		ParamsTracker params,
    		int nIters,
    		Random rand,
    		Heldout.BayesEvaluator bayesEvaluator  
    		){
        long start = System.currentTimeMillis();
        LogInfo.track("detailedBayesEvaluationEMonitoring");
        try{
            // With nIters of zero nothing is logged. The time shown is cumulative since the method
            // started, not per iteration.
            for(int i = 0; i < nIters; i++){
                int nStalled = 0;
                for(CognateId id : cognates.getCognateIds()){
                    if (stalledCognates.contains(id)){
                        nStalled ++;
                    }
                }
                LogInfo.logss("Iteration "+i+
                		": score="+bayesEvaluator.evaluate().averageOverWords()+
                		", time="+(System.currentTimeMillis()-start)+
                		", rejection="+rejectionSampler.toString()+
                    ", stalled="+nStalled+"/"+cognates.size());
            }
        }
        finally{LogInfo.end_track();}
    }
    
    
    
    
    private Double logLikelihood  = null;



    
    /*
     **********************************************************
    
     * E step.
     * Collects the expected edit counts of each cognate set
     * that is not stalled. A cognate set whose processing
     * throws is marked as stalled and skipped from then on.
     * Where the exact data likelihood is tractable, it is
     * summed into {@link #logLikelihood}.
     ----------------------------------------------------------
    */
    
    
    
    
    private CounterMap<Taxon, Edit> sampleEdits (
    		ParamsTracker params,
    		Random rand , 
    		int nOuterSamplingIters,
    		int nOuterBurnInIters,
    		Heldout.BayesEvaluator bayesEvaluator
    		) {
        // Reset each pass so a pass with no tractable tree reports no likelihood instead of
        // keeping the previous pass's sum.
        logLikelihood = null;
        CounterMap<Taxon,Edit> result = new  CounterMap<Taxon,Edit>();
        int i=0;
        // Counts only cognates not stalled before this pass; ids that stall during the pass still
        // count here, so the progress label can stop short of total.
        int total = cognates.getCognateIds().size()-stalledCognates.size();

        for(CognateId id : cognates.getCognateIds()){
            if(stalledCognates.contains(id)){ continue;}
            LogInfo.track("Sampling tree "+i+"/"+total+" ("+stalledCognates.size()+" stalled)"+
                        "---"+cognates.nObserved(id) +
                    " languages observed in this tree");
            try{
                // Incremented before any step that can throw, so a tree that stalls still advances
                // the progress counter.
                i++; 
                EditsTracker cEdits = new EditsTracker();
                // Filters are rebuilt for each cognate because they are built from that cognate's
                // own observations.
                rejectionSampler.initFilters(constructFilters(filterTypes, cognates.getObs(id)));
                Arbre<DerivationTree.DerivationNode> tree = cognates.getTree(id);
                for(int iter = 0; iter < nOuterSamplingIters; iter++){ 
                    boolean burnIn = iter < nOuterBurnInIters;
                    tree = resampleTree(tree, params, cognates.getObs(id), rand, burnIn ? null : cEdits);
                    if (!burnIn) bayesEvaluator.addSample(id, tree);
                }
                cognates.addCognate(id, tree, cognates.getObs(id));
                ExactDataLikelihood edl = new ExactDataLikelihood(
                        params,cognates.getObs(id));
                if(edl.isTractable(cognates.getTree(id))){
                	double llTerm = edl.logLikelihood(cognates.getTree(id));
                	// The first tractable term replaces null instead of being added, so null keeps
                	// meaning that no tree in this pass was tractable.
                	if ( logLikelihood == null) { 
                		logLikelihood = llTerm;
                	} else {
                		logLikelihood  += llTerm;
                	}
                }
                // languages() holds only languages with at least one update, so expectedCounts
                // never sees a zero norm here.
                for(Taxon lang: cEdits.languages()){
                    result.getCounter(lang).incrementAll(
                            cEdits.expectedCounts(lang));
                }
                LogInfo.logss("Id: "+id.toString());
                LogInfo.logss("Rejection rate: "+rejectionSampler.toString());
                LogInfo.logss("Number of edits collected:\n "+
                        cEdits.totalCountsStatistics().toString());
            }
            catch(Exception e){
                // An id is never removed from this set, so every later pass and the monitoring
                // counts skip it. Its edits reach result only if the merge below has already run.
                stalledCognates.add(id);
                LogInfo.warning("Cognate impossible to sample: "+e);
            }
            finally{LogInfo.end_track();}
        }        
        LogInfo.logss("Number of stalled cognates: "+stalledCognates.size());
        return result;
    }

    
    
    /**
     * One sweep: the word of each unobserved node takes Metropolis-Hastings steps, then each
     * branch gets a derivation sampled given its two words, whose edits are counted in cEdits
     * unless it is null.
     */
    private Arbre<DerivationTree.DerivationNode> resampleTree(
    		Arbre<DerivationTree.DerivationNode> tree,
    		ParamsTracker params,
    		ObservationsTracker obs,
    		Random rand,
    		EditsTracker cEdits) throws MeasureZeroException {
        tree = tree.copy();
        for (Arbre<DerivationTree.DerivationNode> node : tree.nodes())
            if (!obs.isObserved(node.getContents().getLanguage()))
                resampleWord(node, params, rand);
        for (Arbre<DerivationTree.DerivationNode> node : tree.nodes()) {
            if (node.isRoot()) continue;
            List<Edit> edits = DataPrepUtils.sampleDerivation(node, params, rand);
            if (cEdits != null) cEdits.update(node.getContents().getLanguage(), edits);
        }
        return tree;
    }

    /**
     * One step per character of the word, plus one. A step proposes to insert a phone, or to
     * substitute or delete the phone at a uniform position; the inserted or substituted phone is
     * uniform. The target is the probability of the word given its parent's word (or the root
     * model) times that of each child's word given it. A proposal the rejection sampler's filters
     * refuse is rejected.
     */
    private void resampleWord(Arbre<DerivationTree.DerivationNode> node, ParamsTracker params, Random rand) {
        int nChars = params.getEncodings().getBoundaryPhoneId();
        double current = wordPr(node, params);
        for (int step = 0; step <= node.getContents().getWord().length(); step++) {
            DerivationTree.DerivationNode contents = node.getContents();
            String word = contents.getWord();
            int move = rand.nextInt(3);
            if (move != 0 && word.isEmpty()) continue;
            int pos = rand.nextInt(word.length() + (move == 0 ? 1 : 0));
            char c = params.getEncodings().phoneId2Char(rand.nextInt(nChars));
            // Hastings factor: reverse over forward proposal probability
            double hastings = move == 0 ? nChars : move == 1 ? 1.0 : 1.0 / nChars;
            String proposed = word.substring(0, pos) + (move == 2 ? "" : "" + c) + word.substring(move == 0 ? pos : pos + 1);
            node.setContents(new DerivationTree.DerivationNode(contents.getLanguage(), proposed));
            double proposedPr = wordPr(node, params);
            double ratio = current == 0.0 ? (proposedPr > 0.0 ? 1.0 : 0.0) : hastings * proposedPr / current;
            if (rejectionSampler.accept(node.root()) && rand.nextDouble() < ratio) {
                current = proposedPr;
            } else {
                node.setContents(contents);
            }
        }
    }

    private static double wordPr(Arbre<DerivationTree.DerivationNode> node, ParamsTracker params) {
        String word = node.getContents().getWord();
        double result = node.isRoot() ? params.getRootPhonemeModel().pr(word) :
            new ObservedWordSampler(null, params.getEditParam(node.getContents().getLanguage()),
                    node.getParent().getContents().getWord(), word).getMarginalPr();
        for (Arbre<DerivationTree.DerivationNode> child : node.getChildren())
            result *= new ObservedWordSampler(null, params.getEditParam(child.getContents().getLanguage()),
                    word, child.getContents().getWord()).getMarginalPr();
        return result;
    }

    /**
     * Re-estimate the parameters given current 
     * observed edits.
     */
    private ParamsTracker estimateParams(CounterMap<Taxon,Edit> currentEdits){
    	printSumOfEdits(currentEdits);
    	
        LogInfo.logss("Updating parameters");
        /**
         * Compute updated param. 
         */
        Map<Taxon, EditParam> newParams = 
        			paramUpdater.update(currentEdits,true);
        
        // The root phoneme model stays the one taken from the initial parameters; only the
        // per-language edit parameters come from the update.
        return new ParamsTrackers.ParamsTrackerMap (newParams, rootPhonemeModel);
    }
    
    private void printSumOfEdits(CounterMap<Taxon, Edit> currentEdits) {
    	LogInfo.track("Total counts after E:");
        for(Taxon lang : currentEdits.keySet()){
            LogInfo.logss(lang.toString()+":"+
                    currentEdits.getCounter(lang).totalCount());
        }
        LogInfo.end_track();
    }

    private PhonemeModel rootPhonemeModel = null;
    private ParamUpdater paramUpdater = null;
    
    public EM(
    		ParamsTracker paramInit,
    		CognateSet cognateSetInit,
    		ParamUpdater paramUpdater,
    		nuts.math.RejectionSampler<Arbre<DerivationTree.DerivationNode>> rejectionSampler,
    		List<FilterTypes> filterTypes
    		){
        initFields(paramInit, cognateSetInit);
        this.paramUpdater = paramUpdater;
        this.rejectionSampler = rejectionSampler;
        this.filterTypes = filterTypes;
    }

    /**
     * Equivalent to a constructor.
     * @param paramInit
     * @param cognateSetInit
     */
    private void initFields(
    		ParamsTracker paramInit,
    		CognateSet cognateSetInit
    		){
        this.cognates = cognateSetInit;
        this.currentParams = paramInit;
        // The stalled set starts empty and is kept across all calls to compute on this instance.
        this.stalledCognates = CollUtils.set();
        this.rootPhonemeModel = paramInit.getRootPhonemeModel();
    }
    public boolean isLogLikelihoodAvailable(){
        // True only when the last sampleEdits pass found at least one tractable tree.
        if (logLikelihood != null) { return true;} else { return false;}
    }
    public double getLogLikelihood(){
        // Call isLogLikelihoodAvailable first; otherwise an unchecked exception is thrown when no
        // tractable tree was found.
        if (logLikelihood ==null){throw new RuntimeException();}
        return logLikelihood;
    }
    private Set<CognateId> stalledCognates;
    

	public static List<nuts.math.RejectionSampler.RejectionFilter<Arbre<  DerivationTree.DerivationNode  >>>  
		constructFilters(List<FilterTypes> filterTypes,
			final ObservationsTracker obs) {
		List <nuts.math.RejectionSampler.RejectionFilter
			<Arbre< DerivationTree.DerivationNode  >>> result = 
				nuts.util.CollUtils.list();
		for (FilterTypes type : filterTypes) {
			if (type == FilterTypes.NON_EMPTY) {
				// every word of the tree is non-empty
				result.add(new nuts.math.RejectionSampler.RejectionFilter<Arbre<DerivationTree.DerivationNode>>() {
					public boolean accept(Arbre<DerivationTree.DerivationNode> sample) {
						for (Arbre<DerivationTree.DerivationNode> node : sample.nodes())
							if (node.getContents().getWord().isEmpty()) return false;
						return true;
					}
				});
			} else {
				// the unobserved words only use phones found in the observed words
				result.add(new nuts.math.RejectionSampler.RejectionFilter<Arbre<DerivationTree.DerivationNode>>() {
					public boolean accept(Arbre<DerivationTree.DerivationNode> sample) {
						Set<Character> support = CollUtils.set();
						for (Arbre<DerivationTree.DerivationNode> node : sample.nodes())
							if (obs.isObserved(node.getContents().getLanguage()))
								for (char c : node.getContents().getWord().toCharArray()) support.add(c);
						for (Arbre<DerivationTree.DerivationNode> node : sample.nodes())
							for (char c : node.getContents().getWord().toCharArray())
								if (!support.contains(c)) return false;
						return true;
					}
				});
			}
		}
		return result;
	}
}
