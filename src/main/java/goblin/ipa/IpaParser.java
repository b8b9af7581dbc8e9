package goblin.ipa;

import goblin.IPADatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads an IPA features file (UTF-8) into db. Each non-blank line holds one character, then its
 * features, separated by whitespace, e.g. "p consonant bilabial plosive voiceless".
 */
public class IpaParser {

	public final IPADatabase db = new IPADatabase();
	private final BufferedReader in;

	public IpaParser(File file) throws FileNotFoundException {
		in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
	}

	public void parse() throws ParseException {
		try {
			int lineNumber = 0;
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				lineNumber++;
				String[] fields = line.trim().split("\\s+");
				if (fields[0].isEmpty()) continue;
				if (fields[0].length() != 1 || fields.length < 2)
					throw new ParseException("Line " + lineNumber + ": expected a character and its features: " + line);
				db.add(fields[0].charAt(0), new ArrayList<String>(Arrays.asList(fields).subList(1, fields.length)));
			}
			in.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
