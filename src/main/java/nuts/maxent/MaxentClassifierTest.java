/*
 * Trains a classifier on three small labeled examples and prints its output for a fourth example
 * that is kept out of training. Each example pairs a label with an array of attribute strings. An
 * anonymous feature extractor joins each attribute with the label, and HomogeneousBaseMeasures
 * supplies the label set. MaxentClassifier.learnMaxentClassifier takes these together with the
 * weighted training counter. NGramFE is a second extractor that works on word lists.
 */
package nuts.maxent;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import nuts.util.Counter;
import nuts.util.MathUtils;

public class MaxentClassifierTest {

	/**
	 * Emits one feature for each suffix length of the input, tagged with the label: input [a, b]
	 * with label L gives "1gram:[b]_L" and "2gram:[a, b]_L". An empty input gives an empty
	 * counter.
	 */
	public static class NGramFE implements FeatureExtractor<LabeledInstance<List<String>,String>, String> {

		@Override
		public Counter<String> extractFeatures(LabeledInstance<List<String>, String> instance) {
			Counter<String> newCounter = new Counter<String>();
			for (int n = 1; n <= instance.getInput().size(); n++) {
				List<String> previousWords = instance.getInput().subList(instance.getInput().size()-n, instance.getInput().size());
				String featureName = n + "gram:" + previousWords.toString() + "_" + instance.getLabel();
				newCounter.incrementCount(featureName, 1);
			}
			return newCounter;
		}

		@Override
		public double regularizationFactor(String feature) {
			// Every feature gets the same factor of 1.
			return 1;
		}

	}

	public static void main(String args[]){
		// define examples
		LabeledInstance<String[], String> datum1 = new LabeledInstance<String[], String>("cat", new String[]{"fuzzy", "claws", "small"});
		LabeledInstance<String[], String> datum2 = new LabeledInstance<String[], String>("bear", new String[]{"fuzzy", "claws", "big"});
		LabeledInstance<String[], String> datum3 = new LabeledInstance<String[], String>("cat", new String[]{"claws", "medium"});
		LabeledInstance<String[], String> datum4 = new LabeledInstance<String[], String>("cat", new String[]{"claws", "small"});
		// The counter's values act as example weights; here each training example has weight 1.
		Counter<LabeledInstance<String[], String>> training = new Counter<LabeledInstance<String[], String>>();
		training.incrementCount(datum1, 1);
		training.incrementCount(datum2, 1);
		// datum4 is not added, so the prediction below is for an input the model never saw.
		training.incrementCount(datum3, 1);

		// create feature extractor
		FeatureExtractor<LabeledInstance<String[], String>, String> featureExtractor =
			new FeatureExtractor<LabeledInstance<String[], String>, String>(){
				@Override
				public Counter<String> extractFeatures(LabeledInstance<String[],String> datum) {
					Counter<String> result = new Counter<String>();
					for(String feature : datum.getInput()){
						// For example, datum1 yields fuzzy-cat, claws-cat and small-cat, each with
						// count 1.
						result.incrementCount(feature + "-" + datum.getLabel(), 1.0);
					}
					return result;
				}

			@Override
			public double regularizationFactor(String feature) {
				return 1;
			}
		};

		// learn model
		Collection<String> labels = Arrays.asList("cat", "bear");
		HomogeneousBaseMeasures<String[], String> fbm =
		new HomogeneousBaseMeasures<String[], String>(labels);
		MaxentClassifier<String[], String, String> maxent = MaxentClassifier.learnMaxentClassifier(fbm, training, featureExtractor);

		// use model
		System.out.println(maxent.getLabels(datum4.getInput()));
		// Exponentiates element-wise the array returned by logProb before printing it.
		System.out.println(java.util.Arrays.toString(MathUtils.exp(maxent.logProb(datum4.getInput()))));
	}

}
