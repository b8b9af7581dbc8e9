/*
 * Represents one context-sensitive phoneme rewrite as integer codes: a left context class c1, a
 * focus phoneme x, a right context class c2, and an outcome y,z in which -1 values select deletion
 * or substitution. An edit is built directly from codes, from an Environment and Effect pair, or
 * by parsing the text layout that toString prints. The Encodings instance converts codes to
 * characters and class descriptions and back. Static helpers enumerate every environment or edit
 * over the encoding, and print lists of edits without substitutions that keep x.
 */
package pepper;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data structure representing a context-sensitive edit to a word, read as the outcome (y,z) given the
 * environment (c1, x, c2). Can encode a variety of edits, including deletions, substitutions, and various forms of fission.
 */
public class Edit implements Serializable {

	private static final long serialVersionUID = 1L;
	public enum EditType {FISSION,SUBSTITUTION,DELETION}	// Recurring edit-types.

	// The left context.
	public final int c1;

	// The focus phoneme.
	public final int x;

	// The right context.
	public final int c2;

	// The first position in the result. Set to -1 to indicate a deletion, in which case z will be ignored.
	public final int y;

	// The second position in the result. If set to -1, the edit is a substitution and this field ignored.
	public final int z;

	/**
	 * Used only to translate codes for printing and rebuilding parts; equals and hashCode ignore
	 * it, so edits with equal codes from different encodings compare equal.
	 */
	private final Encodings enc;
	
	public Encodings getEncodings() {
		return enc;
	}

	public Edit(Encodings enc, int c1, int x, int c2, int y, int z) {
		this.c1 = c1;
		this.x = x;
		this.c2 = c2;
		this.y = y;
		this.z = z;
		this.enc = enc;
	}

	/**
	 * Fixing z at -1 makes this a substitution of x by y.
	 */
	public Edit(Encodings enc, int c1, int x, int c2, int y) {
		this.c1 = c1;
		this.x = x;
		this.c2 = c2;
		this.y = y;
		this.z = -1;
		this.enc = enc;
	}

	/**
	 * Both outcome slots are -1, so this builds a deletion.
	 */
	public Edit(Encodings enc, int c1, int x, int c2) {
		this.c1 = c1;
		this.x = x;
		this.c2 = c2;
		this.y = -1;
		this.z = -1;
		this.enc = enc;
	}

	/**
	 * Creates an edit from a given environment and effect.
	 */
	public Edit(Encodings enc, Environment env, Effect eff) {
		c1 = env.c1;
		x = env.x;
		c2 = env.c2;
		y = eff.y;
		z = eff.z;
		this.enc = enc;
	}

	/**
	 * Extracts the environment from this edit.
	 */
	public Environment getEnvironment() {
		return new Environment(enc,c1,x,c2);
	}

	/**
	 * Extracts the effect from this edit.
	 */
	public Effect getEffect() {
		return new Effect(enc,y,z);
	}

	/**
	 * y is tested first, so y == -1 means deletion whatever z holds; for example y=-1, z=4 is
	 * still DELETION.
	 */
	public EditType getEditType() {
		if(y==-1) return EditType.DELETION;
		else if(z==-1) return EditType.SUBSTITUTION;
		else return EditType.FISSION;
	}

	public boolean isDeletion() {
		return getEditType().equals(EditType.DELETION);
	}

	public boolean isSubstitution() {
		return getEditType().equals(EditType.SUBSTITUTION);
	}

	public boolean isFission() {
		return getEditType().equals(EditType.FISSION);
	}
	
	/**
	 * Fissions that are neither left nor right insertions, such as x -> y z with both differing
	 * from x, return false.
	 */
	public boolean isInDelSub() {
		if(isDeletion()) return true;
		else if(isSubstitution()) return true;
		else if(isInsertion()) return true;
		else return false;
	}
	
	public boolean isInsertion() {
		if(isLeftInsertion()) return true;
		else if(isRightInsertion()) return true;
		else return false;
	}

	/**
	 * Here z repeats x and y is new material placed before it; when x, y and z are all equal this
	 * returns false, so the doubling x -> x x counts only as a right insertion.
	 */
	public boolean isLeftInsertion() {
		if(!isFission()) return false;
		else if(x==y && x==z) return false;
		else if(x==z) return true;
		else return false;
	}

	/**
	 * x == y keeps the focus phoneme first and treats z as inserted after it; z is not checked.
	 */
	public boolean isRightInsertion() {
		if(!isFission()) return false;
		else if(x==y) return true;
		else return false;
	}

