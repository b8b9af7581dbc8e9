/*
 * Sets up a baseline evaluation file and a run.exec folder of per-iteration GOBLIN evaluation
 * files. ReadEvals, given 3 iterations, the baseline and the run prefix, must print the run name
 * and then one mean loss per iteration.
 */
package goblin;

import static org.junit.Assert.assertEquals;

import java.io.File;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadEvalsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tabulatesTheMeanLossPerIteration() throws Exception {
		String base = new File(tmp.getRoot(), "base.eval").getPath();
		IO.writeToDisk(base, "ID c1\nTRUTH abc\nX abc\nLOSS 0\nID c2\nTRUTH bb\nX bb\nLOSS 0\n");
		File exec = new File(tmp.getRoot(), "run.exec");
		exec.mkdir();
		// The expected mean leaves out c9, which the baseline lacks: (1 + 1) / 2 = 1.0 rather than
		// (1 + 1 + 3) / 3.
		IO.writeToDisk(new File(exec, "GOBLIN-0.eval"), "ID c1\nTRUTH abc\nMBR ab\nLOSS 1\nID c2\nTRUTH bb\nMBR b\nLOSS 1\nID c9\nTRUTH b\nMBR aaa\nLOSS 3\n");
		IO.writeToDisk(new File(exec, "GOBLIN-1.eval"), "ID c1\nTRUTH abc\nMBR abc\nLOSS 0\nID c2\nTRUTH bb\nMBR b\nLOSS 1\n");
		String run = new File(tmp.getRoot(), "run").getPath();
		String[] lines = ExecRun.run(false, () -> ReadEvals.main(new String[] {"3", base, run})).split("\n");
		assertEquals(run + "\t", lines[0]);
		assertEquals("1.0\t", lines[1].substring(0, 4));
		// Iteration 1 has losses 0 and 1, mean 0.5.
		assertEquals("0.5\t", lines[2].substring(0, 4));
		// no file for iteration 2
		assertEquals("NaN\t", lines[3].substring(0, 4));
	}
}
