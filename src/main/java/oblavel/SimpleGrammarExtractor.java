/*
 * Reads trees from the first argument's file, builds a grammar index and reports its nonterminal
 * count.
 */
package oblavel;

import java.io.IOException;

import nuts.util.Trees;

public class SimpleGrammarExtractor {
  public static void main(String [] args) throws IOException {
    Grammar.GrammarIndex index = Grammar.loadGrammarIndex(Trees.readTrees(args[0]));
    System.err.println("Grammar index created: " + index.nNonTerm() + " non terminals");
  }
}
