package nuts.io;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import fig.basic.Pair;

/**
 * Reads paired sequences: one position per line, "observed-symbol label" (whitespace separated, e.g.
 * "A H"); records are separated by blank lines or by marker lines starting with "<" or "end" (such as
 * "&lt;&gt;" and "&lt;end&gt;"). Each record gives (observed symbols, labels), of equal length.
 */
public final class CmlSequenceReader {
	private CmlSequenceReader() {}

	public static Iterable<Pair<List<String>, List<String>>> i(final String path) {
		return () -> new Iterator<Pair<List<String>, List<String>>>() {
			private final Iterator<String> lines = IO.i(path).iterator();
			private Pair<List<String>, List<String>> next = read();

			private Pair<List<String>, List<String>> read() {
				List<String> observed = new ArrayList<String>(), labels = new ArrayList<String>();
				while (lines.hasNext()) {
					String line = lines.next().trim();
					if (line.isEmpty() || line.startsWith("<") || line.startsWith("end")) {
						if (!observed.isEmpty()) break;
						continue;
					}
					String[] fields = line.split("\\s+");
					if (fields.length != 2) throw new RuntimeException("Expected 'symbol label': " + line);
					observed.add(fields[0]);
					labels.add(fields[1]);
				}
				return observed.isEmpty() ? null : Pair.makePair(observed, labels);
			}

			public boolean hasNext() {
				return next != null;
			}

			public Pair<List<String>, List<String>> next() {
				if (next == null) throw new NoSuchElementException();
				Pair<List<String>, List<String>> result = next;
				next = read();
				return result;
			}
		};
	}
}
