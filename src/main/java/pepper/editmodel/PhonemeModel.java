package pepper.editmodel;

import java.io.Serializable;
import java.util.Random;

import fig.prob.SampleUtils;

import pepper.Encodings;
import pepper.ICSILanguageModel;

/**
 * Distribution of root words: a bigram chain over phone ids that starts after the boundary phone
 * and stops when it draws the boundary phone again.
 */
public class PhonemeModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Encodings enc;
	// pr[previous][current]
	private final double[][] pr;

	/**
	 * Every phone, boundary included, equally likely after any phone.
	 */
	public PhonemeModel(Encodings enc) {
		this(enc, null);
	}

	/**
	 * The language model's weights normalized per previous phone; a phone the model gives no
	 * weight after falls back to the uniform row.
	 */
	public PhonemeModel(Encodings enc, ICSILanguageModel lm) {
		this.enc = enc;
		int n = enc.getNumberOfPhonemes();
		this.pr = new double[n][n];
		for (int prev = 0; prev < n; prev++) {
			double sum = 0.0;
			for (int cur = 0; cur < n; cur++)
				sum += pr[prev][cur] = lm == null ? 0.0 : lm.weight(enc.phoneId2Char(prev), enc.phoneId2Char(cur));
			for (int cur = 0; cur < n; cur++)
				pr[prev][cur] = sum == 0.0 ? 1.0 / n : pr[prev][cur] / sum;
		}
	}

	public Encodings getEncodings() {
		return enc;
	}

	public double pr(int previous, int current) {
		return pr[previous][current];
	}

	public double pr(String word) {
		double result = 1.0;
		for (int pos = 0; pos <= word.length(); pos++)
			result *= pr[enc.idAt(word, pos - 1)][enc.idAt(word, pos)];
		return result;
	}

	public String sample(Random rand) {
		StringBuilder result = new StringBuilder();
		int boundary = enc.getBoundaryPhoneId();
		for (int cur = SampleUtils.sampleMultinomial(rand, pr[boundary]); cur != boundary; 
				cur = SampleUtils.sampleMultinomial(rand, pr[cur]))
			result.append(enc.phoneId2Char(cur));
		return result.toString();
	}
}
