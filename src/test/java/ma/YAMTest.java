package ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import goblin.HLParams;
import goblin.Taxon;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuts.io.IO;

import org.junit.Test;

import scratch.MainRunner;

public class YAMTest {
	/**
	 * On a hand-made corpus (src/test/resources/ma/corpus: 1 test and 1 training entry), the first
	 * round scores Goblin and the Handel stand-in, then one EM iteration trains, saves HLParams and
	 * scores Goblin only.
	 */
	@Test
	public void alignsTrainsAndScoresEachRound() throws Exception {
		File dir = IO.getTempDir("yam");
		String out = MainRunner.jvm(dir, "", "ma.YAM", "-bo.dataDir", new File("src/test/resources/ma/corpus").getAbsolutePath(),
				"-nEMIters", "1", "-maxTimePerCharacter", "2");
		assertFalse(out, out.contains("Exception"));
		Matcher m = Pattern.compile("(Goblin|Handel)\t\t([.0-9E-]+)\t\t([.0-9E-]+)").matcher(out);
		int nScores = 0;
		while (m.find()) {
			nScores++;
			for (int g = 2; g <= 3; g++)
				assertTrue(out, Double.parseDouble(m.group(g)) >= 0 && Double.parseDouble(m.group(g)) <= 1);
		}
		assertEquals(3, nScores);
		assertTrue(out, out.indexOf("Training") > out.indexOf("Handel\t\t"));
		HLParams trained = HLParams.restoreHLParams(new File(dir, "YAM.HLParams").getPath());
		assertNotNull(trained.getBranchParams().get(Taxon.dummy));
		new File(dir, "YAM.HLParams").delete();
		dir.delete();
	}

	/** With -learnType NO (one round, no training) and HOB (retrained affine-gap parameters) every round ends in its table. */
	@Test
	public void otherLearnTypesScoreEachRound() throws Exception {
		File dir = IO.getTempDir("yam");
		for (String learnType : new String[] { "NO", "HOB" }) {
			String out = MainRunner.jvm(dir, "", "ma.YAM", "-bo.dataDir", new File("src/test/resources/ma/corpus").getAbsolutePath(),
					"-nEMIters", "1", "-maxTimePerCharacter", "2", "-learnType", learnType);
			assertFalse(out, out.contains("Exception"));
			assertEquals(out, learnType.equals("NO") ? 1 : 2, out.split("System\t\tCS\t\tSP").length - 1);
		}
		dir.delete();
	}
}
