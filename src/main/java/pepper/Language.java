package pepper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import nuts.util.Counter;

/**
 * A language seen through its word tokens: the count of each word. The cache is that counter,
 * serialized.
 */
public class Language {

	private final String name;
	private Counter<String> wordCounts = new Counter<String>();

	public Language(String name) {
		this.name = name;
	}

	/**
	 * Empty tokens (from runs of spaces) are not words and are skipped.
	 */
	public void addWordToken(String token) {
		if (!token.isEmpty()) wordCounts.incrementCount(token, 1.0);
	}

	public int getNumWords() {
		return (int) wordCounts.totalCount();
	}

	@SuppressWarnings("unchecked")
	public void readCache(String path) throws IOException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
		try {
			wordCounts = (Counter<String>) in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

	public void writeCache(String path) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path));
		out.writeObject(wordCounts);
		out.close();
	}

	@Override
	public String toString() {
		return name + ": " + getNumWords() + " word tokens, " + wordCounts.keySet().size() + " distinct";
	}
}
