package goblin;

import nuts.lispparser.LispParser;
import nuts.util.Tree;

/**
 * Helpers that prepare trees and data for the samplers.
 */
public class DataPrepUtils {

	/**
	 * Parses a Lisp-style tree such as "(a (b d e) c)": the first token of each list is the node
	 * label, the others its children.
	 */
	public static Tree<String> lisp2tree(String lisp) {
		try {
			return new LispParser(lisp).parse();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
