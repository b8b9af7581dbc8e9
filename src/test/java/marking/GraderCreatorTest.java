package marking;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import nuts.io.IO;
import nuts.util.Counter;

import org.junit.Test;

public class GraderCreatorTest {

	/**
	 * The checkout's GraderExample is filled with one variable per comment id and one line per
	 * formula, then compiled and run.
	 */
	@Test
	public void compilesAGraderFromFormulas() throws Exception {
		File formulas = File.createTempFile("formulas", ".txt");
		formulas.deleteOnExit();
		IO.writeToDisk(formulas, "q1a = max(0,5-c1-2*c2);\n\nq1b = 3 - c2;\n");

		Grader grader = new GraderCreator().createGrader(formulas, new HashSet<String>(Arrays.asList("c1", "c2")));
		Counter<String> indicators = new Counter<String>();
		indicators.incrementCount("c2", 1.0);
		assertEquals("[q1a = 3.0 (max(0,5-c1-2*c2);), q1b = 2.0 (3 - c2;)]", grader.evaluate(indicators).toString());
	}
}
