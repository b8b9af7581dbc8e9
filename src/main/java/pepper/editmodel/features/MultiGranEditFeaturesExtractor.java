/*
 * Turns one edit in its environment into context features, one for each pairing of a left
 * description with a right description. Each side's set also holds "A" for any context. regFactor
 * scores a feature name by how specific each of its two contexts is.
 */
package pepper.editmodel.features;

import java.util.HashSet;
import java.util.Set;

import nuts.maxent.FeatureExtractor;
import nuts.maxent.LabeledInstance;
import nuts.util.Counter;

import pepper.Edit;
import pepper.Effect;
import pepper.Encodings;
import pepper.Environment;
import pepper.PhonemeEqClass;

/**
 * A feature is represented as
 * "[context-free edit] / [left context class] _ [right context class]",
 * where "A" stands for any context.
 */
public class MultiGranEditFeaturesExtractor implements FeatureExtractor<LabeledInstance<Environment, Effect>, String>  {

	@Override
	public Counter<String> extractFeatures(
			LabeledInstance<Environment, Effect> instance) {
		Counter<String> feature = new Counter<String>();
		Encodings enc = instance.getInput().getEncodings();
		// The class of edit.c1 supplies the left descriptions and the class of edit.c2 the right
		// ones.
		Edit edit = new Edit(enc, instance.getInput(), instance.getLabel());
		
		PhonemeEqClass c1EC = enc.retrieveEqClass(edit.c1);
		PhonemeEqClass c2EC = enc.retrieveEqClass(edit.c2);
		
		Set<String> leftEnvs = new HashSet<String>();
		leftEnvs.addAll(c1EC.getDescription()); leftEnvs.add("A");
		Set<String> rightEnvs = new HashSet<String>();
		rightEnvs.addAll(c2EC.getDescription()); rightEnvs.add("A");
		
		// Example: left descriptions {C} and right descriptions {V, N} give the sets {C, A} and
		// {V, N, A}, so 2 × 3 = 6 features with count 1 each. A description that already equals
		// "A" merges with the added one.
		for (String leftEnv : leftEnvs) {
			for (String rightEnv : rightEnvs) {
				String featureName = edit.contextFreeToString()+ " / " + leftEnv + " _ " + rightEnv;
				feature.incrementCount(featureName, 1.0);
			}
		}
		
		return feature;
	}
	
	@Override
	public double regularizationFactor(String feature) {
		return regFactor(feature);
	}
	
	public static double regFactor(String feature) {
		double aCost = 1.0;
		double cvCost = 0.9; 
		double ncCost = 0.8;
		double value = 1.0;
		
		// Each side costs 1.0 for any context, 0.9 for C, V or #, and 0.8 for anything else, and
		// the two factors multiply: "x / A _ V" gives 0.9, "x / C _ N" gives 0.72 and "x / N _ N"
		// gives 0.64.
		if (feature.matches(".* A _.*")) {
			value *= aCost;
		} else if (feature.matches(".* C _.*") || feature.matches(".* V _.*") || feature.matches(".* # _.*")) {
			value *= cvCost;
		} else {
			value *= ncCost;
		}
		
		if (feature.matches(".*_ A.*")) {
			value *= aCost;
		} else if (feature.matches(".*_ C.*") || feature.matches(".*_ V.*") || feature.matches(".*_ #.*")) {
			value *= cvCost;
		} else {
			value *= ncCost;
		}
		
		return value;
	}

}
