/*
 * Drives Main.main through ExecRun in three ways and inspects the files each run leaves in its
 * execution directory. The .param run writes serialized trackers. The .data run reads the
 * genParamTracker.seri of a separate .param run together with the corpus and saves the cognate
 * set. A run with no mode word goes through the whole pipeline with two EM iterations and half of
 * language P held out.
 */
package pepper.editmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fig.basic.IOUtils;

import goblin.CognateId;
import goblin.CognateSet;
import goblin.ExecRun;
import goblin.ReadEval;

import java.io.File;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Map;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private String corpus() {
		String corpus = new File(tmp.getRoot(), "corpus.txt").getPath();
		// The header names the columns P, X and Y, matching the -topo tree. The six rows below it
		// are the six cognates that the .data test counts.
		IO.writeToDisk(corpus, "P\tX\tY\nabca\tabca\tbca\nbba\tbb\tbba\ncab\t?\tcb\naac\taac\tac\nbcb\tbcb\tbbcb\ncaa\tca\tcaa\n");
		return corpus;
	}

	@Test
	public void paramModePreparesTheParameters() throws Exception {
		File dir = ExecRun.execDir(ExecRun.run(false, () -> Main.main(new String[] {".param", "-initDel", "2"})));
		assertTrue(new File(dir, "initParamTracker.seri").exists());
		assertTrue(new File(dir, "genParamTracker.seri").exists());
		assertTrue(new File(dir, "paramUpdater.seri").exists());
	}

	@Test
	public void dataModePreparesTheCognates() throws Exception {
		File params = ExecRun.execDir(ExecRun.run(false, () -> Main.main(new String[] {".param"})));
		String corpus = corpus();
		File dir = ExecRun.execDir(ExecRun.run(false, () -> Main.main(new String[] {"-topo", "(P X Y)", ".data",
				"-paramsPath", new File(params, "genParamTracker.seri").getPath(), "-wordsPath", corpus})));
		assertEquals(6, CognateSet.restoreCognateSet(new File(dir, "initCognateSet.seri").getPath()).size());
	}

	@Test
	public void withoutModeRunsTheWholePipeline() throws Exception {
		String corpus = corpus();
		String out = ExecRun.run(false, () -> Main.main(new String[] {"-topo", "(P X Y)", "-wordsPath", corpus,
				"-heldoutLang", "P", "-heldoutProp", "0.5", "-emIters", "2"}));
		File dir = ExecRun.execDir(out);
		assertTrue(out, out.contains("Current average edit distance (bayes): "));
		assertTrue(out.contains("Current loglikelihood: "));
		// what ReadEvals, ReadEval and InspectRecon read
		Map<CognateId, ReadEval.Evaluation> eval = ReadEval.read(new File(dir, "GOBLIN-1.eval").getPath());
		// With -heldoutProp 0.5 the assertions expect three of the six cognates in the evaluation
		// file and three in the held-out list.
		assertEquals(3, eval.size());
		CognateSet cs = CognateSet.restoreCognateSet(new File(dir, "snapshot00001.CognateSet").getPath());
		for (CognateId id : eval.keySet())
			assertEquals(eval.get(id).truth.length() > 0, cs.getTree(id) != null);
		ObjectInputStream ois = IOUtils.openBinIn(new File(dir, "heldout.List_HeldoutEntry").getPath());
		assertEquals(3, ((List<?>) ois.readObject()).size());
		ois.close();
	}
}
