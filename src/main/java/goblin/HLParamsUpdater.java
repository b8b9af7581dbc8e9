package goblin;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;

import fig.basic.IOUtils;

import goblin.HLParams.HLContext;
import goblin.HLParams.HLOutcome;

import nuts.maxent.LabeledInstance;
import nuts.maxent.MaxentClassifier;
import nuts.util.Counter;

import pepper.Encodings;

public class HLParamsUpdater {
	/**
	 * Reads a serialized Counter of feature weights.
	 */
	@SuppressWarnings("unchecked")
	public static Counter<Object> restoreCounter(String path) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = IOUtils.openBinIn(path);
		Counter<Object> result = (Counter<Object>) ois.readObject();
		ois.close();
		return result;
	}

	/**
	 * The M-step: the maxent weights fitted to the sufficient statistics (see
	 * HLParams.addSuffStats), turned into params for the languages.
	 */
	public static HLParams fit(Counter<LabeledInstance<HLContext, HLOutcome>> suffStats, Encodings enc,
			Set<Taxon> langs, HLFeatureExtractor extractor, MaxentClassifier.MaxentOptions<Object> options) {
		MaxentClassifier<HLContext, HLOutcome, Object> maxent =
				MaxentClassifier.learnMaxentClassifier(new HLBaseMeasures(enc), suffStats, extractor, options);
		return HLParams.createHLParamsFromMaxent(enc, maxent, langs, 1);
	}
}
