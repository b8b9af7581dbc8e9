package marking;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import nuts.io.IO;

import org.junit.Test;

import scratch.MainRunner;

public class CommentTest {

	/**
	 * A session on a folder that already holds comment c1 of q1: c1 is given to one student, a new
	 * comment (c2) to another, a repeated association is refused, and x saves both stores.
	 */
	@Test
	public void recordsCommentsPerStudent() throws Exception {
		File dir = Files.createTempDirectory("marking").toFile();
		File sids = new File(dir, "student-ids.txt");
		IO.writeToDisk(sids, "12345\n12399\n20001\n");
		File hw = new File(dir, "hw1");
		new File(hw, "student-files").mkdirs();
		IO.writeToDisk(new File(hw, "comment-descriptions.csv"), "q1,c1,\"no proof\"\n");
		String input = "s12345\nq1\nc1\nnote\nc1\nagain\ns12399\nn wrong \"sign\"\n\nx\n";

		InputStream oldIn = System.in;
		System.setIn(new ByteArrayInputStream(input.getBytes("UTF-8")));
		String log;
		try {
			log = MainRunner.out(() -> Comment.main(new String[] { "-sidFile", sids.getPath(), "-assignmentFolder",
					hw.getPath() }));
		} finally {
			System.setIn(oldIn);
		}
		assertTrue(log, log.contains("Question id set to existing qid: q1"));
		assertTrue(log, log.contains("association already existed"));
		assertEquals("q1,c1,\"no proof\"\nq1,c2,\"wrong \"\"sign\"\"\"\n", IO.f2s(Comment.getCDFile(hw)));
		assertEquals("s12345,c1,\"note\"\ns12399,c2,\"\"\n", IO.f2s(Comment.getSCFile(hw)));
	}

	/** Ids that differ only in their last digit get whole-id shortcuts, and the session starts. */
	@Test
	public void idsDifferingInLastDigit() throws Exception {
		File dir = Files.createTempDirectory("marking").toFile();
		IO.writeToDisk(new File(dir, "student-ids.txt"), "12345\n12346\n");
		String log = MainRunner.jvm(dir, "s12346\nx\n", "marking.Comment", "-assignmentFolder", "hw1");
		assertTrue(log, log.contains("Student id set to: s12346"));
	}
}
