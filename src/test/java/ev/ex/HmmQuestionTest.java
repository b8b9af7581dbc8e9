package ev.ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class HmmQuestionTest {

	private static void write(File f, String contents) throws IOException {
		FileWriter w = new FileWriter(f);
		w.write(contents);
		w.close();
	}

	/**
	 * The program reads its data from fixed absolute paths, so they are created there. Both test
	 * sequences have positive probability under the training counts, and with those MLE
	 * parameters every position is predicted right; then two Gibbs rounds report the sample-based
	 * posterior.
	 */
	@Test
	public void mleThenGibbsRoundsReportAccuracies() throws IOException {
		File dir = new File("/Users/user1/w/evolvere/data/secondaryStructure");
		dir.mkdirs();
		assumeTrue(dir.canWrite());
		write(new File(dir, "train"), "M C\nK C\nL H\nA H\nE H\nL H\nG C\n\nV E\nI E\nV E\nT C\nP C\nA H\nL H\n\n"
				+ "S C\nG B\nK E\nV E\nA H\nE H\n");
		write(new File(dir, "test"), "M C\nK C\nL H\nE H\nG C\n\nV E\nI E\nT C\nP C\nA H\nE H\n");
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			HmmQuestion.main(new String[] { "-nGibbsIters", "3" });
		} finally {
			System.setOut(old);
		}
		String log = out.toString();
		Matcher mle = Pattern.compile("Mean accuracy for MLE:(\\S+)").matcher(log);
		assertEquals(log, true, mle.find());
		assertEquals(1.0, Double.parseDouble(mle.group(1)), 0.0);
		Matcher post = Pattern.compile("Mean accuracy for posterior:(\\S+)").matcher(log);
		int n = 0;
		while (post.find()) {
			double accuracy = Double.parseDouble(post.group(1));
			assertEquals(log, true, accuracy >= 0 && accuracy <= 1);
			n++;
		}
		assertEquals(2, n);
	}
}
