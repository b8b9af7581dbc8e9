/*
 * Exercises the nuts.io entry points end to end. IO.run and IO.runLight parse command-line options
 * into an @Option field of a Runnable before calling it. CSV text goes through writeToDisk, iCSV
 * and iCSVMap, lines are read back under a changed CharEncUtils encoding, and IO.call runs a shell
 * command. The first test removes the execution directory it creates once it has checked it.
 */
package nuts.io;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import fig.basic.CharEncUtils;
import fig.basic.Option;
import fig.exec.Execution;

import org.junit.Test;

public class IOTest {

	/**
	 * Minimal program for the runners: n is filled from "-n", and run() keeps the path
	 * Execution.getFile returns, which the test uses to find the execution directory and expects
	 * to be null after runLight.
	 */
	public static class Main implements Runnable {
		@Option public int n = 0;
		String execFile;

		public void run() {
			execFile = Execution.getFile("x");
		}
	}

	/** IO.run parses the options and gives run() an execution directory; runLight gives none. */
	@Test
	public void runCreatesAnExecutionDirectoryAndRunLightDoesNot() throws Exception {
		Main main = new Main();
		IO.run(new String[] { "-n", "3" }, main);
		assertEquals(3, main.n);
		File execDir = new File(main.execFile).getParentFile();
		assertTrue(new File(execDir, "options.map").exists());
		// The execution directory's files are deleted before the directory itself, since
		// File.delete does nothing to a directory that still has entries.
		for (File f : IO.ls(execDir)) f.delete();
		execDir.delete();

		Main light = new Main();
		IO.runLight(new String[] { "-n", "4" }, light);
		assertEquals(4, light.n);
		assertNull(light.execFile);
	}

	/** CSV fields with commas, quotes and line breaks survive a write and a read; text follows CharEncUtils. */
	@Test
	public void textAndCsvRoundTrip() throws Exception {
		File f = File.createTempFile("iotest", ".csv");
		f.deleteOnExit();
		// The first field holds a comma and quotes and the second a line break, so the quoting
		// must escape both for the read to return the same two rows.
		IO.writeToDisk(f, CSV.header("title", "place") + "\n" + CSV.body("a, \"b\"", "two\nlines") + "\n");
		List<List<String>> rows = new java.util.ArrayList<List<String>>();
		for (List<String> row : IO.iCSV(f.getPath())) rows.add(row);
		assertEquals(Arrays.asList(Arrays.asList("title", "place"), Arrays.asList("a, \"b\"", "two\nlines")), rows);
		// iCSVMap keys each body row by the header, so the multi-line field is reached under
		// "place".
		Map<String, String> datum = IO.iCSVMap(f).iterator().next();
		assertEquals("two\nlines", datum.get("place"));

		// The encoding setting is global, so the finally block restores it even when an assertion
		// fails, leaving later tests on the previous encoding.
		String previous = CharEncUtils.getCharEncoding();
		try {
			CharEncUtils.setCharEncoding("GB18030");
			// The bytes are written directly in GB18030, so f2l gives back the two lines only if
			// it decodes with the encoding CharEncUtils holds.
			Files.write(f.toPath(), "\u4e2d\u6587\nx\n".getBytes("GB18030"));
			assertEquals(Arrays.asList("\u4e2d\u6587", "x"), IO.f2l(f));
		} finally {
			CharEncUtils.setCharEncoding(previous);
		}
	}

	@Test
	public void callReturnsTheCommandsOutput() {
		// The expected text keeps echo's trailing newline, so the command's output is returned
		// whole.
		assertEquals("hello world\n", IO.call("echo hello world"));
	}
}
