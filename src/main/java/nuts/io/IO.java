package nuts.io;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import fig.basic.CharEncUtils;
import fig.exec.Execution;

/**
 * Entry points of the programs, and file, console and process helpers. Text is read and written in
 * fig's current CharEncUtils encoding. Failures become unchecked exceptions.
 */
public final class IO {
	private IO() {}

	/**
	 * Parses the options of main and of the (name, holder) groups, creates the execution directory
	 * state/execs/n.exec and runs main.
	 */
	public static void run(String[] args, Runnable main, Object... optionGroups) {
		Execution.create = true;
		Execution.run(args, main, optionGroups);
	}

	/** Parses main's options and runs it, without an execution directory. */
	public static void runLight(String[] args, Runnable main) {
		Execution.create = false;
		Execution.run(args, main);
	}

	private static Charset charset() {
		return Charset.forName(CharEncUtils.getCharEncoding());
	}

	private static BufferedReader reader(File f) {
		try {
			return Files.newBufferedReader(f.toPath(), charset());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The lines of the file, read lazily, without terminators; each iterator reads it afresh. */
	public static Iterable<String> i(String path) {
		return i(new File(path));
	}

	public static Iterable<String> i(final File f) {
		return () -> lines(reader(f));
	}

	/** The lines of standard input. */
	public static Iterable<String> si() {
		return () -> lines(new BufferedReader(new InputStreamReader(System.in, charset())));
	}

	private static Iterator<String> lines(final BufferedReader in) {
		return new Iterator<String>() {
			private String next = read();

			private String read() {
				try {
					String line = in.readLine();
					if (line == null) in.close();
					return line;
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}

			public boolean hasNext() {
				return next != null;
			}

			public String next() {
				if (next == null) throw new NoSuchElementException();
				String result = next;
				next = read();
				return result;
			}
		};
	}

	public static List<String> f2l(File f) {
		List<String> result = new ArrayList<String>();
		for (String line : i(f))
			result.add(line);
		return result;
	}

	public static String f2s(String path) {
		return f2s(new File(path));
	}

	public static String f2s(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), charset());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void writeToDisk(String path, String contents) {
		writeToDisk(new File(path), contents);
	}

	public static void writeToDisk(File f, String contents) {
		try {
			Files.write(f.toPath(), contents.getBytes(charset()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void cp(File from, File to) {
		try {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The entries of dir (files and directories), sorted by name. */
	public static List<File> ls(File dir) {
		File[] files = dir.listFiles();
		if (files == null) throw new UncheckedIOException(new IOException("Not a readable directory: " + dir));
		List<File> result = new ArrayList<File>();
		for (File f : files) result.add(f);
		result.sort(null);
		return result;
	}

	/** The entries of dir whose name ends in "." + ext. */
	public static List<File> ls(File dir, String ext) {
		List<File> result = new ArrayList<File>();
		for (File f : ls(dir))
			if (f.getName().endsWith("." + ext))
				result.add(f);
		return result;
	}

	/** The files under dir, at any depth, whose name ends in "." + ext. */
	public static Collection<File> locate(File dir, String ext) {
		List<File> result = new ArrayList<File>();
		for (File f : ls(dir)) {
			if (f.isDirectory()) result.addAll(locate(f, ext));
			else if (f.getName().endsWith("." + ext)) result.add(f);
		}
		return result;
	}

	public static String nameWithoutExtension(File f) {
		return f.getName().replaceFirst("[.][^.]*$", "");
	}

	/** A new, existing temporary directory whose name starts with name. */
	public static File getTempDir(String name) {
		try {
			return Files.createTempDirectory(name).toFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Runs cmd (split on whitespace), waits for it to end and returns its standard output. */
	public static String call(String cmd) {
		return call(cmd, null, null);
	}

	/** The same, with the environment envp (null: this process's) and working directory dir. */
	public static String call(String cmd, String[] envp, File dir) {
		try {
			Process p = Runtime.getRuntime().exec(cmd, envp, dir);
			p.getOutputStream().close();
			Thread err = new Thread(() -> drain(p.getErrorStream(), System.err));
			err.start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			drain(p.getInputStream(), out);
			p.waitFor();
			err.join();
			return out.toString(charset().name());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static void drain(InputStream in, java.io.OutputStream out) {
		try {
			in.transferTo(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The CSV records of the file as field lists, header row included. */
	public static Iterable<List<String>> iCSV(final String path) {
		return () -> CSV.records(i(path).iterator());
	}

	/** One mutable header -> value map per data row. */
	public static Iterable<Map<String, String>> iCSVMap(String path) {
		return iCSVMap(new File(path));
	}

	public static Iterable<Map<String, String>> iCSVMap(final File f) {
		return () -> {
			final Iterator<List<String>> records = CSV.records(i(f).iterator());
			final List<String> header = records.hasNext() ? records.next() : new ArrayList<String>();
			return new Iterator<Map<String, String>>() {
				public boolean hasNext() {
					return records.hasNext();
				}

				public Map<String, String> next() {
					List<String> fields = records.next();
					Map<String, String> result = new LinkedHashMap<String, String>();
					for (int c = 0; c < header.size() && c < fields.size(); c++)
						result.put(header.get(c), fields.get(c));
					return result;
				}
			};
		};
	}

	public static void so(Object o) {
		System.out.println(o);
	}

	public static void so() {
		System.out.println();
	}

	public static void sos(Object o) {
		System.out.print(o);
	}

	private static final Set<String> warned = new HashSet<String>();

	/** Prints the warning the first time msg is given only. */
	public static synchronized void warnOnce(String msg) {
		if (warned.add(msg))
			System.err.println("WARNING: " + msg);
	}
}
