/*
 * Groups the allowed edit rules by their context (c1, x, c2) and keeps one weight vector per
 * context that has at least one non-identity rule, with a slot per rule plus a final slot for the
 * identity x -> x. The indices list numbers those contexts in first-seen order, and that position
 * is the distribution index EditSampler uses with getParameters and setParameters. newInstance
 * builds a fresh copy filled with edit counts, and getEditParameters spreads the weights into the
 * deletion, substitution and fission arrays of an EditParam.
 */
package pepper.editmodel;

import fig.basic.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import nuts.util.Counter;
import nuts.util.EasyFormat;

import pepper.Edit;
import pepper.Encodings;

public class ConstrainedEditMDParametrization implements EditSampler.EditMultiDirichletParametrization {

	private static final long serialVersionUID = 1L;

	
	private final Encodings enc;
	private final List<Edit> allowedRules;
	/**
	 * Null for a context with no non-identity rule; a list's order fixes which parameter slot each
	 * rule owns.
	 */
	private List<Edit> [][][] organizedRules;	
	private double [][][][] parameters;
	
	/**
	 * One entry per non-null context of organizedRules, in the order the rules first reached it.
	 */
	private List<Pair<Pair<Integer,Integer>,Integer> > indices = new ArrayList<Pair<Pair<Integer,Integer>,Integer>>();

	private int NC() {
		return enc.getNumberOfEqClasses();
	}
	
	private int A() {
		return enc.getNumberOfPhonemes();
	}

	public ConstrainedEditMDParametrization(
			final Encodings enc,
			final List<Edit> allowedRules,
			final double alpha_id,
			final double alpha_edit,
			final boolean projected) {
		this(enc, allowedRules);
		
		for (Pair<Pair<Integer,Integer>,Integer> index : indices) {
			double[] currentParam = parameters[getC1(index)][getX(index)][getC2(index)];
			for (int i = 0 ; i < currentParam.length - 1 ; i++) {
				// With projected, the edit mass is split evenly: alpha_edit 1 over four rules
				// gives each 0.25; otherwise every rule gets alpha_edit.
				currentParam[i] = projected ? alpha_edit / (currentParam.length-1) : alpha_edit;
			}
			// The last parameter is for the id edit
			currentParam[currentParam.length-1] = alpha_id;
		}
	}
	
	public ConstrainedEditMDParametrization(
			final Encodings enc,
			final List<Edit> allowedRules) {
		this.enc = enc;
		// Only checked with assertions enabled; a repeated rule would otherwise take two slots
		// while indexOf in newInstance only ever finds the first.
		assert new HashSet<Edit>(allowedRules).size() == allowedRules.size();
		this.allowedRules = allowedRules;
		
		organizedRules = new List[NC()][A()][NC()];
		
		// Structure the allowedRules into an array, so that they can be indexed.
		for (Edit edit : allowedRules) {
			
			// The identity has its own last slot in every distribution, so it is never stored as a
			// rule.
			if (edit.isSelfSubstitution()) {
				continue;
			}
			
			if (organizedRules[edit.c1][edit.x][edit.c2] == null) {
				organizedRules[edit.c1][edit.x][edit.c2] = new ArrayList<Edit>();
				// Registered only when the list is created, so each context gets exactly one
				// distribution index.
				addIndices(edit.c1, edit.x, edit.c2);  
			}
			organizedRules[edit.c1][edit.x][edit.c2].add(edit);
		}
		// Contexts without rules keep a null array and are never indexed.
		parameters = new double[NC()][A()][NC()][];
		
		for (Pair<Pair<Integer,Integer>,Integer> index : indices) {
			int numberOfParametersNeeded = organizedRules[getC1(index)][getX(index)][getC2(index)].size() + 1; // +1 for the identity
			parameters[getC1(index)][getX(index)][getC2(index)] = new double[numberOfParametersNeeded];
		}
		
	}


	
	@Override
	public EditParam getEditParameters() {
		double deletionCosts[][][] = new double[NC()][A()][NC()];
		double substitutionCosts[][][][] = new double[NC()][A()][NC()][A()];
		double fissionCosts[][][][][] = new double[NC()][A()][NC()][A()][A()];

		for (int c1 = 0 ; c1 < NC() ; c1++) {
			for (int x = 0 ; x < A() ; x++) {
				for (int c2 = 0 ; c2 < NC() ; c2++) {

					if (organizedRules[c1][x][c2] != null) {
						// Means we have a bunch of valid rules.
						// It goes from C_1 x -> y C_2 ( y can be x), or C_1 x -> y z x C_2 (y or z can be x)
							
						int I = parameters[c1][x][c2].length;

						// One last param is for the identity.
						substitutionCosts[c1][x][c2][x] = parameters[c1][x][c2][I-1];
						for (int i = 0 ; i < organizedRules[c1][x][c2].size() ; i++) {
							Edit currentEdit = organizedRules[c1][x][c2].get(i);
							double currentParam = parameters[c1][x][c2][i];
							
							// A rule that is none of the three kinds leaves its weight unused.
							if (currentEdit.isDeletion()) {
								deletionCosts[c1][x][c2] = currentParam;
							} else if (currentEdit.isSubstitution()) {
								substitutionCosts[c1][x][c2][currentEdit.y] = currentParam;
							} else if (currentEdit.isFission()) {
								fissionCosts[c1][x][c2][currentEdit.y][currentEdit.z] = currentParam;
							}
						}
					} else {
						// The only rule is the identity
						substitutionCosts[c1][x][c2][x]=1;
					}					
				}
			}
		}
	
		return new EditParam(enc, deletionCosts, substitutionCosts, fissionCosts);
	}
	
