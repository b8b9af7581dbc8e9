package oblavel;

import nuts.util.Indexer;
import nuts.util.Tree;

/**
 * Grammar information read off a treebank.
 */
public class Grammar {
  /**
   * Indexes the nonterminal (internal node) labels of the trees.
   */
  public static GrammarIndex loadGrammarIndex(Iterable<Tree<String>> trees) {
    GrammarIndex index = new GrammarIndex();
    for(Tree<String> tree : trees) index.add(tree);
    return index;
  }
  public static class GrammarIndex {
    private final Indexer<String> nonTerms = new Indexer<String>();
    private void add(Tree<String> tree) {
      if(tree.isLeaf()) return;
      nonTerms.addToIndex(tree.getLabel());
      for(Tree<String> child : tree.getChildren()) add(child);
    }
    public int nNonTerm() {
      return nonTerms.size();
    }
  }
}
