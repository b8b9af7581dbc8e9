/*
 * Draws edit-model parameters from a Dirichlet posterior: the prior parametrization supplies
 * pseudo-counts, newInstance turns observed edit counts into a same-shaped parametrization, and
 * sample adds the two per distribution before either drawing from the Dirichlet or taking a
 * normalized point estimate. The returned parametrization is then turned into an EditParam by its
 * caller.
 */
package pepper.editmodel;

import fig.basic.NumUtils;
import fig.prob.Dirichlet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nuts.util.Counter;

import pepper.Edit;
import pepper.Encodings;

public class EditSampler implements Serializable {

	private static final long serialVersionUID = 1L;
	
	

	public interface EditMultiDirichletParametrization  extends Serializable {
		
		/**
		 * This represents a series of distributions.
		 * So distributionIndex is in {0 ... numberOfDistribution() - 1}
		 */
		public double[] getParameters(int distributionIndex);
		public void setParameters(int distributionIndex, double[] parameters);
		public int numberOfDistribution();
		public EditParam getEditParameters();
		public EditMultiDirichletParametrization newInstance(Counter<Edit> edits);
	}
	
	private Random random;
	private EditMultiDirichletParametrization prior;
	
	public EditSampler(Random random, EditMultiDirichletParametrization prior) {
		this.random = random;
		this.prior = prior;
	}
	
	public EditMultiDirichletParametrization sample() {
		return sample(new Counter<Edit>());
	}
	
	public EditMultiDirichletParametrization sample(Counter<Edit> edits) {
		return sample(edits, false /*viterbi*/);
	}
	
	public EditMultiDirichletParametrization sample(Counter<Edit> edits, boolean viterbi) {
		// The in-place += below only reaches the posterior because getParameters hands back the
		// stored array, as ConstrainedEditMDParametrization does.
		EditMultiDirichletParametrization posterior = prior.newInstance(edits);

		for (int i = 0 ; i < posterior.numberOfDistribution() ; i++) {
			for (int j = 0 ; j < posterior.getParameters(i).length ; j++) {
				posterior.getParameters(i)[j] += prior.getParameters(i)[j];
			}
			
			if (viterbi) {
				for (int j = 0 ; j < posterior.getParameters(i).length ; j++) {
					// Subtracting one and normalizing gives the Dirichlet mode when every entry is
					// above one; an entry at or below one is clamped to zero, so an alpha of 1
					// with no counts contributes nothing.
					posterior.getParameters(i)[j] -= 1;
					if (posterior.getParameters(i)[j] < 0) {
						posterior.getParameters(i)[j] = 0;
					}
				}
				NumUtils.normalize(posterior.getParameters(i));
			} else {
				Dirichlet dir = new Dirichlet(posterior.getParameters(i));
				// The sampled vector replaces the posterior counts for this distribution.
				posterior.setParameters(i, dir.sample(random));
			}
		}		
		return posterior;
	}
	
	public static void main(String[] args) {
		Encodings enc = Encodings.toyEncodings();
		int a = enc.char2PhoneId('a');
		int b = enc.char2PhoneId('b');
		int c = enc.char2PhoneId('c');
		int bc = enc.getBoundaryEqClassId();
		
		double A2A = 0;
		double A2B = 0;
		double B2B = 0;
		double B2C = 0;
		Random random = new Random(1);
		
		// Each round rebuilds the toy prior and samples with no edit counts, so the printed
		// averages estimate prior means; the seeded Random makes the run repeatable.
		for (int i = 0 ; i < 100 ; i++) {
			ConstrainedEditMDParametrization prior = getToyPrior();
			EditSampler sampler = new EditSampler(random, prior);
			
			EditMultiDirichletParametrization posterior = sampler.sample();
			
			EditParam editParam = posterior.getEditParameters();
			A2A += editParam.substitutionCost(bc, a, bc, a)	;
			A2B += editParam.substitutionCost(bc, a, bc, b)	;
			B2B += editParam.substitutionCost(bc, b, bc, b)	;
			B2C += editParam.substitutionCost(bc, b, bc, c);	
		}
					
		System.out.println(A2A / 100.);
		System.out.println(A2B / 100.);
		System.out.println(B2B / 100.);
		System.out.println(B2C / 100.);
	}
	
	private static ConstrainedEditMDParametrization getToyPrior() {
		Encodings enc = Encodings.toyEncodings();
		List<Edit> rules = new ArrayList<Edit>();
		int a = enc.char2PhoneId('a');		
		int b = enc.char2PhoneId('b');
		int c = enc.char2PhoneId('c');
		int bc = enc.getBoundaryEqClassId();
		rules.add(new Edit(enc, bc, a, bc, b));
		rules.add(new Edit(enc, bc, b, bc, c));
		// Two rules, each alone in its boundary context, with alpha 1 for both the rule and the
		// identity, so each distribution is Dirichlet(1, 1).
		return new ConstrainedEditMDParametrization(enc, rules, 1,  1,  false);
	}

	public EditMultiDirichletParametrization getPrior() {
		return prior;
	}

}
