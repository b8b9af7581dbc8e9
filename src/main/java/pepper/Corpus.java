package pepper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuts.io.IO;

/**
 * Words of several languages by cognate set: one row per cognate set, one column per language,
 * null for a missing word. In a file, the first line holds the tab-separated language names and
 * each other line the tab-separated words of one cognate set, "?" for a missing word (empty
 * lines are skipped, missing trailing fields are missing words, an empty field is an empty word).
 */
public class Corpus {
	public static final String UNK = "?";
	private final List<String> languageNames;
	private final List<List<String>> rows;

	public Corpus(List<String> languageNames, List<List<String>> rows) {
		this.languageNames = languageNames;
		this.rows = rows;
	}

	public static Corpus parse(String path) throws IOException {
		List<String> names = null;
		List<List<String>> rows = new ArrayList<List<String>>();
		for (String line : IO.i(path)) {
			if (line.isEmpty()) continue;
			List<String> fields = Arrays.asList(line.split("\t", -1));
			if (names == null) {
				names = fields;
				continue;
			}
			List<String> row = new ArrayList<String>();
			for (int i = 0; i < names.size(); i++)
				row.add(i >= fields.size() || fields.get(i).equals(UNK) ? null : fields.get(i));
			rows.add(row);
		}
		if (names == null) throw new IOException("Empty corpus file: " + path);
		return new Corpus(names, rows);
	}

	/**
	 * Only the columns of the given languages.
	 */
	public static Corpus restrict(Corpus corpus, Set<String> langs) {
		return select(corpus, langs, true);
	}

	/**
	 * Without the columns of the given languages.
	 */
	public static Corpus forget(Corpus corpus, Set<String> langs) {
		return select(corpus, langs, false);
	}

	private static Corpus select(Corpus corpus, Set<String> langs, boolean keepThose) {
		List<Integer> kept = new ArrayList<Integer>();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < corpus.languageNames.size(); i++)
			if (langs.contains(corpus.languageNames.get(i)) == keepThose) {
				kept.add(i);
				names.add(corpus.languageNames.get(i));
			}
		List<List<String>> rows = new ArrayList<List<String>>();
		for (List<String> row : corpus.rows) {
			List<String> newRow = new ArrayList<String>();
			for (int i : kept)
				newRow.add(row.get(i));
			rows.add(newRow);
		}
		return new Corpus(names, rows);
	}

	public int getNWords() {
		return rows.size();
	}

	/**
	 * Language name to word, for the words of the row that are not missing.
	 */
	public Map<String, String> getWords(int row) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (int i = 0; i < languageNames.size(); i++)
			if (rows.get(row).get(i) != null)
				result.put(languageNames.get(i), rows.get(row).get(i));
		return result;
	}

	public Collection<String> allWords() {
		List<String> result = new ArrayList<String>();
		for (int row = 0; row < rows.size(); row++)
			result.addAll(getWords(row).values());
		return result;
	}

	/**
	 * In the file format.
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(String.join("\t", languageNames)).append("\n");
		for (List<String> row : rows) {
			List<String> fields = new ArrayList<String>();
			for (String word : row)
				fields.add(word == null ? UNK : word);
			result.append(String.join("\t", fields)).append("\n");
		}
		return result.toString();
	}
}
