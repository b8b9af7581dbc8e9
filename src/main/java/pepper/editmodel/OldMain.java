package pepper.editmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import pepper.Edit;
import pepper.Encodings;

public class OldMain {

	/**
	 * The characters of the words, in order, all in one class A, and the boundary in its own class.
	 */
	public static Encodings createEncodings(Collection<String> words) {
		SortedSet<Character> chars = new TreeSet<Character>();
		for (String word : words)
			for (char c : word.toCharArray())
				chars.add(c);
		StringBuilder letters = new StringBuilder();
		for (char c : chars)
			letters.append(c);
		String[] classes = new String[chars.size() + 1];
		Arrays.fill(classes, "A");
		classes[chars.size()] = "" + Encodings.BOUNDARY;
		return new Encodings(letters.toString(), classes);
	}

	/**
	 * In every context, for every phone x but the boundary: its deletion, its substitutions and its
	 * insertions to the right (x -> x y) and to the left (x -> y x), never outputting the boundary.
	 */
	public static List<Edit> inDelSubRules(Encodings enc) {
		List<Edit> result = new ArrayList<Edit>();
		int boundary = enc.getBoundaryPhoneId();
		for (int c1 = 0; c1 < enc.getNumberOfEqClasses(); c1++)
			for (int x = 0; x < boundary; x++)
				for (int c2 = 0; c2 < enc.getNumberOfEqClasses(); c2++) {
					result.add(new Edit(enc, c1, x, c2));
					for (int y = 0; y < boundary; y++) {
						result.add(new Edit(enc, c1, x, c2, y));
						result.add(new Edit(enc, c1, x, c2, x, y));
						if (y != x)
							result.add(new Edit(enc, c1, x, c2, y, x));
					}
				}
		return result;
	}
}