	@Override
	public double[] getParameters(int distributionIndex) {
		// Returns the stored array itself, so callers' in-place changes alter this object's
		// weights.
		return parameters[getC1(distributionIndex)][getX(distributionIndex)][getC2(distributionIndex)];
	}
	


	@Override
	public EditSampler.EditMultiDirichletParametrization newInstance(Counter<Edit> edits) {
		// Starts from all-zero weights; counts then overwrite, not add to, the matching slots, and
		// edits outside allowedRules are dropped.
		ConstrainedEditMDParametrization result = new ConstrainedEditMDParametrization(enc, allowedRules);

		for (Edit edit : edits) {
			double count = edits.getCount(edit);
			if (edit.isSelfSubstitution()) {
				// A self-substitution count is kept only when its context has a distribution;
				// otherwise getEditParameters gives that identity the fixed weight 1.
				if (result.organizedRules[edit.c1][edit.x][edit.c2] != null) {
					int I = parameters[edit.c1][edit.x][edit.c2].length;
					result.parameters[edit.c1][edit.x][edit.c2][I-1] = count;
				}			
			} else if (result.allowedRules.contains(edit)) {
				List<Edit> editsWithSameContext = result.organizedRules[edit.c1][edit.x][edit.c2]; 
				// The list holds rules in the same order as the constructor slotted them, so
				// indexOf yields the matching parameter slot.
				int indexInsideDist = editsWithSameContext.indexOf(edit);
				result.parameters[edit.c1][edit.x][edit.c2][indexInsideDist] = count;
			}
		}

		return result;
	}

	@Override
	public int numberOfDistribution() {
		return indices.size();
	}

	@Override
	public void setParameters(int distributionIndex, double[] parameters) {
		// Stores the given array by reference, replacing the previous vector.
		this.parameters[getC1(distributionIndex)][getX(distributionIndex)][getC2(distributionIndex)] = parameters;
	}
	
	private int getC1(int distIndex) {
		return getC1(indices.get(distIndex));
	}
	
	private int getC1(Pair<Pair<Integer,Integer>,Integer> index) {
		return index.getFirst().getFirst();
	}
	
	private int getX(int distIndex) { 
		return getX(indices.get(distIndex));
	}
	
	private int getX(Pair<Pair<Integer,Integer>,Integer> index) {
		return index.getFirst().getSecond();
	}
	private int getC2(Pair<Pair<Integer,Integer>,Integer> index) {
		return index.getSecond();
	}
	
	private int getC2(int distIndex) {
		return getC2(indices.get(distIndex));
	}
	
	private void addIndices(int c1, int x, int c2) {
		indices.add(new Pair<Pair<Integer,Integer>,Integer>(new Pair<Integer,Integer>(c1, x), c2));
	}
	
	private static double PRINT_CUTOFF = 0.01;
	
	@Override
	public String toString() {
		return toString(PRINT_CUTOFF);
	}
	
	public String toString(double cutoff) {
		StringBuilder result = new StringBuilder();
		for (Pair<Pair<Integer,Integer>,Integer> index : indices) {
			String env = "" + enc.getEqClassDescription(getC1(index)) + " " + enc.phoneId2Char(getX(index)) + " " + enc.getEqClassDescription(getC2(index));
			result.append("In the env. "+ env +"\n");
			
			double [] currentParam = parameters[getC1(index)][getX(index)][getC2(index)];
			Counter<String> weights = new Counter<String>();
			// Rebuilds the identity edit with y equal to x and pairs it with the last slot.
			weights.incrementCount(new Edit(enc, getC1(index), getX(index), getC2(index), getX(index)).toString(), currentParam[currentParam.length-1]);
			for (int i = 0 ; i < currentParam.length -1 ; i++) {
				Edit currentEdit = organizedRules[getC1(index)][getX(index)][getC2(index)].get(i);
				weights.incrementCount(currentEdit.toString(), currentParam[i]);
			}
			
			for (String key : weights) {
				double currentWeight = weights.getCount(key);
				// Weights at or below the cutoff are left out; toString() uses 0.01.
				if (currentWeight > cutoff) {
					result.append("\t"+key+" : " + EasyFormat.std(weights.getCount(key)) + "\n");
				}
			}
			
		}
		return result.toString();
	}

}
