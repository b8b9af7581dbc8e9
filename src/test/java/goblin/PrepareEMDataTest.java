/*
 * Runs PrepareEMData twice and inspects the files each run writes into the execution directory
 * named in its output. The first run reads a tab-separated corpus against the topology (P X Y),
 * holds out part of P, and checks the restored cognate sets, the held-out set, the derivations on
 * Y's branch and the rewritten corpus. The second run generates words for a deeper topology and
 * gives no held-out language.
 */
package goblin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import goblin.DerivationTree.DerivationNode;

import java.io.File;

import nuts.io.IO;
import nuts.util.Arbre;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pepper.Encodings;
import pepper.editmodel.TreeSampler;

public class PrepareEMDataTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void preparesCognatesFromACorpusAndFromGeneratedWords() throws Exception {
		String params = new File(tmp.getRoot(), "gen.seri").getPath();
		// The generating parameters are built from the toy encodings and saved as a
		// HomoParamsTracker, which both runs load through -paramsPath.
		ParamsTrackers.saveParamsTracker(new ParamsTrackers.HomoParamsTracker(TreeSampler.initEditParam(
				Encodings.toyEncodings(), null, 1, 90, 7, 2, false).removeTransitionsToBoundary()), params);
		String corpus = new File(tmp.getRoot(), "corpus.txt").getPath();
		// W is not in the topology; the last row has a character the toy encodings lack
		IO.writeToDisk(corpus, "P\tX\tY\tW\nabca\tabca\tbca\tb\nbba\tbb\tbba\t?\n?\t?\tcb\tcb\nab\tab\tad\t?\n");
		String out = ExecRun.run(true, () -> PrepareEMData.main(new String[] {"-paramsPath", params,
				"-topo", "(P X Y)", "-wordsPath", corpus, "-heldoutLang", "P", "-heldoutProp", "0.5"}));
		File dir = ExecRun.execDir(out);
		CognateSet cs = CognateSet.restoreCognateSet(new File(dir, "initCognateSet.seri").getPath());
		// Four data rows must yield three cognate sets, and -heldoutProp 0.5 on P must yield one
		// held-out entry.
		assertEquals(3, cs.size());
		Heldout heldout = Heldout.restoreHeldout(new File(dir, "heldout.seri").getPath());
		assertEquals(1, heldout.size());
		for (CognateId id : cs.getCognateIds()) {
			// Y is a leaf in both topologies, so its parent is the node whose word its derivation
			// must start from.
			Arbre<DerivationNode> y = DerivationTree.findNodeByLangName(cs.getTree(id), new Taxon("Y"));
			// every branch got a derivation of its word from its parent's (hidden words filled in)
			assertEquals(y.getParent().getContents().getWord(), y.getContents().getDerivation().getAncestorWord());
			assertEquals(y.getContents().getWord(), y.getContents().getDerivation().getCurrentWord());
		}
		// The corpus copy keeps only the topology's columns, so W is gone, while all four rows,
		// the ? cells and the last row included, stay, followed by an empty line.
		assertEquals("P\tX\tY\nabca\tabca\tbca\nbba\tbb\tbba\n?\t?\tcb\nab\tab\tad\n\n", IO.f2s(new File(dir, "corpus").getPath()));

		out = ExecRun.run(true, () -> PrepareEMData.main(new String[] {"-paramsPath", params,
				"-topo", "(P X (Q Y Z))", "-wordsPath", "!generate", "-maxNumberOfWords", "4"}));
		dir = ExecRun.execDir(out);
		assertEquals(4, CognateSet.restoreCognateSet(new File(dir, "initCognateSet.seri").getPath()).size());
		// With no -heldoutLang the held-out file restores to null.
		assertNull(Heldout.restoreHeldout(new File(dir, "heldout.seri").getPath()));
	}
}