	@Override
	public String toString() {
		// The three layouts fit the three patterns that parseEdit tests, in the same order of
		// focus, outcome, left class and right class.
		if(y==-1) return String.format("%c -> / %s _ %s", x2s(x),c2s(c1),c2s(c2));
		else if(z==-1) return String.format("%c -> %c / %s _ %s", x2s(x),x2s(y),c2s(c1),c2s(c2));
		else return String.format("%c -> %c %c / %s _ %s", x2s(x),x2s(y),x2s(z),c2s(c1),c2s(c2));
	}

	/**
	 * Replacing x by itself leaves the word unchanged; printEdits uses this to drop such edits.
	 */
	public boolean isSelfSubstitution() {
		if(getEditType().equals(EditType.SUBSTITUTION))
			if(x == y) return true;
		return false;
	}

	public String contextFreeToString() {
		// The fission form ends with a trailing space and the deletion form ends after the arrow.
		if(y==-1) return String.format("%c -> ", x2s(x));
		else if(z==-1) return String.format("%c -> %c", x2s(x),x2s(y));
		else return String.format("%c -> %c %c ", x2s(x),x2s(y),x2s(z));
	}

	@Override 
	public boolean equals(Object o) {
		if(this==o) return true;
		if(o==null) return false;
		if(!(o instanceof Edit)) return false;
		Edit other = (Edit) o;
		if(c1 != other.c1) return false;
		if(c2 != other.c2) return false;
		if(x != other.x) return false;
		if(y != other.y) return false;
		if(z != other.z) return false;
		return true;
	}

	@Override
	public int hashCode() {
		int hashCode = 0;
		// Combines the codes in base 29 in the order c1, c2, x, y, z, with int overflow wrapping;
		// for a deletion with c1=c2=x=0, the -1 in y and z gives 29*(-1) + (-1) = -30.
		hashCode = 29 * hashCode + c1;
		hashCode = 29 * hashCode + c2;
		hashCode = 29 * hashCode + x;
		hashCode = 29 * hashCode + y;
		hashCode = 29 * hashCode + z;
		return hashCode;
	}

	private char x2s(int x) {
		return enc.phoneId2Char(x);
	}

	private String c2s(int c) {
		return enc.getEqClassDescription(c);
	}

	public static Set<Environment> allEnvironments(Encodings enc) {
		Set<Environment> allEnvironments = new HashSet<Environment>();
		// One environment per class, phoneme, class triple, so NC*alpha*NC entries; 2 classes and
		// 3 phonemes give 12.
		int NC = enc.getNumberOfEqClasses();
		int alpha = enc.getNumberOfPhonemes();
		for(int c1=0; c1<NC; c1++) 
			for(int x=0; x<alpha; x++) 
				for(int c2=0; c2<NC; c2++) 
					allEnvironments.add(new Environment(enc,c1,x,c2));
		return allEnvironments;
	}

	public static Set<Edit> allEdits(Encodings enc) {
		Set<Edit> allEdits = new HashSet<Edit>();
		int NC = enc.getNumberOfEqClasses();
		int alpha = enc.getNumberOfPhonemes();
		for(int c1=0; c1<NC; c1++) 
			for(int x=0; x<alpha; x++) 
				for(int c2=0; c2<NC; c2++) {
					// Each environment adds one deletion, alpha substitutions and alpha*alpha
					// fissions, so 2 classes and 3 phonemes give 12*(1+3+9) = 156 edits.
					allEdits.add(new Edit(enc,c1,x,c2));
					for(int y=0; y<alpha; y++) {
						allEdits.add(new Edit(enc,c1,x,c2,y));
						for(int z=0; z<alpha; z++) {
							allEdits.add(new Edit(enc,c1,x,c2,y,z));

						}
					}
				}
		return allEdits;
	}
	/**
	 * Groups capture the focus character, any outcome characters, then the left and right class
	 * descriptions; exactly one whitespace character must follow the underscore, and descriptions
	 * cannot contain spaces.
	 */
	private static Pattern deletionPattern = Pattern.compile("\\s*([^ ])\\s+[-][>]\\s+[/]\\s+([^ ]+)\\s+[_]\\s([^ ]+)\\s*");
	private static Pattern substitutionPattern = Pattern.compile("\\s*([^ ])\\s+[-][>]\\s+([^ ])\\s+[/]\\s+([^ ]+)\\s+[_]\\s([^ ]+)\\s*");
	private static Pattern fissionPattern = Pattern.compile("\\s*([^ ])\\s+[-][>]\\s+([^ ])\\s+([^ ])\\s+[/]\\s+([^ ]+)\\s+[_]\\s([^ ]+)\\s*");
	
