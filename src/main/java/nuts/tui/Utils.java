package nuts.tui;

import java.io.BufferedReader;
import java.io.Console;
import java.io.EOFException;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStreamReader;

public final class Utils {
	private Utils() {}

	private static BufferedReader stdin = null;

	/**
	 * Prints msg and returns the next line of standard input ("" for an empty line). At the end of
	 * the input it throws an IOError, which the callers' retry loops (catch Exception) let through.
	 */
	public static synchronized String prompt(String msg) {
		System.out.print(msg);
		System.out.flush();
		try {
			if (stdin == null) stdin = new BufferedReader(new InputStreamReader(System.in));
			String line = stdin.readLine();
			if (line == null) throw new IOError(new EOFException("End of standard input"));
			return line;
		} catch (IOException e) {
			throw new IOError(e);
		}
	}

	/** Like prompt, but asks on the terminal even when standard input is redirected, if there is one. */
	public static String hardPrompt(String msg) {
		Console console = System.console();
		if (console == null) return prompt(msg);
		String line = console.readLine("%s", msg);
		if (line == null) throw new IOError(new EOFException("End of console input"));
		return line;
	}
}
