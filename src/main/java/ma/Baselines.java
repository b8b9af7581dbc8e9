package ma;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The external aligners YAM compares against.
 */
public class Baselines {
	/**
	 * Command of the TKF alignment sampler (Handel's tkfalign), called as
	 * "tkfalign -s nSamples treeFile msfFile". Here it runs the stand-in handel.TkfAlign (in stubs/)
	 * with this JVM and class path.
	 */
	public static String tkfalign = System.getProperty("java.home") + "/bin/java -cp "
			+ System.getProperty("java.class.path") + " handel.TkfAlign";

	/**
	 * The Stockholm alignment found in the output (from "# STOCKHOLM" to "//"; rows "name gappedrow",
	 * possibly in several blocks; '#' lines skipped) in Clustal ALN form, '.' gaps becoming '-'.
	 */
	public static String stock2ALN(String output) {
		Map<String, StringBuilder> rows = new LinkedHashMap<String, StringBuilder>();
		boolean in = false;
		for (String line : output.split("\r?\n")) {
			if (line.startsWith("# STOCKHOLM")) in = true;
			else if (in && line.trim().equals("//")) break;
			else if (in && !line.startsWith("#") && !line.trim().isEmpty()) {
				String[] tokens = line.trim().split("\\s+");
				if (!rows.containsKey(tokens[0])) rows.put(tokens[0], new StringBuilder());
				rows.get(tokens[0]).append(tokens[1].replace('.', '-'));
			}
		}
		StringBuilder result = new StringBuilder("CLUSTAL W\n\n");
		for (String name : rows.keySet())
			result.append(name + "  " + rows.get(name) + "\n");
		return result.toString();
	}
}
