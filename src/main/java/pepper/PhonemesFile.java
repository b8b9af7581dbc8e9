package pepper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nuts.io.IO;

/**
 * A phonemes file represents the content of a phoneme file. It basically maps a
 * phoneme unicode character to a list of equivalence classes (strings). The
 * equivalence classes in the list can then be used as features.
 * 
 */

public class PhonemesFile implements Iterable<Character> {

	/**
	 * Map from a phoneme unicode character to the list of possible strings it
	 * could be. For example, the phoneme character is "k" and the list of
	 * possible strings could be: "plosive", "stops", "velar", "unvoiced", etc.
	 */
	private Map<Character, List<String>> entries = new HashMap<Character, List<String>>();
	/**
	 * Stays -1 if the file has no lines. Otherwise it is taken from the last line read only.
	 */
	private int numberOfPartitions = -1;

	/**
	 * Loads a phonemes file: each line holds a phoneme character followed by
	 * the equivalence classes it is in.
	 */
	public static PhonemesFile load(String path) throws IOException {
		PhonemesFile pf = new PhonemesFile();
		List<String> classes;
		for (String line : IO.i(path)) {
			// The key is the first character of the first field; the rest of that field is
			// ignored. The line is trimmed first, and blank lines are skipped.
			String[] fields = line.trim().split("\\s+|\\t+");
			if (fields[0].length() == 0) continue;
			pf.numberOfPartitions = fields.length - 1;
			char currentCharacter = fields[0].charAt(0);
			classes = new ArrayList<String>();
			for (int i = 1; i < fields.length; i++) {
				classes.add(fields[i]);
			}
			// A repeated phoneme character replaces the earlier line's classes.
			pf.entries.put(currentCharacter, classes);
		}
		return pf;
	}

	public String getField(char c, int indexInFile) {
		List<String> entry = entries.get(c);
		if (entry == null)
			throw new RuntimeException("Entry not found for char " + c);
		// An index past the line's class count throws; inner whitespace is stripped.
		return entry.get(indexInFile).replaceAll("\\s+", "");
	}

	@Override
	public Iterator<Character> iterator() {
		// HashMap order, so iteration order is not specified.
		return entries.keySet().iterator();
	}

	public int getNumberOfPartitions() {
		return numberOfPartitions;
	}
}
