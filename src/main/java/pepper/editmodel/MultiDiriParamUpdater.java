/*
 * Per-language parameter updater that turns edit counts into new EditParam values by sampling, or
 * taking a point estimate, from a Dirichlet posterior. It holds the allowed rule set and an
 * EditSampler whose prior is a ConstrainedEditMDParametrization built from those rules and the
 * alpha and projection settings; replacing the rule set rebuilds that sampler.
 */
package pepper.editmodel;

import fig.basic.LogInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import nuts.util.Counter;

import pepper.Edit;
import pepper.Encodings;

public class MultiDiriParamUpdater implements ParamUpdater.LanguageSpecificParamUpdater {

	private static final long serialVersionUID = 1L;
	private final Encodings enc;
	private EditSampler editSampler;
	private Set<Edit> allowedRules;
	private final double alpha_id;
	private final double alpha_edit;
	private final boolean projected;
	private final Random rand;
	
	public MultiDiriParamUpdater(
			Encodings enc,
			Random rand,
			Collection<Edit> extendedRuleSet,
			double alpha_id, double alpha_edit, boolean projected
			) {
		this.enc = enc;
		this.alpha_id = alpha_id;
		this.alpha_edit = alpha_edit;
		this.projected = projected;
		
		this.rand = rand;
		
		allowedRules = new HashSet<Edit>();
		// The set drops duplicates but the list keeps them, and the list's order fixes each rule's
		// parameter slot.
		allowedRules.addAll(extendedRuleSet);
		List<Edit> rulesList = new ArrayList<Edit>();
		rulesList.addAll(extendedRuleSet);
		
		ConstrainedEditMDParametrization param = new ConstrainedEditMDParametrization(enc, rulesList, alpha_id, alpha_edit, projected);
		editSampler = new EditSampler(rand, param);
	}
	
	@Override
	public Encodings getEncodings() {
		return enc;
	}


	@Override
	public void setSparsityStructure(Set<Edit> extendedRuleSet) {
		allowedRules = new HashSet<Edit>();
		allowedRules.addAll(extendedRuleSet);
		List<Edit> rulesList = new ArrayList<Edit>();
		rulesList.addAll(extendedRuleSet);
		// Rules come from the set's iteration order, so their slots may differ from the
		// constructor's ordering.
		editSampler = new EditSampler(rand, new ConstrainedEditMDParametrization(enc, rulesList, alpha_id, alpha_edit, projected));
	}
	
	@Override
	public Set<Edit> getSparsityStructure() {
		return Collections.unmodifiableSet(allowedRules);
	}
	
	@Override
	public EditParam update(Counter<Edit> expectedEditCounts, boolean viterbi) {
		LogInfo.logss("Updating parameters using Dirichlet prior (sampling?" + !viterbi + ")");
		if (expectedEditCounts == null) {
			// Without counts the viterbi flag is ignored and parameters are drawn from the prior
			// alone.
			return editSampler.sample().getEditParameters();
		}
		return editSampler.sample(expectedEditCounts, viterbi).getEditParameters();
	}

	@Override
	public String toString() {
		return "Multinomial-Dirichlet Model";
	}

	@Override
	public ParamUpdater.LanguageSpecificParamUpdater newInstance() {
		// The copy shares this Random and takes the current rule set.
		return new MultiDiriParamUpdater(enc, rand, allowedRules, alpha_id, alpha_edit, projected);
	}



}
