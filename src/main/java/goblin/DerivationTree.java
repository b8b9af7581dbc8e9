package goblin;

import fig.basic.IOUtils;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import nuts.util.Arbre;

import pepper.Edit;
import pepper.editmodel.Utils;

/**
 * Trees of words linked by derivations: each node holds a language, its word and the alignment of
 * that word to its parent's word.
 */
public class DerivationTree {

	public static Arbre<DerivationNode> findNodeByLangName(Arbre<DerivationNode> tree, Taxon lang) {
		for (Arbre<DerivationNode> node : tree.nodes())
			if (node.getContents().getLanguage().equals(lang))
				return node;
		throw new RuntimeException("Language not in the tree: " + lang);
	}

	public static Arbre<LineagedNode> findLineagedNodeByLangName(Arbre<LineagedNode> tree, Taxon lang) {
		for (Arbre<LineagedNode> node : tree.nodes())
			if (node.getContents().getDerivationNode().getLanguage().equals(lang))
				return node;
		throw new RuntimeException("Language not in the tree: " + lang);
	}

	/**
	 * The same tree with every node given the window of its whole word (end boundary included).
	 */
	public static Arbre<LineagedNode> fullLineage(Arbre<DerivationNode> tree) {
		DerivationNode node = tree.getContents();
		Arbre<LineagedNode> result = new Arbre<LineagedNode>(
				new LineagedNode(node, new Window(0, node.getWord().length())));
		for (Arbre<DerivationNode> child : tree.getChildren())
			result.addLeaves(fullLineage(child));
		return result;
	}

	/**
	 * Drops the windows.
	 */
	public static Arbre<DerivationNode> derivation(Arbre<LineagedNode> tree) {
		Arbre<DerivationNode> result = new Arbre<DerivationNode>(tree.getContents().getDerivationNode());
		for (Arbre<LineagedNode> child : tree.getChildren())
			result.addLeaves(derivation(child));
		return result;
	}

	public static void saveDerivation(List<Arbre<DerivationNode>> derivations, String path) throws IOException {
		ObjectOutputStream oos = IOUtils.openBinOut(path);
		oos.writeObject(derivations);
		oos.close();
	}

	public static final class DerivationNode implements Serializable {
		private static final long serialVersionUID = 1L;
		private final Taxon language;
		private final String word;
		private final Derivation derivation;

		/**
		 * word is null when unobserved; derivation is null at the root or before any alignment.
		 */
		public DerivationNode(Taxon language, String word, Derivation derivation) {
			this.language = language;
			this.word = word;
			this.derivation = derivation;
		}

		public DerivationNode(Taxon language, String word) {
			this(language, word, null);
		}

		public Taxon getLanguage() { return language; }
		public String getWord() { return word; }
		public Derivation getDerivation() { return derivation; }

		@Override
		public String toString() {
			return language + ":" + (word == null ? "?" : word);
		}
	}

	/**
	 * Alignment of the current word to its ancestor word: ancestors[i] is the position in the
	 * ancestor word of the parent of character i, or -1 if character i was inserted. Links never
	 * cross.
	 */
	public static final class Derivation implements Serializable {
		private static final long serialVersionUID = 1L;
		private final int[] ancestors;
		private final String ancestorWord;
		private final String currentWord;

		public Derivation(int[] ancestors, String ancestorWord, String currentWord) {
			this.ancestors = ancestors;
			this.ancestorWord = ancestorWord;
			this.currentWord = currentWord;
		}

		public String getAncestorWord() { return ancestorWord; }
		public String getCurrentWord() { return currentWord; }

		public boolean hasAncestor(int i) {
			return ancestors[i] != -1;
		}

		public int ancestor(int i) {
			return ancestors[i];
		}

		/**
		 * The same links seen from the ancestor: in the result, ancestor(tp) is the position of the
		 * descendant of ancestor character tp, and hasAncestor(tp) is false when tp was deleted.
		 */
		public Derivation invert() {
			int[] result = new int[ancestorWord.length()];
			Arrays.fill(result, -1);
			for (int i = ancestors.length - 1; i >= 0; i--)
				if (hasAncestor(i))
					result[ancestors[i]] = i;
			return new Derivation(result, currentWord, ancestorWord);
		}

