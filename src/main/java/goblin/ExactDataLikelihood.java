package goblin;

import nuts.util.Arbre;

/**
 * Exact log likelihood of the observed data for small derivation trees.
 * 
 */
public class ExactDataLikelihood {
	private final ParamsTracker tracker ;
	private final ObservationsTracker obs;
	
	
	public ExactDataLikelihood(ParamsTracker tracker,ObservationsTracker obs){
		this.tracker =tracker;
		this.obs = obs;
	}
	
	
	public double logLikelihood(
			Arbre<DerivationTree.DerivationNode> root){
			return Double.NaN;
		}
	public class IntractableLikelihoodException extends RuntimeException{
		private static final long serialVersionUID = 1;
		public IntractableLikelihoodException(Arbre<DerivationTree.DerivationNode> root){
			// The message carries the observations and the whole tree so the rejected case can be
			// seen.
			super("Loglikelihood is intractable," +
					"observation: "+obs.toString()+", tree:\n"+root.deepToString());
		}
	}
	/**
	 * A tree is tractable when it has three nodes, a root with two children,
	 * and both children are observed (the root may or may not be).
	 */
	public boolean isTractable(
			Arbre<DerivationTree.DerivationNode> root){
		// Three nodes with a root of two children means both children are leaves.
		if(root.nodes().size()!=3 || root.getChildren().size()!=2){
				return false;
			}
			Taxon topL = root.getContents().getLanguage();
			Taxon leftL = root.getChildren().get(0).getContents().getLanguage();
			Taxon rightL = root.getChildren().get(1).getContents().getLanguage();
			//both children observed, root unobserved
			if(obs.isObserved(leftL) && obs.isObserved(rightL) && !obs.isObserved(topL)){
				return true;
			} 
			if(obs.isObserved(leftL) && obs.isObserved(rightL) && obs.isObserved(topL)){
				return true;
			} 
			
		return false;
	}

	
    
	
	
	
}
