package pepper;

import fig.basic.StrUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Represents a phoneme's equivalence class; so the IPA symbol maps onto it. It
 * is represented as a list of features (like "voiced", "back").
 */
public class PhonemeEqClass implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Unmodifiable copy, so equals, hashCode and the cached toString stay consistent.
	 */
	private List<String> description;

	private final static String delimiter = "-";

	// returned when a phoneme does not have a feature of the specified type
	private final static String NA = "NA";

	// forVowels controls which ones we return for vowel vs. cons
	public enum PhonemeFeatureTypes {
		/**
		 * Consonant and vowel features share index positions: vowel features reuse 0 to 2, and
		 * consonants also use 6 and 7.
		 */
		PLACE(0, false), MANNER(1, false), PHONATION(2, false), NASALNESS(3,
				false), LATERALNESS(4, false),

		ROUNDEDNESS(0, true), BACKNESS(1, true), HEIGHT(2, true),

		LABIALIZATION(6, false), ASPIRATION(7, false);

		// order in PhonemeEqClass description
		public final int indexInFile;
		public final boolean forVowels;

		private PhonemeFeatureTypes(int index, boolean forVowels) {
			this.indexInFile = index;
			this.forVowels = forVowels;
		}
	}

	public PhonemeEqClass(List<String> rep) {
		description = new ArrayList<String>();
		description.addAll(rep);
		description = Collections.unmodifiableList(description);
	}
	public PhonemeEqClass(String stringRep) {
		// String.split drops trailing empty fields, so "a-b--" gives [a, b].
		this(Arrays.asList(stringRep.split(delimiter)));
	}

	public List<String> getDescription() {
		return description;
	}

	/**
	 * Vowels get ROUNDEDNESS, BACKNESS, HEIGHT in declaration order. Consonants get all the
	 * others.
	 */
	public static final List<PhonemeFeatureTypes> vowelFeatureTypes = allFeatureTypes(true),
			consFeatureTypes = allFeatureTypes(false);
	
	/**
	 * "vowel" is checked first. A description with neither tag throws.
	 */
	public boolean isVowel(){
		if(getDescription().contains("vowel"))
			return true;
		else if(getDescription().contains("consonant"))
			return false;
		else
			throw new RuntimeException();
	}
	
	// returns NA if feature not found in vector.
	public String getFeature(PhonemeFeatureTypes featureType) {
		// Asking for a feature of the wrong phoneme category throws rather than returning NA.
		if(featureType.forVowels != isVowel())
			throw new RuntimeException("Vow/cons dont match in getFeature");

		// A description too short for the index yields NA instead of an index error.
		if (featureType.indexInFile >= getDescription().size())
			return NA;
		return getDescription().get(featureType.indexInFile);
	}
	
	// return only cons or only vow features
	private static List<PhonemeFeatureTypes> allFeatureTypes(boolean forVowels) {
		List<PhonemeFeatureTypes> result = new ArrayList<PhonemeFeatureTypes>();
		for (PhonemeFeatureTypes pft : PhonemeFeatureTypes.values())
			if (pft.forVowels == forVowels)
				result.add(pft);
		return Collections.unmodifiableList(result);
	}

	@Override
	public boolean equals(Object o) {

		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (!(o instanceof PhonemeEqClass)) {
			return false;
		}
		PhonemeEqClass o_cast = (PhonemeEqClass) o;

		/* compare instances of non-primitive data types by calling equals() */
		if (description != null ? !description.equals(o_cast.description)
				: o_cast.description != null) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return (description != null ? description.hashCode() : 0);
	}

	/**
	 * Computed once. This is valid because the description never changes after construction.
	 */
	private String stringRep = null;

	@Override
	public String toString() {
		if (stringRep == null)
			stringRep = StrUtils.join(description, delimiter);
		return stringRep;
	}

}
