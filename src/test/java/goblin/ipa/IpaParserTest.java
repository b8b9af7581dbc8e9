/*
 * Writes a three-line features file (a full entry, a blank line and a lone symbol) and expects
 * IpaParser.parse to throw ParseException.
 */
package goblin.ipa;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class IpaParserTest {

	@Test(expected = ParseException.class)
	public void aLineWithoutFeaturesIsAParseError() throws Exception {
		File file = File.createTempFile("IPAFeatures", "");
		file.deleteOnExit();
		Files.write(file.toPath(), Arrays.asList("p consonant bilabial plosive voiceless", "", "ʘ"), StandardCharsets.UTF_8);
		new IpaParser(file).parse();
	}
}
