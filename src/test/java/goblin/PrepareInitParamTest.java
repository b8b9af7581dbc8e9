/*
 * Runs PrepareInitParam for languages X and Y with -initSub 20, then restores its three serialized
 * outputs from the execution directory. The initial and generating ParamsTrackers must hold
 * normalized edit parameters, and the ParamUpdater's encodings and sparsity structure size are
 * checked.
 */
package goblin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import pepper.Encodings;
import pepper.editmodel.ParamUpdater;
import pepper.editmodel.Utils;

public class PrepareInitParamTest {

	@Test
	public void writesNormalizedParamsPerLanguageAndTheUpdater() throws Exception {
		File dir = ExecRun.execDir(ExecRun.run(true, () -> PrepareInitParam.main(new String[] {"-langs", "X", "Y", "-initSub", "20"})));
		ParamsTracker init = ParamsTrackers.restoreParamsTracker(new File(dir, "initParamTracker.seri").getPath());
		assertTrue(init.getEditParam(new Taxon("X")).isNormalized());
		assertTrue(init.getEditParam(new Taxon("Y")).isNormalized());
		ParamsTracker gen = ParamsTrackers.restoreParamsTracker(new File(dir, "genParamTracker.seri").getPath());
		assertTrue(gen.getEditParam(new Taxon("Y")).isNormalized());
		ParamUpdater updater = Utils.restoreParamUpdater(new File(dir, "paramUpdater.seri").getPath());
		// No encodings are given on the command line, yet the updater must hold the toy encodings.
		assertEquals(Encodings.toyEncodings(), updater.getEncodings());
		// 3 x 3 contexts, 3 letters; each: a deletion, 3 substitutions, 3 right and 2 more left insertions
		assertEquals(9 * 3 * 9, updater.getSparsityStructure().size());
	}
}