		/**
		 * The ancestor positions between the nearest linked characters on each side of the window
		 * of the current word: the ancestors of the window's characters and the deleted ancestor
		 * characters among them.
		 */
		public Window project(Window currentWindow) {
			int left = 0;
			for (int i = Math.min(currentWindow.left, ancestors.length) - 1; i >= 0; i--)
				if (hasAncestor(i)) {
					left = ancestor(i) + 1;
					break;
				}
			int right = ancestorWord.length() - 1;
			for (int i = Math.max(currentWindow.right + 1, 0); i < ancestors.length; i++)
				if (hasAncestor(i)) {
					right = ancestor(i) - 1;
					break;
				}
			return new Window(left, right);
		}

		/**
		 * The ancestor word above the current word, '-' marking insertions and deletions.
		 */
		public String alignmentToString() {
			StringBuilder top = new StringBuilder(), bottom = new StringBuilder();
			int tp = 0;
			for (int bp = 0; bp <= ancestors.length; bp++) {
				int until = bp == ancestors.length ? ancestorWord.length() : (hasAncestor(bp) ? ancestor(bp) : tp);
				for (; tp < until; tp++) {
					top.append(ancestorWord.charAt(tp));
					bottom.append('-');
				}
				if (bp == ancestors.length)
					break;
				top.append(hasAncestor(bp) ? ancestorWord.charAt(tp++) : '-');
				bottom.append(currentWord.charAt(bp));
			}
			return top + "\n" + bottom;
		}

		@Override
		public String toString() {
			return ancestorWord + " -> " + currentWord + " " + Arrays.toString(ancestors) + "\n" + alignmentToString();
		}

		/**
		 * One edit per ancestor character: a deletion links nothing, a substitution links its
		 * output, and a fission links the output that copies x (y when both do) and inserts the
		 * other.
		 */
		public static Derivation editList2Derivation(List<Edit> edits) {
			String bottom = Utils.bottomWord(edits);
			int[] ancestors = new int[bottom.length()];
			int bp = 0;
			for (int tp = 0; tp < edits.size(); tp++) {
				Edit edit = edits.get(tp);
				if (edit.isSubstitution()) {
					ancestors[bp++] = tp;
				} else if (edit.isFission()) {
					boolean first = edit.x == edit.y;
					ancestors[bp++] = first ? tp : -1;
					ancestors[bp++] = first ? -1 : tp;
				}
			}
			return new Derivation(ancestors, Utils.topWord(edits), bottom);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Derivation)) return false;
			Derivation other = (Derivation) o;
			return Arrays.equals(ancestors, other.ancestors) && ancestorWord.equals(other.ancestorWord)
					&& currentWord.equals(other.currentWord);
		}

		@Override
		public int hashCode() {
			return 31 * (31 * Arrays.hashCode(ancestors) + ancestorWord.hashCode()) + currentWord.hashCode();
		}
	}

	/**
	 * The positions left..right (both included) of a word.
	 */
	public static final class Window implements Serializable {
		private static final long serialVersionUID = 1L;
		public final int left, right;

		public Window(int left, int right) {
			this.left = left;
			this.right = right;
		}

		public boolean contains(int pos) {
			return left <= pos && pos <= right;
		}

		/**
		 * Widened by delta positions on each side, kept within 0..wordLength.
		 */
		public Window enlarge(int wordLength, double delta) {
			int d = (int) Math.ceil(delta);
			return new Window(Math.max(0, left - d), Math.min(wordLength, right + d));
		}

		/**
		 * The word with the window in brackets, e.g. "ab[ca]b".
		 */
		public String toString(String word) {
			int l = Math.min(Math.max(left, 0), word.length());
			int r = Math.min(Math.max(right + 1, l), word.length());
			return word.substring(0, l) + "[" + word.substring(l, r) + "]" + word.substring(r);
		}
	}

	public static final class LineagedNode implements Serializable {
		private static final long serialVersionUID = 1L;
		private final DerivationNode derivationNode;
		private final Window window;

		public LineagedNode(DerivationNode derivationNode, Window window) {
			this.derivationNode = derivationNode;
			this.window = window;
		}

		public DerivationNode getDerivationNode() { return derivationNode; }
		public Window getWindow() { return window; }
	}
}
