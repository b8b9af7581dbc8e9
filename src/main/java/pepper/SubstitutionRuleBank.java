package pepper;

import java.util.ArrayList;
import java.util.List;

public class SubstitutionRuleBank implements RuleBank {

	// basic array to list of characters conversion
	private final static Character[] consonantsArray = { 'b', 'c', 'd', 'f',
			'g', 'h', 'j', 'k', 'l', 'm', 'n', 'p', 'q', 'r', 's', 't', 'v',
			'w', 'x', 'y', 'z'
	}, vowelsArray = {'a', 'e', 'i', 'o', 'u'};

	private static List<Character> letter = null;

	/**
	 * Consonants followed by vowels: 21 + 5 = 26 letters.
	 */
	public static List<Character> getAlphabet() {
		if (letter != null) {
			return letter;
		}
		// consonants followed by vowels
		List<Character> letter = charArray2List(consonantsArray);
		letter.addAll(charArray2List(vowelsArray));
		return letter;
	}

	private static NaturalClass consonants = null;

	public static NaturalClass getConsonants() {
		if (consonants != null) {
			return consonants;
		}
		consonants = new NaturalClass("C", charArray2List(consonantsArray));
		return consonants;
	}

	private static NaturalClass vowels = null;

	public static NaturalClass getVowels() {
		if (vowels != null) {
			return vowels;
		}
		vowels = new NaturalClass("V", charArray2List(vowelsArray));
		return vowels;
	}

	public static List<Character> charArray2List(Character[] c) {
		List<Character> result = new ArrayList<Character>();
		for (char cc : c)
			result.add(cc);
		return result;
	}
	
	@Override
	// changes every letter to every other letter...
	public List<Rule> getRules() {
		// 26 * 25 = 650 ordered letter pairs, each giving a vowel-context rule and a
		// consonant-context rule: 1300 rules.
		List<Rule> result = new ArrayList<Rule>();
		for(char c1: getAlphabet()){
			for(char c2: getAlphabet()){
				if(c1 != c2){
					result.add(new SubstitutionRule(getVowels(), getVowels(), c1, c2));
					result.add(new SubstitutionRule(getConsonants(), getConsonants(), c1, c2));
				}
			}
		}			
		return result;
	}
	
	public static class SubstitutionRule implements Rule {

		/**
		 * Fraction of combined mass left on the initial environment after applyRule.
		 */
		public final static double epsilon = 0.1;

		// natural classes of the left and right neighbours
		private NaturalClass c1, c2;

		// the substituted characters
		private Character initialChar, finalChar;

		public SubstitutionRule(NaturalClass c1, NaturalClass c2, Character initialChar,
				Character finalChar) {
			this.c1 = c1;
			this.c2 = c2;
			this.initialChar = initialChar;
			this.finalChar = finalChar;
		}

		public String toString() {
			return this.c1.toString() + initialChar + this.c2.toString()
					+ " -> " + this.c1.toString() + finalChar
					+ this.c2.toString();
		}

		@Override
		public FeatureVector applyInverse(FeatureVector fv) {

			// Undoes applyRule. From main's output (sas 0.1, sbs 0.9001): oldInitMass = 0.1/0.1 =
			// 1, oldFinalMass = 0.9001 - 0.9*1 = 0.0001, alpha = 9000. So sbs is divided by 9001
			// back to 0.0001 and sas is multiplied by 10 back to 1.
			double initMass = getMass(false, fv);
			double finalMass = getMass(true, fv);
			double oldInitMass = initMass / epsilon;
			double oldFinalMass = finalMass - (1 - epsilon) * oldInitMass;

			// if the old initial env contains a mass of x, then result should be
			// divided by a factor of 1+alpha before the substitution is applied
			// to get pre-sub level of specificity
			// since epsilon % is transferred to match initEnv,
			// solve: init / (init + x * alpha) = epsilon
			// plug epsilon in and rearrange to get alpha's formula
			// if nothing in final env, then wildcard already applied, see
			// comment in applyRule
			if (oldFinalMass == 0)
				return null;

			// Reached only when oldFinalMass is not exactly 0.
			double alpha = (1 - epsilon) * oldInitMass / oldFinalMass;

			return applyMult(fv, 1.0 / (1 + alpha), 1.0 / (epsilon), c1, c2, initialChar, finalChar);
		}

