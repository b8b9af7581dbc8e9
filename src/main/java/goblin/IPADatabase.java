package goblin;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * IPA characters and their phonological features, as read by goblin.ipa.IpaParser.
 */
public class IPADatabase {

	private final Map<Character, List<String>> features = new LinkedHashMap<Character, List<String>>();

	public void add(char c, List<String> charFeatures) {
		features.put(c, charFeatures);
	}

	public Collection<Character> characters() {
		return features.keySet();
	}
}
