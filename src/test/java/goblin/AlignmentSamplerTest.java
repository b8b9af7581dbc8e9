/*
 * Writes abab and abbab to temporary files and runs AlignmentSampler.main through ExecRun with
 * captured output. It checks the original derivation line, that sampling succeeded, and the
 * probability printed in one table row.
 */
package goblin;

import static org.junit.Assert.assertTrue;

import java.io.File;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AlignmentSamplerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void samplesAnAlignmentThenResamplesItsLastWindow() throws Exception {
		// The paths are taken from the rule's folder, so the input files are removed after the
		// test.
		String top = new File(tmp.getRoot(), "top.txt").getPath(), bottom = new File(tmp.getRoot(), "bottom.txt").getPath();
		IO.writeToDisk(top, "abab\n");
		IO.writeToDisk(bottom, "abbab\n");
		String out = ExecRun.run(false, () -> AlignmentSampler.main(new String[] {"-savedparams", "unused",
				"-topFile", top, "-bottomFile", bottom}));
		assertTrue(out, out.contains("Original derivation:\nabab -> abbab ["));
		assertTrue(out.contains("Sampling succeeded?: true"));
		// sanity parameters 5 give each edit 1/3: three alignments of four edits derive abbab
		assertTrue(out.contains("| a | " + 3 / 81.0 + " |"));
	}
}
