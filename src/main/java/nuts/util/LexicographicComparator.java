package nuts.util;

import java.util.Comparator;
import java.util.List;

/** Compares lists element by element; a list that is a prefix of another comes first. */
public class LexicographicComparator<T extends Comparable<T>> implements Comparator<List<T>> {
	@Override
	public int compare(List<T> a, List<T> b) {
		return lexCompare(a, b);
	}

	public static <T extends Comparable<T>> int lexCompare(List<T> a, List<T> b) {
		for (int i = 0; i < a.size() && i < b.size(); i++) {
			int c = a.get(i).compareTo(b.get(i));
			if (c != 0) return c;
		}
		return Integer.compare(a.size(), b.size());
	}
}
