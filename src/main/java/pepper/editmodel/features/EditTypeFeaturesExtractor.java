/*
 * Gives each environment-effect instance one feature of weight 1 that names its edit type, so a
 * maxent model learns one rate per type.
 */
package pepper.editmodel.features;

import nuts.maxent.FeatureExtractor;
import nuts.maxent.LabeledInstance;
import nuts.util.Counter;

import pepper.Edit;
import pepper.Effect;
import pepper.Environment;

/**
 * One feature per edit: its type, with self-substitutions apart from the other substitutions.
 */
public class EditTypeFeaturesExtractor implements FeatureExtractor<LabeledInstance<Environment, Effect>, String> {

	@Override
	public Counter<String> extractFeatures(
			LabeledInstance<Environment, Effect> instance) {
		Counter<String> feature = new Counter<String>();
		Edit edit = new Edit(instance.getInput().getEncodings(), instance.getInput(), instance.getLabel());
		feature.incrementCount(edit.isSelfSubstitution() ? "SELF-SUB" : edit.getEditType().toString(), 1.0);
		return feature;
	}

	@Override
	public double regularizationFactor(String feature) {
		// Every feature name gets this same factor.
		return 1.1;
	}
}
