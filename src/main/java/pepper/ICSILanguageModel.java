package pepper;

import nuts.io.IO;
import nuts.util.CounterMap;

/**
 * A phone bigram model read from a text file: one line per bigram, "previous phone, phone,
 * weight" separated by whitespace, '#' standing for the word boundary (e.g. "# a 0.4" is the
 * weight of words starting with a, "a # 0.2" of words ending after a). Blank lines are skipped;
 * bigrams not listed weigh 0.
 */
public class ICSILanguageModel {
	private final CounterMap<Character, Character> weights = new CounterMap<Character, Character>();

	public ICSILanguageModel(String path) {
		for (String line : IO.i(path)) {
			String[] fields = line.trim().split("\\s+");
			if (fields[0].isEmpty()) continue;
			if (fields.length != 3 || fields[0].length() != 1 || fields[1].length() != 1)
				throw new RuntimeException("Bad line in " + path + ": " + line);
			weights.setCount(fields[0].charAt(0), fields[1].charAt(0), Double.parseDouble(fields[2]));
		}
	}

	public double weight(char previous, char current) {
		return weights.getCount(previous, current);
	}
}
