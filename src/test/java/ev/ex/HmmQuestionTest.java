package ev.ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuts.io.IO;

import org.junit.Test;

import scratch.MainRunner;

public class HmmQuestionTest {

	/**
	 * The program reads its data from fixed absolute paths, so they are created there. Both test
	 * sequences have positive probability under the training counts, and with those MLE
	 * parameters every position is predicted right; then two Gibbs rounds report the sample-based
	 * posterior.
	 */
	@Test
	public void mleThenGibbsRoundsReportAccuracies() throws Exception {
		File dir = new File("/Users/user1/w/evolvere/data/secondaryStructure");
		dir.mkdirs();
		assumeTrue(dir.canWrite());
		IO.writeToDisk(new File(dir, "train"), "M C\nK C\nL H\nA H\nE H\nL H\nG C\n\nV E\nI E\nV E\nT C\nP C\nA H\nL H\n\n"
				+ "S C\nG B\nK E\nV E\nA H\nE H\n");
		IO.writeToDisk(new File(dir, "test"), "M C\nK C\nL H\nE H\nG C\n\nV E\nI E\nT C\nP C\nA H\nE H\n");
		String log = MainRunner.out(() -> HmmQuestion.main(new String[] { "-nGibbsIters", "3" }));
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
