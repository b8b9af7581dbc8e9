package goblin;

import fig.exec.Execution;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a program's main with its standard output captured; with create, Execution makes its
 * directory under state/execs (git-ignored) instead of writing into the working directory.
 */
public class ExecRun {
	public interface Main {
		void run() throws Exception;
	}

	public static String run(boolean create, Main main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			Execution.create = create;
			main.run();
		} finally {
			Execution.create = false;
			System.setOut(out);
		}
		return bytes.toString("UTF-8");
	}

	/** The last execution directory the output names. */
	public static File execDir(String output) {
		Matcher m = Pattern.compile("Execution directory: (.*)").matcher(output);
		String dir = null;
		while (m.find()) dir = m.group(1).trim();
		return new File(dir);
	}
}
