package sgi;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import nuts.io.IO;

import org.junit.Test;

public class PrepareExperimentalCorpusTest {

	/**
	 * f1 has one tree on each side and is kept (the GB18030 Chinese side is decoded); f2 has 1
	 * versus 2 trees and is skipped; f3 exists on one side only.
	 */
	@Test
	public void concatenatesMatchingPairs() throws Exception {
		File dir = Files.createTempDirectory("corpus").toFile();
		File zh = new File(dir, "zh"), en = new File(dir, "en");
		zh.mkdir();
		en.mkdir();
		Files.write(new File(zh, "f1.mrg").toPath(), "( (IP (NN \u732b)) )\n".getBytes("GB18030"));
		IO.writeToDisk(new File(en, "f1.mrg"), "( (S (NN cat)) )\n");
		IO.writeToDisk(new File(zh, "f2.mrg"), "( (IP (NN a)) )\n");
		IO.writeToDisk(new File(en, "f2.mrg"), "( (S (NN b)) )\n( (S (NN c)) )\n");
		IO.writeToDisk(new File(zh, "f3.mrg"), "( (IP (NN d)) )\n");
		String out = new File(dir, "out").getPath();
		PrepareExperimentalCorpus.main(new String[] { zh.getPath(), en.getPath(), out });
		assertEquals("( (IP (NN \u732b)) )\n", new String(Files.readAllBytes(new File(out + ".zh").toPath()), "UTF-8"));
		assertEquals("( (S (NN cat)) )\n", IO.f2s(out + ".en"));
	}
}
