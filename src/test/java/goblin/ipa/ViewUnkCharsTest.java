package goblin.ipa;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import scratch.MainRunner;

public class ViewUnkCharsTest {

	/**
	 * Runs from the repository root, so the shipped encodings/IPAFeatures is read. Only fields 1
	 * and 3 of lines with at least four fields are checked.
	 */
	@Test
	public void countsCharsMissingFromTheIpaFeatures() throws Exception {
		File csv = File.createTempFile("words", ".csv");
		csv.deleteOnExit();
		Files.write(csv.toPath(), Arrays.asList("1,paʘa,ignoredʘ,tʘ1", "2,mata,x,ŋu", "3,ʘʘ,ʘ"), StandardCharsets.UTF_8);
		String out = MainRunner.out(() -> ViewUnkChars.main(new String[] {csv.getPath()}));
		assertEquals(new HashSet<String>(Arrays.asList("ʘ\t2.0", "1\t1.0")),
				new HashSet<String>(Arrays.asList(out.trim().split("\n"))));
	}
}
