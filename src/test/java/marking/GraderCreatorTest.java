package marking;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;

import nuts.io.IO;
import nuts.util.Counter;

import org.junit.Test;

import scratch.MainRunner;

public class GraderCreatorTest {

	/**
	 * GraderExample, put where GraderCreator reads its template, is filled with one variable per
	 * comment id and one line per formula, then compiled and run.
	 */
	@Test
	public void compilesAGraderFromFormulas() throws Exception {
		File template = new File("/Users/jdoe/code/legacy-code/src-scratch/marking/GraderExample.java");
		File created = MainRunner.mkdirs(template.getParentFile());
		boolean copied = !template.exists();
		try {
			if (copied)
				Files.copy(new File("src/main/java/marking/GraderExample.java").toPath(), template.toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			File formulas = File.createTempFile("formulas", ".txt");
			formulas.deleteOnExit();
			IO.writeToDisk(formulas, "q1a = max(0,5-c1-2*c2);\n\nq1b = 3 - c2;\n");

			Grader grader = new GraderCreator().createGrader(formulas, new HashSet<String>(Arrays.asList("c1", "c2")));
			Counter<String> indicators = new Counter<String>();
			indicators.incrementCount("c2", 1.0);
			assertEquals("[q1a = 3.0 (max(0,5-c1-2*c2);), q1b = 2.0 (3 - c2;)]", grader.evaluate(indicators).toString());
		} finally {
			if (copied) template.delete();
			MainRunner.delete(template.getParentFile(), created);
		}
	}
}
