package goblin;

import fig.basic.Option;

import goblin.HLParams.ChoiceType;
import goblin.HLParams.HLContext;
import goblin.HLParams.HLOutcome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import nuts.maxent.FeatureExtractor;
import nuts.maxent.LabeledInstance;
import nuts.util.Counter;

import pepper.Encodings;

import sage.FatFeatureExtractor;

/**
 * Indicator features of a Holmes-Ladd choice (context and outcome), one per template. Each
 * feature ends with @language unless the languages are ignored or collapsed.
 */
public class HLFeatureExtractor implements FeatureExtractor<LabeledInstance<HLContext, HLOutcome>, Object> {

	public static enum HLFeatureTemplate {
		/** Choice type and outcome, e.g. INS:a, SUBDEL:&lt;S&gt; (stop and death rates, background). */
		OUTCOME,
		/** Substitutions only: whether the outcome is the top phone. */
		IDENTITY,
		/** Choice type, equivalence class of the top (of the previous phone at the root) and of the outcome. */
		CLASS,
		/** Choice type, previous phone and outcome. */
		PREVIOUS,
		/** The whole context and outcome. */
		FULL;
	}

	@Option(gloss = "Feature templates")
	public ArrayList<HLFeatureTemplate> featureTemplates = new ArrayList<HLFeatureTemplate>(Arrays.asList(
			HLFeatureTemplate.OUTCOME, HLFeatureTemplate.IDENTITY, HLFeatureTemplate.CLASS));

	@Option(gloss = "All languages share one parameter set")
	public static boolean collapseLanguages = false;

	private boolean ignoreLanguages = false;

	public static boolean collapseLanguage() {
		return collapseLanguages;
	}

	/**
	 * Takes the setting of the extractor built on this one: its features then leave out the
	 * language.
	 */
	public void setIgnoreLanguages(FatFeatureExtractor fatExtractor) {
		this.ignoreLanguages = fatExtractor.ignoreLanguages;
	}

	public Counter<Object> extractFeatures(LabeledInstance<HLContext, HLOutcome> instance) {
		Counter<Object> result = new Counter<Object>();
		for (HLFeatureTemplate template : featureTemplates) {
			String feature = feature(instance, template);
			if (feature != null)
				result.incrementCount(feature, 1.0);
		}
		return result;
	}

	public double regularizationFactor(Object feature) {
		return 1.0;
	}

	private String feature(LabeledInstance<HLContext, HLOutcome> instance, HLFeatureTemplate template) {
		HLContext c = instance.getInput();
		HLOutcome out = instance.getLabel();
		Encodings enc = c.enc;
		String result = template + "|" + c.type + ":";
		switch (template) {
		case OUTCOME:
			result += out;
			break;
		case IDENTITY:
			if (c.type != ChoiceType.SUBDEL || out.isSpecial())
				return null;
			result += out.outcome == c.top ? "same" : "different";
			break;
		case CLASS:
			result += enc.getEqClassDescription(enc.phoneId2EqClassId(c.type == ChoiceType.ROOT ? c.prev : c.top))
					+ ">" + (out.isSpecial() ? out.toString() : enc.getEqClassDescription(enc.phoneId2EqClassId(out.outcome)));
			break;
		case PREVIOUS:
			result += c.prevChar() + "_" + out;
			break;
		default:
			result += (c.type == ChoiceType.ROOT ? "" : c.topChar() + ">") + out + "/" + c.prevChar() + "_";
		}
		return ignoreLanguages || collapseLanguage() ? result : result + "@" + c.botLang;
	}

	/**
	 * The features of all the choices of the given languages.
	 */
	public Set<Object> allPossibleFeatures(Encodings enc, Set<Taxon> langs) {
		return allPossibleFeatures(enc, langs, featureTemplates);
	}

	public Collection<Object> allPossibleFeatures(Encodings enc, Set<Taxon> langs, HLFeatureTemplate template) {
		return allPossibleFeatures(enc, langs, Arrays.asList(template));
	}

	private Set<Object> allPossibleFeatures(Encodings enc, Set<Taxon> langs, List<HLFeatureTemplate> templates) {
		Set<Object> result = new HashSet<Object>();
		HLBaseMeasures baseMeasures = new HLBaseMeasures(enc);
		for (Taxon lang : langs)
			for (HLContext context : HLParams.allHLContexts(enc, lang))
				for (HLOutcome out : baseMeasures.support(context))
					for (HLFeatureTemplate template : templates) {
						String feature = feature(new LabeledInstance<HLContext, HLOutcome>(out, context), template);
						if (feature != null)
							result.add(feature);
					}
		return result;
	}

	/**
	 * The features of the instance, sorted: instances with the same features share this key.
	 */
	public String toString(LabeledInstance<HLContext, HLOutcome> instance) {
		return new TreeSet<Object>(extractFeatures(instance).keySet()).toString();
	}
}