	public static Edit parseEdit(Encodings enc, String stringRepn) {
		// A full-string match picks the edit type, then find() on the precompiled pattern extracts
		// its groups.
		if(stringRepn.matches("\\s*[^ ]\\s+[-][>]\\s+[/]\\s+[^ ]+\\s+[_]\\s[^ ]+\\s*")) {
			Matcher m = deletionPattern.matcher(stringRepn);
			m.find();
			String x = m.group(1);
			int xCode = enc.char2PhoneId(x.charAt(0));
			PhonemeEqClass c1 = new PhonemeEqClass(m.group(2));
			int c1Code = enc.getEqClassIndex(c1);
			PhonemeEqClass c2 = new PhonemeEqClass(m.group(3));
			int c2Code = enc.getEqClassIndex(c2);
			// An unknown phoneme or class yields a code of -1, and any -1 among the codes throws a
			// RuntimeException carrying the input.
			if(xCode != -1 && c1Code != -1 && c2Code != -1) return new Edit(enc,c1Code,xCode,c2Code);
			else throw new RuntimeException("Parsing error: " + stringRepn);
		} else if(stringRepn.matches("\\s*[^ ]\\s+[-][>]\\s+[^ ]\\s+[/]\\s+[^ ]+\\s+[_]\\s[^ ]+\\s*")) {
			Matcher m = substitutionPattern.matcher(stringRepn);
			m.find();
			String x = m.group(1);
			int xCode = enc.char2PhoneId(x.charAt(0));
			String y = m.group(2);
			int yCode = enc.char2PhoneId(y.charAt(0));
			PhonemeEqClass c1 = new PhonemeEqClass(m.group(3));
			int c1Code = enc.getEqClassIndex(c1);
			PhonemeEqClass c2 = new PhonemeEqClass(m.group(4));
			int c2Code = enc.getEqClassIndex(c2);
			// The substitution constructor is called with codes in the order c1, x, c2, y, unlike
			// the order in the text.
			if(xCode != -1 && yCode != -1 && c1Code != -1 && c2Code != -1) return new Edit(enc,c1Code,xCode,c2Code,yCode);
			else throw new RuntimeException("Parsing error: " + stringRepn);
		} else if(stringRepn.matches("\\s*[^ ]\\s+[-][>]\\s+[^ ]\\s+[^ ]\\s+[/]\\s+[^ ]+\\s+[_]\\s[^ ]+\\s*")) {
			Matcher m = fissionPattern.matcher(stringRepn);
			m.find();
			String x = m.group(1);
			int xCode = enc.char2PhoneId(x.charAt(0));
			String y = m.group(2);
			int yCode = enc.char2PhoneId(y.charAt(0));
			String z = m.group(3);
			int zCode = enc.char2PhoneId(z.charAt(0));
			PhonemeEqClass c1 = new PhonemeEqClass(m.group(4));
			int c1Code = enc.getEqClassIndex(c1);
			PhonemeEqClass c2 = new PhonemeEqClass(m.group(5));
			int c2Code = enc.getEqClassIndex(c2);
			if(xCode != -1 && yCode != -1  && zCode != -1 && c1Code != -1 && c2Code != -1) 
				return new Edit(enc,c1Code,xCode,c2Code,yCode,zCode);
			else throw new RuntimeException("Parsing error: " + stringRepn);
		} else throw new RuntimeException("Parsing exception: " + stringRepn);
	}

	/**
	 * A null list gives an empty string; otherwise the edits are printed in list order.
	 */
	public static String printEdits(List<Edit> edits) {
		if(edits == null) return "";
		StringBuilder builder = new StringBuilder();
		int j=0;
		for(int i=0; i<edits.size(); i++) {
			Edit edit = edits.get(i);
			if(!edit.isSelfSubstitution()) {
				// j counts only printed edits, so "; " goes only between kept ones; for a -> b, a
				// -> a, c -> deletion the output is the first and third joined by "; ".
				if(j != 0) builder.append("; ");
				j++;
				builder.append(edit.toString());				
			} 
		}
		return builder.toString();
	}

}
