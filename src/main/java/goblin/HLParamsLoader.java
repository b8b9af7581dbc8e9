package goblin;

import fig.basic.Option;

import java.io.IOException;
import java.util.Random;

import nuts.lispparser.LispParser;

import pepper.Encodings;

/**
 * Options (group "pr") giving a set of HLParams: a saved file, or random maxent weights over the
 * features of the extractor for the languages of a topology.
 */
public class HLParamsLoader {
	@Option(gloss = "Saved HLParams file; when not given, the params are built from the options below")
	public String path = null;
	@Option(gloss = "Topology (lisp) whose languages the built params cover")
	public String topology = "(a b c)";
	@Option(gloss = "Encodings of the built params")
	public Encodings.EncodingsType encodingsType = Encodings.EncodingsType.PROTEIN;
	@Option(gloss = "Standard deviation of the random feature weights (0: uniform over each context's outcomes)")
	public double stdDev = 0.0;
	@Option(gloss = "Draws the random feature weights")
	public Random rand = new Random(1);

	private HLFeatureExtractor extractor;

	public void setFeatureExtractor(HLFeatureExtractor extractor) {
		this.extractor = extractor;
	}

	public HLParams getParams() {
		try {
			if (path != null)
				return HLParams.restoreHLParams(path);
			return HLParams.randomHLParams(rand, Encodings.getEncoding(encodingsType),
					HLParams.languages(new LispParser(topology).parse()), extractor, stdDev);
		} catch (IOException | ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
