package nuts.maxent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import nuts.util.Counter;

import org.junit.Test;

import scratch.MainRunner;

/**
 * Tests the program nuts.maxent.MaxentClassifierTest (hence the name) and the MaxentClassifier
 * rules it rests on.
 */
public class MaxentClassifierTestTest {

	@Test
	public void mainPrintsSortedLabelsAndTheirProbabilities() throws Exception {
		String[] lines = MainRunner.out(() -> MaxentClassifierTest.main(new String[0])).trim().split("\n");
		assertEquals("[bear, cat]", lines[0].trim());
		String[] prs = lines[1].trim().replaceAll("[\\[\\]]", "").split(",\\s*");
		double bear = Double.parseDouble(prs[0]), cat = Double.parseDouble(prs[1]);
		assertEquals(1.0, bear + cat, 1e-9);
		// claws and small were seen with cat only (claws also with bear).
		assertTrue(cat > 0.6 && cat < 0.9);
	}

	/**
	 * Duplicate labels are merged, equal instances pool their counts (3 z, 1 a), and the fit is the
	 * maximum of 3 log p(z) + log p(a) - (w_z^2 + w_a^2) / 2, where the gradient vanishes:
	 * w_z = 3 - 4 p(z) and w_a = 1 - 4 p(a). Probabilities come in getLabels' (sorted) order.
	 */
	@Test
	public void fitMaximisesThePenalisedLikelihoodInLabelOrder() {
		FeatureExtractor<LabeledInstance<String, String>, String> fe =
			new FeatureExtractor<LabeledInstance<String, String>, String>() {
				@Override
				public Counter<String> extractFeatures(LabeledInstance<String, String> instance) {
					Counter<String> result = new Counter<String>();
					result.incrementCount(instance.getInput() + "-" + instance.getLabel(), 1.0);
					return result;
				}

				@Override
				public double regularizationFactor(String feature) {
					return 1;
				}
			};
		Counter<LabeledInstance<String, String>> data = new Counter<LabeledInstance<String, String>>();
		data.incrementCount(new LabeledInstance<String, String>("z", "x"), 2.0);
		data.incrementCount(new LabeledInstance<String, String>("z", "x"), 1.0);
		data.incrementCount(new LabeledInstance<String, String>("a", "x"), 1.0);
		assertEquals(2, data.keySet().size());
		HomogeneousBaseMeasures<String, String> bm =
			new HomogeneousBaseMeasures<String, String>(Arrays.asList("z", "a", "z"));
		MaxentClassifier<String, String, String> maxent = MaxentClassifier.learnMaxentClassifier(bm, data, fe);
		assertEquals(Arrays.asList("a", "z"), Arrays.asList(maxent.getLabels("x").toArray()));
		double[] logPr = maxent.logProb("x");
		double pa = Math.exp(logPr[0]), pz = Math.exp(logPr[1]);
		assertEquals(1.0, pa + pz, 1e-9);
		double wz = 3 - 4 * pz, wa = 1 - 4 * pa;
		assertEquals(pz, 1 / (1 + Math.exp(wa - wz)), 1e-6);
		assertTrue(pz > 0.5 && pz < 0.75);
	}
}
