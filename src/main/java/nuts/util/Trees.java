package nuts.util;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import fig.basic.IOUtils;
import nuts.lispparser.LispParser;

public final class Trees {
	private Trees() {}

	/** All the bracketed trees of the file. */
	public static List<Tree<String>> readTrees(String path) throws IOException {
		List<Tree<String>> result = new ArrayList<Tree<String>>();
		Iterator<Tree<String>> reader = new PennTreeReader(IOUtils.openIn(path));
		while (reader.hasNext())
			result.add(reader.next());
		return result;
	}

	/**
	 * Reads Penn-Treebank bracketed trees one by one, e.g. "( (S (NP (DT the) (NN dog)) (VP (VBZ
	 * barks))) )"; a list whose first element is itself a list gets the label "".
	 */
	public static class PennTreeReader implements Iterator<Tree<String>> {
		private final LispParser parser;
		private Tree<String> next;

		public PennTreeReader(Reader in) {
			parser = new LispParser(in);
			next = read();
		}

		private Tree<String> read() {
			try {
				return parser.parse();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		public boolean hasNext() {
			return next != null;
		}

		public Tree<String> next() {
			if (next == null) throw new NoSuchElementException();
			Tree<String> result = next;
			next = read();
			return result;
		}
	}
}
