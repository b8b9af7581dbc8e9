package ma;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import nuts.io.IO;

/**
 * A multiple sequence alignment read from a Clustal (ALN) or GCG MSF file: the gapped row of each
 * sequence, in file order, with '-' for gaps.
 */
public class MSAPoset {
	private final Map<String, StringBuilder> rows = new LinkedHashMap<String, StringBuilder>();

	/**
	 * An MSF file has its rows after the line "//" (lines "name residues..." in blocks, with '.' or
	 * '-' gaps; ruler lines of numbers are skipped). Otherwise the file is read as ALN: the first line
	 * (CLUSTAL ...) and lines starting with a space (consensus) are skipped, and each other line is
	 * "name gappedrow [count]".
	 */
	public static MSAPoset parseAlnOrMsfFormats(File f) {
		MSAPoset result = new MSAPoset();
		String contents = IO.f2s(f);
		boolean msf = contents.matches("(?s)(.*\n)?//[ \t\r]*\n.*");
		boolean inRows = !msf, first = true;
		for (String line : contents.split("\r?\n")) {
			if (!inRows) {
				inRows = line.trim().equals("//");
				continue;
			}
			if (first && !msf && line.startsWith("CLUSTAL")) continue;
			first = false;
			if (line.trim().isEmpty() || !msf && Character.isWhitespace(line.charAt(0))) continue;
			String[] tokens = line.trim().split("\\s+");
			if (tokens[0].matches("[0-9]+")) continue;
			StringBuilder row = result.rows.get(tokens[0]);
			if (row == null) result.rows.put(tokens[0], row = new StringBuilder());
			for (int i = 1; i < (msf ? tokens.length : 2); i++)
				row.append(tokens[i].replace('.', '-'));
		}
		return result;
	}

	public Map<String, String> getRows() {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String name : rows.keySet())
			result.put(name, rows.get(name).toString());
		return result;
	}

	public void toFASTA(File f) {
		StringBuilder result = new StringBuilder();
		for (String name : rows.keySet())
			result.append(">" + name + "\n" + rows.get(name) + "\n");
		IO.writeToDisk(f, result.toString());
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (String name : rows.keySet())
			result.append(name + "\t" + rows.get(name) + "\n");
		return result.toString();
	}
}