		@Override
		public FeatureVector applyRule(FeatureVector fv) {
			double initMass = getMass(false, fv);
			double finalMass = getMass(true, fv);
			// Returns null when the final environment has no mass, so callers must handle null.
			if (finalMass == 0) {
				return null;
			}

			// if the final environment is non-zero, rule works as follows:
			// wildcard the initial env, then add fraction 'epsilon' of the
			// wildcarded environment to a high specificity version of final env

			// if the new final environment of x and we're adding an alpha
			// amount of the older, wildcarded environment, then the new
			// distribution will be
			// old final + x * alpha (on final env), old final (on gen env)
			// we want: x * alpha / new total = epsilon
			// 1 / (1 + alpha) = epsilon --> alpha = 1 / epsilon - 1
			// plug alpha into first formula - that becomes multiplication
			// factor on final
			// now look back at the original distribution
			// we've alpha as a ratio of current mass at init / current mass at
			// final
			// this is the amount to add to final env, so that amount will get
			// multiplied by
			// (1 + alpha) --> final distribution.
			double alpha = (1 - epsilon) * initMass / finalMass;
			// applyMult takes the final-environment factor first. Example from main: initMass 1,
			// finalMass 0.0001, alpha 9000, so sas becomes 0.1 and sbs becomes 0.0001*9001 =
			// 0.9001.
			return applyMult(fv, 1.0 + alpha, epsilon, c1, c2, initialChar, finalChar);

		}

		// calc mass of feature vec on environment
		private double getMass(boolean useFinalEnv, FeatureVector fv) {
			// Sums all left+char+right keys over both classes. For consonants on both sides that
			// is 21*21 = 441 keys.
			double mass = 0;
			for (Character nce1 : c1.getElements()) {
				for (Character nce2 : c2.getElements()) {
					String key = null;
					if (useFinalEnv)
						key = "" + nce1 + finalChar + nce2;
					else
						key = "" + nce1 + initialChar + nce2;
					mass += fv.getValue(key);
				}
			}
			return mass;
		}

	}

	@SuppressWarnings("unchecked")
	// evil, but fast up conversion
	public static class BrokenSubstitutionRule implements Rule {

		public static double scaling = 2.0, inverseScaling = 0.5;

		// natural classes of the left and right neighbours
		private NaturalClass c1, c2;

		// the substituted characters
		private Character initialChar, finalChar;

		public BrokenSubstitutionRule(NaturalClass c1, NaturalClass c2, Character initialChar,
				Character finalChar) {
			this.c1 = c1;
			this.c2 = c2;
			this.initialChar = initialChar;
			this.finalChar = finalChar;
		}

		// assumes that fv is a SparseFeatureVector and casts it accordingly
		public FeatureVector applyInverse(FeatureVector fv) {
			// Inverse doubles the final environment and halves the initial one; applyRule does the
			// reverse. Any non-SparseFeatureVector throws ClassCastException here.
			return applyMult((SparseFeatureVector) fv, scaling, inverseScaling,
					c1, c2, initialChar, finalChar);

		}

		public FeatureVector applyRule(FeatureVector fv) {
			return applyMult((SparseFeatureVector) fv, inverseScaling,
					scaling, c1, c2, initialChar, finalChar);
		}

		public String toString() {
			return this.c1.toString() + initialChar + this.c2.toString()
					+ " -> " + this.c1.toString() + finalChar
					+ this.c2.toString();
		}
	}
	
	// scale init env by scalingOnInitEnv (into a copy of fv) and scale final env by scalingOnFinalEnv, 
	// for each pair of characters represented by the equivalence classes surrounding initialChar or finalChar.
	private static FeatureVector applyMult(FeatureVector fv, double scalingOnFinalEnv,
			double scalingOnInitEnv, NaturalClass c1, NaturalClass c2,
			Character initialChar, Character finalChar) {
		// Works on a copy, so fv is unchanged. Reads come from fv, so each key is scaled once.
		SparseFeatureVector result = new SparseFeatureVector(fv);

		for (Character nce1 : c1.getElements()) {
			for (Character nce2 : c2.getElements()) {
				String initialEnv = "" + nce1 + initialChar + nce2;
				double currentValue = fv.getValue(initialEnv);
				// Zero entries are skipped, so no new keys are added to the result.
				if (currentValue != 0)
					result.setValue(initialEnv, currentValue * scalingOnInitEnv);
				String finalEnv = "" + nce1 + finalChar + nce2;
				currentValue = fv.getValue(finalEnv);
				if (currentValue != 0.0)
					result.setValue(finalEnv, currentValue * scalingOnFinalEnv);
			}
		}
		return result;
	}

	public static void main(String[] args) {
		SparseFeatureVector fv = new SparseFeatureVector();
		fv.setValue("sas", 1.0);
		fv.setValue("sbs", 0.0001);
		Rule r = new SubstitutionRule(getConsonants(), getConsonants(), 'a', 'b');
		FeatureVector fv2 = r.applyRule(fv);
		System.out.println(fv);
		System.out.println(fv2);
	}
}
