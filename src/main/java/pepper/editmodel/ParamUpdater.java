/*
 * Turns expected edit counts into new edit parameters, language by language. Each language gets
 * its own updater, built from a shared prototype the first time that language shows up in the
 * counts. The prototype also answers the questions about encodings and sparsity structure. The
 * builder turns the option values into a MultiDiriParamUpdater prototype.
 */
package pepper.editmodel;

import fig.basic.Option;

import goblin.Taxon;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import nuts.util.Counter;
import nuts.util.CounterMap;

import pepper.Edit;
import pepper.Encodings;

/**
 * The M step: new edit parameters for each language from its expected edit counts, through one
 * language-specific updater per language, each a new instance of the same prototype.
 */
public class ParamUpdater implements Serializable {
	private static final long serialVersionUID = 1L;
	private final LanguageSpecificParamUpdater prototype;
	/**
	 * The map is filled by update and kept across calls, so a language reuses the same updater,
	 * and any state it holds, in every later M step.
	 */
	private final Map<Taxon, LanguageSpecificParamUpdater> updaters = new HashMap<Taxon, LanguageSpecificParamUpdater>();

	public ParamUpdater(LanguageSpecificParamUpdater prototype) {
		this.prototype = prototype;
	}

	public Encodings getEncodings() {
		return prototype.getEncodings();
	}

	public Set<Edit> getSparsityStructure() {
		return prototype.getSparsityStructure();
	}

	/**
	 * Parameters for the languages that have counts.
	 */
	public Map<Taxon, EditParam> update(CounterMap<Taxon, Edit> expectedCounts, boolean viterbi) {
		Map<Taxon, EditParam> result = new HashMap<Taxon, EditParam>();
		for (Taxon lang : expectedCounts.keySet()) {
			// A language missing from this call's counts keeps its updater but gets no entry in
			// the result.
			if (!updaters.containsKey(lang))
				updaters.put(lang, prototype.newInstance());
			// The viterbi flag is passed unchanged to each language's updater.
			result.put(lang, updaters.get(lang).update(expectedCounts.getCounter(lang), viterbi));
		}
		return result;
	}

	public static class ParamUpdaterOptions {
		@Option(gloss = "Dirichlet pseudo-count of the identity edit x -> x in each environment") public double alpha_id = 2.0;
		@Option(gloss = "Dirichlet pseudo-count of each other allowed edit") public double alpha_edit = 1.01;
		@Option(gloss = "Split alpha_edit evenly over the edits of an environment") public boolean projected = false;
		@Option(gloss = "Randomness of the posterior draws") public Random random = new Random(1);
	}

	public static class ParamUpdaterBuilder {
		private final ParamUpdaterOptions options;
		private final Encodings enc;
		private final List<Edit> rules;

		public ParamUpdaterBuilder(ParamUpdaterOptions options, Encodings enc, List<Edit> rules) {
			this.options = options;
			this.enc = enc;
			this.rules = rules;
		}

		public ParamUpdater createParamUpdater() {
			// Each call builds a new prototype with an empty updater map, and it hands over the
			// options' own Random object.
			return new ParamUpdater(new MultiDiriParamUpdater(enc, options.random, rules, options.alpha_id,
					options.alpha_edit, options.projected));
		}
	}

	public interface LanguageSpecificParamUpdater extends Serializable {
		public Encodings getEncodings();
		public void setSparsityStructure(Set<Edit> extendedRuleSet);
		public Set<Edit> getSparsityStructure();
		public EditParam update(Counter<Edit> expectedEditCounts, boolean viterbi);
		public LanguageSpecificParamUpdater newInstance();
	}
}
