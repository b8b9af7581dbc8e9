package goblin;

import fig.exec.Execution;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import scratch.MainRunner;

/**
 * Runs a program's main with its standard output captured; with create, Execution makes its
 * directory under state/execs (git-ignored) instead of writing into the working directory.
 */
public class ExecRun {
	public static String run(boolean create, MainRunner.Main main) throws Exception {
		Execution.create = create;
		try {
			return MainRunner.out(main);
		} finally {
			Execution.create = false;
		}
	}

	/** The last execution directory the output names. */
	public static File execDir(String output) {
		Matcher m = Pattern.compile("Execution directory: (.*)").matcher(output);
		String dir = null;
		while (m.find()) dir = m.group(1).trim();
		return new File(dir);
	}
}
