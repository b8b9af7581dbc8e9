package nuts.io;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * CSV records: fields separated by commas; a field holding a comma, a double quote or a line break
 * is written in double quotes, with its quotes doubled.
 */
public final class CSV {
	private CSV() {}

	public static String header(Object... names) {
		return body(names);
	}

	/** One record, without a trailing newline. */
	public static String body(Object... fields) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			String f = String.valueOf(fields[i]);
			if (f.matches("(?s).*[,\"\r\n].*"))
				f = "\"" + f.replace("\"", "\"\"") + "\"";
			result.append(i == 0 ? "" : ",").append(f);
		}
		return result.toString();
	}

	/** Reads the records of the lines lazily; a quoted field may span lines. */
	static Iterator<List<String>> records(final Iterator<String> lines) {
		return new Iterator<List<String>>() {
			private List<String> next = read();

			private List<String> read() {
				if (!lines.hasNext())
					return null;
				String line = lines.next();
				List<String> fields = new ArrayList<String>();
				StringBuilder field = new StringBuilder();
				boolean quoted = false;
				for (int i = 0; ; i++) {
					if (i == line.length()) {
						if (!quoted) break;
						if (!lines.hasNext()) throw new RuntimeException("Unterminated quoted CSV field");
						line = lines.next();
						field.append("\n");
						i = -1;
						continue;
					}
					char c = line.charAt(i);
					if (quoted) {
						if (c != '"') field.append(c);
						else if (i + 1 < line.length() && line.charAt(i + 1) == '"') field.append(line.charAt(++i));
						else quoted = false;
					} else if (c == '"') quoted = true;
					else if (c == ',') {
						fields.add(field.toString());
						field.setLength(0);
					} else field.append(c);
				}
				fields.add(field.toString());
				return fields;
			}

			public boolean hasNext() {
				return next != null;
			}

			public List<String> next() {
				if (next == null) throw new NoSuchElementException();
				List<String> result = next;
				next = read();
				return result;
			}
		};
	}
}
