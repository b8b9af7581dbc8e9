package sgi;

import static org.junit.Assert.*;

import java.util.Random;

import goblin.DataPrepUtils;
import nuts.util.Indexer;

import org.junit.Test;

import scratch.MainRunner;

public class HierarchicalAlignerTest {

	/** Under the uniform score the root pair has 3 rule matches: no sync, B~C and E~C. */
	@Test
	public void samplesAnAlignmentOfTheDemoTrees() throws Exception {
		String[] lines = MainRunner.out(() -> HierarchicalAligner.main(new String[0])).trim().split("\n");
		assertTrue(lines[0], lines[0].startsWith("[(A ") && lines[0].contains(" applied @ (0, 0)"));
		assertEquals("3.0", lines[1]);
	}

	/** Called straight after construction, sample still draws the synced rules B~C and E~C. */
	@Test
	public void sampleComputesTheInsideScores() throws Exception {
		HierarchicalAligner ha = new HierarchicalAligner(DataPrepUtils.lisp2tree("(A (B c d) (E f))"),
				DataPrepUtils.lisp2tree("(A b (C d e))"), new ScoreFct.UniformScoreFct(new Indexer<String>(), new Indexer<String>()));
		Random rand = new Random(1);
		int synced = 0;
		for (int i = 0; i < 30; i++)
			if (ha.sample(rand).size() > 1) synced++;
		assertTrue("" + synced, synced > 0);
	}
}
