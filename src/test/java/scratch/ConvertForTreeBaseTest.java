/*
 * Creates two runs under the fixed source folder the program reads, runs ConvertForTreeBase.main,
 * and compares the FASTA and Newick files in its fixed destination folder. One run holds an MSF
 * alignment and the other a Clustal one. The expected outputs are named MB0 and SMC2.
 */
package scratch;

import static org.junit.Assert.assertEquals;

import java.io.File;

import nuts.io.IO;

import org.junit.Test;

public class ConvertForTreeBaseTest {
	private static final File BASE = new File("/Users/user/Documents/experiments/smc-phylo/state/remote");
	private static final File DEST = new File("/Users/user/w/systematicbio2011-phylo-smc-paper/treebase");

	/** An MB run (MSF) and an SMC run (ALN) become FASTA files and copied trees in the TreeBase folder. */
	@Test
	public void convertsRunsToFastaAndNewick() throws Exception {
		// The folders returned here are passed to MainRunner.delete in the finally block.
		File baseTop = MainRunner.mkdirs(BASE), destTop = MainRunner.mkdirs(DEST);
		try {
			write(new File(BASE, "gp878.seg0.exec/output/run.msf"), "PileUp\n\n MSF: 8  Type: N  Check: 0  ..\n\n"
					+ " Name: human  Len: 8\n Name: fly  Len: 8\n\n//\n\nhuman  ACGU ..GA\nfly    A.GU CCGA\n");
			write(new File(BASE, "gp878.seg0.exec/inferred-trees/t.newick"), "(human:0.1,fly:0.3);");
			write(new File(BASE, "gp879.seg2.exec/output/run.msf"), "CLUSTAL W\n\nhuman  ACGU-GA\nfly    ACG--GA\n       *** **\n");
			write(new File(BASE, "gp879.seg2.exec/inferred-trees/t.newick"), "(human:0.2,fly:0.2);");
			MainRunner.out(() -> ConvertForTreeBase.main(new String[0]));
			// The MSF dots become dashes and the block space is dropped, so "ACGU ..GA" gives
			// ACGU--GA.
			assertEquals(">human\nACGU--GA\n>fly\nA-GUCCGA\n", IO.f2s(new File(DEST, "MB0.fasta")));
			assertEquals("(human:0.1,fly:0.3);", IO.f2s(new File(DEST, "MB0.newick")));
			// The Clustal rows keep their dashes, and the line of stars yields no entry.
			assertEquals(">human\nACGU-GA\n>fly\nACG--GA\n", IO.f2s(new File(DEST, "SMC2.fasta")));
		} finally {
			for (String name : new String[] { "gp878.seg0.exec", "gp879.seg2.exec" })
				delete(new File(BASE, name));
			for (String name : new String[] { "MB0.fasta", "MB0.newick", "SMC2.fasta", "SMC2.newick" })
				new File(DEST, name).delete();
			MainRunner.delete(DEST, destTop);
			MainRunner.delete(BASE, baseTop);
		}
	}

	private static void write(File f, String contents) {
		f.getParentFile().mkdirs();
		IO.writeToDisk(f, contents);
	}

	/**
	 * listFiles returns null for a plain file, which ends the recursion.
	 */
	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) for (File child : children) delete(child);
		f.delete();
	}
}
