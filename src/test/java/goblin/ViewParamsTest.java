/*
 * Saves toy edit parameters with known weights and runs ViewParams for language X with threshold
 * 0.1. It must print one line per edit above the threshold, with the normalized probability after
 * a tab.
 */
package goblin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pepper.Encodings;
import pepper.editmodel.TreeSampler;

public class ViewParamsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listsTheEditsAboveTheThreshold() throws Exception {
		String params = new File(tmp.getRoot(), "p.seri").getPath();
		// per environment of a letter: deletion 1, self-substitution 4, 2 substitutions at 1, 5 fissions
		// at 0.25: each sums to 8.25
		ParamsTrackers.saveParamsTracker(new ParamsTrackers.HomoParamsTracker(TreeSampler.initEditParam(
				Encodings.toyEncodings(), null, 1, 4, 1, 0.25, false).removeTransitionsToBoundary()), params);
		String out = ExecRun.run(false, () -> ViewParams.main(new String[] {"-path", params, "-langString", "X",
				"-threshold", "0.1"}));
		String[] lines = out.trim().split("\n");
		// 3 letters x 9 environments x (deletion + 2 substitutions)
		assertEquals(81, lines.length);
		// 1 / 8.25 ≈ 0.121 passes the 0.1 threshold, while a fission at 0.25 / 8.25 ≈ 0.030 does
		// not.
		assertTrue(out, out.contains("a -> b / # _ V\t" + 1 / 8.25 + "\n"));
		assertTrue(out.contains("c -> / C _ #\t" + 1 / 8.25 + "\n"));
	}
}
