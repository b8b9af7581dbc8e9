/*
 * Builds per-language maxent features for an edit. It runs the context-granularity and edit-type
 * extractors on the same environment and effect, merges their counts, and prefixes every feature
 * name with the taxon, so each language gets its own weights. The regularization factor for a
 * feature is chosen from the suffix of its prefixed name.
 */
package pepper.editmodel.features;

import fig.basic.Pair;

import goblin.Taxon;

import nuts.maxent.FeatureExtractor;
import nuts.maxent.LabeledInstance;
import nuts.util.Counter;

import pepper.Effect;
import pepper.Environment;

public class GlobalFeatureExtractor
		implements
		FeatureExtractor<LabeledInstance<Pair<Taxon, Environment>, Effect>, String> {

	private MultiGranEditFeaturesExtractor multiGranExtractor = new MultiGranEditFeaturesExtractor();
	private EditTypeFeaturesExtractor editTypeExtractor = new EditTypeFeaturesExtractor();

	@Override
	public Counter<String> extractFeatures(
			LabeledInstance<Pair<Taxon, Environment>, Effect> instance) {
		Taxon lang = instance.getInput().getFirst();
		Environment env = instance.getInput().getSecond();
		Counter<String> counter = new Counter<>();
		// When both extractors produce the same name, their counts are summed.
		counter.incrementAll(multiGranExtractor
				.extractFeatures(new LabeledInstance<Environment, Effect>(
						instance.getLabel(), env)));
		counter.incrementAll(editTypeExtractor
				.extractFeatures(new LabeledInstance<Environment, Effect>(
						instance.getLabel(), env)));
		Counter<String> transformed = new Counter<String>();
		for (String string : counter.keySet()) {
			// The prefix uses the taxon's string form, so feature "F" for taxon T becomes "T:F".
			transformed.setCount(lang + ":" + string, counter.getCount(string));
		}
		return transformed;
	}

	@Override
	public double regularizationFactor(String feature) {
		// Names are "<taxon>:<feature>": only the four edit-type features get 1.1. Any other
		// string goes to the context-granularity factor.
		if (feature.endsWith(":SELF-SUB") || feature.endsWith(":FISSION")
				|| feature.endsWith(":SUBSTITUTION") || feature.endsWith(":DELETION")) {
			return 1.1;
		}
		// Delegated names keep their taxon prefix, and regFactor's patterns search anywhere in the
		// name: "T:x / C _ V" gives 0.9 × 0.9 = 0.81.
		return MultiGranEditFeaturesExtractor.regFactor(feature);
	}

}
