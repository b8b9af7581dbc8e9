/*
 * Local search for a string that minimises the summed CognateDetector cost to 100 random reference
 * strings. The strings use the letters a to t and have lengths 10 to 14. Each search keeps moving
 * to a neighbour that is one substitution, insertion or deletion away and has a strictly lower
 * total, and stops when there is no such neighbour. A search starts from every reference and from
 * 100 random strings.
 */
package scratch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import pepper.CognateDetector;

public class EditDistanceSearch {

	public static List<Character> alphabet = createAlphabet(20);
	public static final int NRef = 100;
	public static final int minL = 10;
	public static final int maxL = 15;

	public static String randomStr(int n) {
		StringBuilder sb = new StringBuilder();
		int N = alphabet.size();
		for (int i = 0; i < n; ++i)
			sb.append((char) ('a' + rand.nextInt(N)));
		return sb.toString();
	}

	/**
	 * First-improvement step: neighbours are tried in the order of the copied hash set. Returning
	 * current unchanged marks a local minimum.
	 */
	public static String climb(String current, List<String> references) {
		double initial = dist(current, references);
		List<String> nbhs = new ArrayList<String>(nhbd(current));
		for (String nbh : nbhs) {
			if (dist(nbh, references) < initial)
				return nbh;
		}
		return current;
	}

	/**
	 * Builds a new CognateDetector on each call and sums cost(r, s) over every reference.
	 */
	public static double dist(String s, List<String> references) {
		double sum = 0;
		CognateDetector cd = new CognateDetector();
		for (String r : references)
			sum += cd.cost(r, s);
		return sum;
	}

	public static List<Character> createAlphabet(int n) {
		List<Character> result = new ArrayList<Character>();
		char c = 'a';
		for (char i = 0; i < n; ++i) {
			result.add((char) (c + i));
		}
		return result;
	}

	public static final Random rand = new Random(1);

	public static int randomL() {
		// nextInt(5) + 10 gives lengths 10 to 14, so maxL itself never occurs.
		return rand.nextInt(maxL - minL) + minL;
	}

	public static void main(String[] ars) {
		List<String> references = createReferences(NRef);
		System.out.println("Fixed initializations");
		for (String ref : references) {
			String result = climb(references, rand, ref);
			System.out.println(dist(result, references) + "\t" + result);
		}
		System.out.println("Random inits");
		for (int i = 0; i < 100; ++i) {
			String result = climb(references, rand, randomStr(randomL()));
			System.out.println(dist(result, references) + "\t" + result);
		}
	}

	/**
	 * Stops when a step returns its own input. More than 10000 improving steps throws a
	 * RuntimeException.
	 */
	private static String climb(List<String> references, Random rand,
			String init) {
		String previous = init;
		for (int i = 0; i < 10000; ++i) {
			String current = climb(previous, references);
			if (current.equals(previous)) {
				System.out.println("Found in " + i + " steps");
				return current;
			}
			previous = current;
		}
		throw new RuntimeException();
	}

	private static List<String> createReferences(int n) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < n; ++i)
			result.add(randomStr(randomL()));
		return result;
	}

	/**
	 * For "ab" the set holds substitutions at both positions (including "ab" itself), insertions
	 * before each character and after the end, and the deletions "b" and "a". Duplicates collapse:
	 * inserting 'a' before or after the leading 'a' both give "aab".
	 */
	public static Set<String> nhbd(String s) {
		HashSet<String> result = new HashSet<String>();
		for (int i = 0; i < s.length(); ++i) {
			result.addAll(substiNbhd(s, i));
			result.addAll(insertNbhd(s, i));
			result.add(s.substring(0, i) + s.substring(i + 1, s.length()));
		}
		result.addAll(insertNbhd(s, s.length()));
		return result;
	}

	private static Collection<? extends String> insertNbhd(String s, int i) {
		Set<String> result = new HashSet<String>();
		for (char c : alphabet) {
			result.add(s.substring(0, i) + c + s.substring(i, s.length()));
		}
		return result;
	}

	private static Collection<? extends String> substiNbhd(String s, int i) {
		Set<String> result = new HashSet<String>();
		for (char c : alphabet) {
			result.add(s.substring(0, i) + c + s.substring(i + 1, s.length()));
		}
		return result;
	}
}
