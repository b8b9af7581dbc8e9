package nuts.lispparser;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import nuts.util.Tree;

/**
 * Parses s-expressions into trees: in "(a b (c d))" the first element of a list is the node's label
 * and the others its children, so a is the root with the leaf b and the subtree (c d). A bare atom
 * is a leaf. A list that starts with a list gets the label "".
 */
public class LispParser {
	private final PushbackReader in;

	public LispParser(String sexpr) {
		this(new StringReader(sexpr));
	}

	public LispParser(Reader r) {
		in = new PushbackReader(r);
	}

	/** The next tree of the input, null when only blanks are left. */
	public Tree<String> parse() throws IOException {
		String token = token();
		return token == null ? null : parse(token);
	}

	private Tree<String> parse(String token) throws IOException {
		if (token.equals(")"))
			throw new IOException("Unexpected )");
		if (!token.equals("("))
			return new Tree<String>(token);
		String label = token();
		if (label == null)
			throw new IOException("Unexpected end of input");
		List<Tree<String>> children = new ArrayList<Tree<String>>();
		if (label.equals("(")) {
			children.add(parse(label));
			label = "";
		} else if (label.equals(")"))
			return new Tree<String>("", children);
		for (String t = token(); !")".equals(t); t = token()) {
			if (t == null)
				throw new IOException("Unexpected end of input");
			children.add(parse(t));
		}
		return new Tree<String>(label, children);
	}

	/** "(", ")", an atom, or null at the end of the input. */
	private String token() throws IOException {
		int c = in.read();
		while (c != -1 && Character.isWhitespace(c))
			c = in.read();
		if (c == -1)
			return null;
		if (c == '(' || c == ')')
			return String.valueOf((char) c);
		StringBuilder atom = new StringBuilder();
		while (c != -1 && c != '(' && c != ')' && !Character.isWhitespace(c)) {
			atom.append((char) c);
			c = in.read();
		}
		if (c != -1)
			in.unread(c);
		return atom.toString();
	}
}
