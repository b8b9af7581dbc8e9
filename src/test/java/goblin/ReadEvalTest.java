/*
 * Writes two evaluation files in different layouts and checks that ReadEval prints a CSV whose
 * header names each file's system and whose last row holds average distances it recomputes.
 */
package goblin;

import static org.junit.Assert.assertEquals;

import java.io.File;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadEvalTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void comparesTwoSystemsAsCsv() throws Exception {
		String f1 = new File(tmp.getRoot(), "a.eval").getPath(), f2 = new File(tmp.getRoot(), "b.eval").getPath();
		// the printed losses are ignored and recomputed
		IO.writeToDisk(f1, "ID c1\nTRUTH abc\nMBR abd\nLOSS 9\n----\nID c2\nTRUTH bb\nMBR bb\nLOSS 9\n----\nAverage loss per word: 9\n");
		// This file has no ---- separators, lists the ids in another order, gives c2 an empty
		// sample and adds c3, which the first file lacks.
		IO.writeToDisk(f2, "ID c2\nTRUTH bb\nSAMPLE \nLOSS 0\nID c1\nTRUTH abc\nSAMPLE c\nLOSS 0\nID c3\nTRUTH a\nSAMPLE a\nLOSS 0\n");
		String out = ExecRun.run(false, () -> ReadEval.main(new String[] {f1, f2, "v"}));
		assertEquals("gloss,gold,\"MBR\",\"MBR-dist\",\"SAMPLE\",\"SAMPLE-dist\"", out.split("\n")[0]);
		// MBR: abc against abd is 1 and bb against bb is 0, mean 0.5. SAMPLE: bb against the empty
		// word is 2 and abc against c is 2, mean 2.0. c3 must be left out, since its 0 would give
		// 4/3.
		assertEquals("AVERAGES,,,0.5,,2.0", out.trim().substring(out.trim().lastIndexOf('\n') + 1));
	}
}
