/*
 * Writes generating parameters and a two-row corpus to a temporary folder, runs PrepareTestData on
 * them, and reads back the file written at -outputPath: a serialized list with one derivation tree
 * per corpus row.
 */
package goblin;

import static org.junit.Assert.assertEquals;

import fig.basic.IOUtils;
import goblin.DerivationTree.DerivationNode;

import java.io.File;
import java.io.ObjectInputStream;
import java.util.List;

import nuts.io.IO;
import nuts.util.Arbre;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pepper.Encodings;
import pepper.editmodel.TreeSampler;

public class PrepareTestDataTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	@SuppressWarnings("unchecked")
	public void samplesADerivationTreePerRow() throws Exception {
		String params = new File(tmp.getRoot(), "gen.seri").getPath();
		ParamsTrackers.saveParamsTracker(new ParamsTrackers.HomoParamsTracker(
				TreeSampler.initEditParam(Encodings.toyEncodings(), null, 1, 90, 7, 2, false)), params);
		String corpus = new File(tmp.getRoot(), "test.txt").getPath();
		IO.writeToDisk(corpus, "P\tX\tY\nabca\tabca\tbca\nbba\tbb\tbba\n");
		String output = new File(tmp.getRoot(), "t.seri").getPath();
		ExecRun.run(false, () -> PrepareTestData.main(new String[] {"-paramsPath", params, "-topo", "(P X Y)",
				"-wordsPath", corpus, "-outputPath", output}));
		// The output holds one Java-serialized object, so the list comes from a single readObject
		// and an unchecked cast, which the method's SuppressWarnings covers.
		ObjectInputStream ois = IOUtils.openBinIn(output);
		List<Arbre<DerivationNode>> trees = (List<Arbre<DerivationNode>>) ois.readObject();
		ois.close();
		assertEquals(2, trees.size());
		// In the second row Y's observed word is bba, and its sampled derivation must both start
		// from and end at bba.
		Arbre<DerivationNode> y = DerivationTree.findNodeByLangName(trees.get(1), new Taxon("Y"));
		assertEquals("bba", y.getContents().getDerivation().getAncestorWord());
		assertEquals("bba", y.getContents().getDerivation().getCurrentWord());
	}
}
