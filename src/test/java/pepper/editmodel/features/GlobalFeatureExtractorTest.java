/*
 * Extracts features for one labeled instance: taxon fr, a boundary environment around a, and an
 * effect producing b. It checks that the edit-type feature has count 1 and a regularization factor
 * of 1.1.
 */
package pepper.editmodel.features;

import static org.junit.Assert.assertEquals;

import fig.basic.Pair;

import goblin.Taxon;

import nuts.maxent.LabeledInstance;
import nuts.util.Counter;

import org.junit.Test;

import pepper.Effect;
import pepper.Encodings;
import pepper.Environment;

public class GlobalFeatureExtractorTest {

	/** The edit-type feature, which carries the taxon prefix, gets its factor 1.1. */
	@Test
	public void editTypeFeaturesGetTheirFactorDespiteTheTaxonPrefix() {
		Encodings enc = Encodings.toyEncodings();
		int bc = enc.getBoundaryEqClassId(), a = enc.char2PhoneId('a'), b = enc.char2PhoneId('b');
		GlobalFeatureExtractor extractor = new GlobalFeatureExtractor();
		Counter<String> features = extractor.extractFeatures(new LabeledInstance<Pair<Taxon, Environment>, Effect>(
				new Effect(enc, b, -1), Pair.newPair(new Taxon("fr"), new Environment(enc, bc, a, bc))));
		// The taxon name and a colon prefix the feature name, so the factor lookup must see
		// through that prefix.
		assertEquals(1.0, features.getCount("fr:SUBSTITUTION"), 0.0);
		assertEquals(1.1, extractor.regularizationFactor("fr:SUBSTITUTION"), 0.0);
	}
}
