package pepper;

import fig.basic.Option;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The phone alphabet of a model: phone ids 0..N-1, the last one being the boundary phone '#', and
 * the equivalence class (a PhonemeEqClass) of each phone, used as edit contexts.
 */
public class Encodings implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum EncodingsType {TOY, PROTEIN}

	@Option(gloss="Built-in encodings used when they are not read from a corpus")
	public static EncodingsType encodingsType = EncodingsType.TOY;

	public static final char BOUNDARY = '#';

	// phone id -> char, boundary last
	private final String phones;
	// phone id -> equivalence class id
	private final int[] eqClassIds;
	private final List<PhonemeEqClass> eqClasses = new ArrayList<PhonemeEqClass>();

	/**
	 * letters are the phones other than the boundary; classes[i] describes the class of
	 * letters.charAt(i) and classes[letters.length()] the class of the boundary. Classes are
	 * numbered in order of first appearance.
	 */
	public Encodings(String letters, String... classes) {
		if (letters.indexOf(BOUNDARY) != -1 || classes.length != letters.length() + 1) 
			throw new RuntimeException("Bad encodings: " + letters + " " + Arrays.toString(classes));
		this.phones = letters + BOUNDARY;
		this.eqClassIds = new int[phones.length()];
		for (int i = 0; i < phones.length(); i++) {
			PhonemeEqClass eqClass = new PhonemeEqClass(classes[i]);
			if (!eqClasses.contains(eqClass)) eqClasses.add(eqClass);
			eqClassIds[i] = eqClasses.indexOf(eqClass);
		}
	}

	/**
	 * Phones a, b, c and the boundary: a is a vowel (class V), b and c consonants (class C), the
	 * boundary has its own class #.
	 */
	public static Encodings toyEncodings() {
		return new Encodings("abc", "V", "C", "C", "#");
	}

	/**
	 * The first n letters and the boundary, all in the one class A (any context).
	 */
	public static Encodings toyCtxFreeEncodings(int n) {
		StringBuilder letters = new StringBuilder();
		String[] classes = new String[n + 1];
		for (int i = 0; i < n; i++) letters.append((char) ('a' + i));
		Arrays.fill(classes, "A");
		return new Encodings(letters.toString(), classes);
	}

	private static final String aminoAcids = "ACDEFGHIKLMNPQRSTVWY";
	private static final String[] aminoAcidClasses = {"nonpolar", "polar", "negative", "negative",
			"nonpolar", "nonpolar", "positive", "nonpolar", "positive", "nonpolar", "nonpolar", "polar",
			"nonpolar", "polar", "positive", "polar", "polar", "nonpolar", "nonpolar", "polar", "#"};

	/**
	 * The 20 amino acids (one-letter codes) and the boundary. With byProperty, the classes are the
	 * side-chain properties (nonpolar, polar, positive, negative) and the boundary class #;
	 * otherwise all phones share the one class A.
	 */
	public static Encodings proteinEncodings(boolean byProperty) {
		if (byProperty) return new Encodings(aminoAcids, aminoAcidClasses);
		String[] classes = new String[aminoAcids.length() + 1];
		Arrays.fill(classes, "A");
		return new Encodings(aminoAcids, classes);
	}

	public static Encodings getEncoding(EncodingsType type) {
		if (type == EncodingsType.PROTEIN) return proteinEncodings(true);
		return toyEncodings();
	}

	/**
	 * Registered encodings are canonical: a deserialized instance equal to a registered one is
	 * replaced by it.
	 */
	private static final Map<Encodings, Encodings> registered = new HashMap<Encodings, Encodings>();

	public static synchronized void registerEncodings(Encodings enc) {
		registered.put(enc, enc);
	}

	private Object readResolve() {
		synchronized (Encodings.class) {
			Encodings canonical = registered.get(this);
			return canonical == null ? this : canonical;
		}
	}

	public int getNumberOfPhonemes() {
		return phones.length();
	}

	public int getNumberOfEqClasses() {
		return eqClasses.size();
	}

	public int getBoundaryPhoneId() {
		return phones.length() - 1;
	}

	public int getBoundaryEqClassId() {
		return eqClassIds[getBoundaryPhoneId()];
	}

	/**
	 * -1 for a char outside the alphabet.
	 */
	public int char2PhoneId(char c) {
		return phones.indexOf(c);
	}

	public char phoneId2Char(int id) {
		return phones.charAt(id);
	}

	public int phoneId2EqClassId(int id) {
		return eqClassIds[id];
	}

	public int char2EqClassId(char c) {
		return eqClassIds[char2PhoneId(c)];
	}

	public int[] string2PhoneIds(String word) {
		int[] result = new int[word.length()];
		for (int i = 0; i < word.length(); i++) result[i] = char2PhoneId(word.charAt(i));
		return result;
	}

	/**
	 * The char at pos, or the boundary for positions before or after the word.
	 */
	public char charAt(String word, int pos) {
		return pos < 0 || pos >= word.length() ? BOUNDARY : word.charAt(pos);
	}

	public int idAt(String word, int pos) {
		return char2PhoneId(charAt(word, pos));
	}

	public PhonemeEqClass retrieveEqClass(int eqClassId) {
		return eqClasses.get(eqClassId);
	}

	/**
	 * Equals new PhonemeEqClass(description).toString() and has no spaces, so Edit.toString
	 * reads back through Edit.parseEdit.
	 */
	public String getEqClassDescription(int eqClassId) {
		return retrieveEqClass(eqClassId).toString();
	}

	/**
	 * -1 for an unknown class.
	 */
	public int getEqClassIndex(PhonemeEqClass eqClass) {
		return eqClasses.indexOf(eqClass);
	}

	/**
	 * The chars words can hold: every phone but the boundary.
	 */
	public Set<Character> allChars() {
		Set<Character> result = new HashSet<Character>();
		for (int i = 0; i < getBoundaryPhoneId(); i++) result.add(phones.charAt(i));
		return result;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < phones.length(); i++) 
			result.append(phones.charAt(i) + "\t" + getEqClassDescription(eqClassIds[i]) + "\n");
		return result.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Encodings)) return false;
		Encodings other = (Encodings) o;
		return phones.equals(other.phones) && Arrays.equals(eqClassIds, other.eqClassIds)
				&& eqClasses.equals(other.eqClasses);
	}

	@Override
	public int hashCode() {
		return 31 * phones.hashCode() + eqClasses.hashCode();
	}
}
