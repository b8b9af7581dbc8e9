package goblin;

import nuts.util.Arbre;

import pepper.Encodings;
import pepper.editmodel.EditParam;
import pepper.editmodel.ObservedWordSampler;
import pepper.editmodel.PhonemeModel;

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
	
	
	/**
	 * The log probability of the observed words of a tractable tree. When the root is hidden, its
	 * word is summed out: the root word is generated phone by phone by the root model, and each of
	 * its phones is edited independently into both children, so a dynamic program over the
	 * positions reached in the two children, the class of the previous root phone and the current
	 * root phone covers every root word.
	 */
	public double logLikelihood(
			Arbre<DerivationTree.DerivationNode> root){
			if (!isTractable(root)) throw new IntractableLikelihoodException(root);
			PhonemeModel rootModel = tracker.getRootPhonemeModel();
			DerivationTree.DerivationNode leftNode = root.getChildren().get(0).getContents();
			DerivationTree.DerivationNode rightNode = root.getChildren().get(1).getContents();
			EditParam pL = tracker.getEditParam(leftNode.getLanguage());
			EditParam pR = tracker.getEditParam(rightNode.getLanguage());
			String l = leftNode.getWord(), r = rightNode.getWord();
			if (obs.isObserved(root.getContents().getLanguage())) {
				String top = root.getContents().getWord();
				return Math.log(rootModel.pr(top)) + Math.log(new ObservedWordSampler(null, pL, top, l).getMarginalPr())
						+ Math.log(new ObservedWordSampler(null, pR, top, r).getMarginalPr());
			}
			Encodings enc = tracker.getEncodings();
			int nPhones = enc.getNumberOfPhonemes(), nClasses = enc.getNumberOfEqClasses(), bd = enc.getBoundaryPhoneId();
			// f[i][j][ca][b]: root phones before b have been edited into l[0..i) and r[0..j), the
			// previous root phone has class ca and the current one is b.
			double[][][][] f = new double[l.length() + 1][r.length() + 1][nClasses][nPhones];
			for (int b = 0; b < bd; b++)
				f[0][0][enc.getBoundaryEqClassId()][b] = rootModel.pr(bd, b);
			double total = l.isEmpty() && r.isEmpty() ? rootModel.pr(bd, bd) : 0.0;
			for (int i = 0; i <= l.length(); i++)
				for (int j = 0; j <= r.length(); j++) {
					// root phones deleted in both children stay in the cell: add them up to convergence
					double[][] delta = f[i][j];
					double added, cellTotal;
					do {
						double[][] next = new double[nClasses][nPhones];
						added = 0.0;
						for (int ca = 0; ca < nClasses; ca++)
							for (int b = 0; b < bd; b++)
								for (int c = 0; c < bd && delta[ca][b] > 0.0; c++) {
									int cc = enc.phoneId2EqClassId(c);
									double w = delta[ca][b] * rootModel.pr(b, c) * pL.deletionCost(ca, b, cc) * pR.deletionCost(ca, b, cc);
									next[enc.phoneId2EqClassId(b)][c] += w;
									added += w;
								}
						cellTotal = 0.0;
						for (int ca = 0; ca < nClasses; ca++)
							for (int b = 0; b < bd; b++)
								cellTotal += f[i][j][ca][b] += next[ca][b];
						delta = next;
					} while (added > 1e-15 * cellTotal);
					for (int ca = 0; ca < nClasses; ca++)
						for (int b = 0; b < bd; b++) {
							if (f[i][j][ca][b] == 0.0) continue;
							for (int c = 0; c < nPhones; c++) {
								int cc = enc.phoneId2EqClassId(c);
								for (int di = 0; di <= 2; di++)
									for (int dj = 0; dj <= 2; dj++) {
										if (di == 0 && dj == 0 && c != bd) continue;
										double w = f[i][j][ca][b] * rootModel.pr(b, c)
												* emission(pL, l, i, di, ca, b, cc) * emission(pR, r, j, dj, ca, b, cc);
										if (w == 0.0) continue;
										if (c != bd)
											f[i + di][j + dj][enc.phoneId2EqClassId(b)][c] += w;
										else if (i + di == l.length() && j + dj == r.length())
											total += w;
									}
							}
						}
				}
			return Math.log(total);
		}

	/**
	 * The weight of editing root phone x, in context (c1, c2), into the next d characters of the
	 * child word from position pos on (d = 0 is a deletion).
	 */
	private static double emission(EditParam p, String word, int pos, int d, int c1, int x, int c2) {
		Encodings enc = p.getEncodings();
		if (pos + d > word.length()) return 0.0;
		if (d == 0) return p.deletionCost(c1, x, c2);
		if (d == 1) return p.substitutionCost(c1, x, c2, enc.char2PhoneId(word.charAt(pos)));
		return p.fissionCost(c1, x, c2, enc.char2PhoneId(word.charAt(pos)), enc.char2PhoneId(word.charAt(pos + 1)));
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
