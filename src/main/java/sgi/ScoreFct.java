/*
 * Scores synchronous rules, each made of two treelets plus an identity or swap pairing of their
 * non-terminals. Treelets are cut from string trees by extractRuleTreelet, which turns labels into
 * integer codes through two indexers that grow as labels are seen. Terminals get indexes of zero
 * or more, and non-terminals get negative codes. Each treelet is then stored as a flat bracketed
 * int array that serves as its identity. The collapsed DP subclass keeps fractional rule counts,
 * bucketed by the pair of root non-terminals. It scores a rule by mixing those counts with a prior
 * built from treelet sizes.
 */
package sgi;

import fig.basic.Option;

import goblin.DataPrepUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nuts.util.Counter;
import nuts.util.Indexer;
import nuts.util.Tree;

/**
 * Scores rules made of two treelets.
 */
public abstract class ScoreFct {
  /**
   * Both indexers are shared with the caller and are added to by terminal(String) and
   * nonTerm(String).
   */
  private final Indexer<String> terminalIndexer;
  private final Indexer<String> nonTerminalIndexer;
  public abstract double score(Rule r);
  
  public ScoreFct(Indexer<String> terminalIndexer, Indexer<String> nonTerminalIndexer){
    this.terminalIndexer = terminalIndexer;
    this.nonTerminalIndexer = nonTerminalIndexer;
  }
  

  /**Collapsed, smoothed Dirichlet process over rules.
   */
    public static final class CollapsedDPScoreFct extends ScoreFct {
    // *** PRIOR PARAMS
    @Option
    static private double prior0NonTerm = 1.0/3;
    @Option
    static private double prior1NonTerm = 1.0/3;
    @Option
    static private double geometricLexParam = 0.9;
    @Option
    static private double priorSwap = 0.1;

    /**Concentration parameter*/
    @Option
    static private double alpha0 = 100000;

    /**Probability of a terminal under the unigram model*/
    private final double termUnigramPr;

    /**
     * Indexed by the first side's root index, then the second side's. Each cell is the sum of all
     * coefficients added to the matching cell of counts.
     */
    private double[][] totalCounts; // may hold fractional counts

    private Counter<Rule>[][] counts;

    /**
     * Each match adds coeff to its rule's count and to its root pair's total. A negative coeff can
     * take earlier additions back out.
     */
    public final void update(List<HierarchicalAligner.RuleMatch> rules, double coeff) {
      for(HierarchicalAligner.RuleMatch ruleMatch: rules){
        Rule r = ruleMatch.getRule();
        int lhsCode1 = r.lang1.lhsCode();
        int lhsCode2 = r.lang2.lhsCode();
        this.totalCounts[lhsCode1][lhsCode2] += coeff;
        this.counts[lhsCode1][lhsCode2].incrementCount(r, coeff);
      }
    }

    /**
     * Returns (count + alpha0*prior)/(total + alpha0). For an unseen rule with an empty bucket
     * this is just the prior. The prior's weight shrinks as the bucket's total grows.
     */
    @Override
    public final double score(Rule r) {
      int lhsCode1 = r.lang1.lhsCode();
      int lhsCode2 = r.lang2.lhsCode();
      final double count = counts[lhsCode1][lhsCode2].getCount(r);
      final double totalCount = totalCounts[r.lang1.lhsCode()][r.lang2
          .lhsCode()];
      
      return (count + this.alpha0*this.prior(r))
          /(totalCount+this.alpha0);
    }

    /**
     * Multiplies a prior on the number of non-terminals by a geometric length term over both
     * sides' terminals. Example: with no non-terminals, 2 terminals and termUnigramPr p, the
     * result is 1/3 * p^2 * 0.1^2 * 0.9.
     */
    final private double prior(Rule r) {
      // *** TREELET SIZE MODEL
      double result = 1;
      if(r.lang1.nNonTerm==0){
        result*=this.prior0NonTerm;
      }
      else if(r.lang1.nNonTerm==1){
        result*=this.prior1NonTerm;
      }
      else if(r.lang1.nNonTerm==2){
        result*=(1-this.prior0NonTerm-this.prior1NonTerm);
        // Swap against identity is weighed only for two non-terminals; with fewer, the two
        // bijections cannot be told apart.
        result*= (r.bijection==swap)
            ? priorSwap
            : (1-priorSwap);
      }
      else { // >= 3 NTs not handled
        throw new RuntimeException(r.toString());
      }
      
      int totalLexLen = r.lang1.getNTerm()+r.lang2.getNTerm();
      result *= Math.pow(this.termUnigramPr, totalLexLen);
      result *= Math.pow(1-this.geometricLexParam, totalLexLen);
      result *= this.geometricLexParam;
    
     return result;
    }

    /**
     * termUnigramPr and the count arrays are sized by the non-terminal indexer's size at the time
     * of construction.
     */
    public CollapsedDPScoreFct(Indexer<String> terminalIndexer,
        Indexer<String> nonTerminalIndexer) {
      super(terminalIndexer, nonTerminalIndexer);      
      int nNonTerm = nonTerminalIndexer.size();
      this.termUnigramPr = 1.0/nNonTerm;
      this.totalCounts = new double[nNonTerm][nNonTerm];
      this.counts = new Counter[nNonTerm][nNonTerm];
      for(int i = 0;  i < nNonTerm;  i++){
        for(int j = 0;  j < nNonTerm;  j++){          
          this.counts[i][j] = new Counter<Rule>();
        }
      }

    }

  }

  public static class UniformScoreFct extends ScoreFct {

    public UniformScoreFct(Indexer<String> terminalIndexer,
        Indexer<String> nonTerminalIndexer) {
      super(terminalIndexer, nonTerminalIndexer);
    }

    @Override
    public double score(Rule r) {
      return 1.0;
    }
  }

  /**Convenience structure to hold two treelets
   * and the bijection between their non terminals.
   * 
   */
  public static class Rule{
    private final RuleTreelet lang1;    
    private final RuleTreelet lang2;
    private final Bijection bijection;

    public Rule(RuleTreelet lang1, RuleTreelet lang2, Bijection bijection){
      // The root is not counted in nNonTerm, so the two sides must have the same number of
      // non-terminal leaves.
      assert lang1 != null && lang2 != null && bijection != null
          && lang1.nNonTerm == lang2.nNonTerm;
      this.lang1 = lang1;
      this.lang2 = lang2;
      this.bijection = bijection;
    }
    
    @Override
    public boolean equals(Object o) {
      Rule other = (Rule) o;
      if(!lang1.equals(other.lang1))
        return false;
      // Bijections are compared by reference, because identity and swap are single shared
      // instances.
      if(bijection!=other.bijection)
        return false;
      if(!lang2.equals(other.lang2))
        return false;
      return true;
    }
    @Override
    public int hashCode() {
      int hashCode = lang1.hashCode();
      hashCode = 29 * hashCode + bijection.hashCode();
      hashCode = 29 * hashCode + lang2.hashCode();
      return hashCode;
    }
    
    @Override
    public String toString(){
      return this.lang1+" ||| "+this.lang2+(this.bijection==swap ? " ||| SWAPPED" : "");
    }
    
  }
  
  /**A treelet stored as its canonical linearization.
   */
  public class RuleTreelet{
    /**
     * The treelet's root code comes first, followed by a "( label )" group for each leaf, in
     * left-to-right order. This array alone decides equality and the hash.
     */
    private final int[] canonicalLinearization;
    private final int cachedHash;
    public int getNTerm(){
      return this.nTerm;
    }
    public int getNNonTerm(){
      return this.nNonTerm;
    }
    private int nTerm = 0;
    private int nNonTerm = 0;
    
    public int lhsCode(){
      // Converts the root's negative code back to a non-terminal indexer index, which is used as a
      // row or column in the count arrays.
      return convertNonTerm(this.canonicalLinearization[0]);
    }
    
    private RuleTreelet(Tree<Integer> treelet){
      List<Integer> canLinList = new ArrayList<Integer>();
      canonicalLinearization(treelet, canLinList);
      // The outer parentheses are dropped. Example: ( a ( d ) ( f ) ( g ) ( c ) ) becomes a ( d )
      // ( f ) ( g ) ( c ). That gives nTerm 3 and nNonTerm 2 before the root is removed.
      this.canonicalLinearization = new int[canLinList.size()-2];// outer parentheses clipped
      for(int i = 1;  i < canLinList.size()-1;  i++){
        int current = canLinList.get(i);
        this.canonicalLinearization[i-1] = current;        
        if(isNonTerm(current))
          this.nNonTerm++;
        if(isTerminal(current))
          this.nTerm++;
      }
      // The root was counted by the loop above, so it is taken off here. nNonTerm then counts only
      // the non-terminal leaves.
      this.nNonTerm--;// root
      this.cachedHash = Arrays.hashCode(this.canonicalLinearization);
    }
    
    @Override
    public boolean equals(Object o) {
      // The cast throws ClassCastException for an argument of any other type.
      RuleTreelet other = (RuleTreelet) o;
      //Assumes all other settings of rules are based on this string
      return Arrays.equals(this.canonicalLinearization, other.canonicalLinearization);
    }
    
    @Override
    public int hashCode() {       
      return cachedHash;
    }
    
    @Override
    public String toString(){
      StringBuilder result = new StringBuilder();
      result.append("(");
      for(int i = 0;  i < this.canonicalLinearization.length;  i++){
        int current = this.canonicalLinearization[i];
        // The parentheses are skipped, so the output is flat: "(a d f g c )" for the example
        // treelet.
        if(current==leftParenthesis || current==rightParenthesis)
          continue;
        if(isTerminal(current)){
          result.append(terminal(current)+" ");
        }
        else if(isNonTerm(current)){
          result.append(nonTerm(current)+" ");
        }
        else throw new RuntimeException();
      }result.append(")");
      return result.toString();
    }
    
  }
  
  private boolean isTerminal(int current){
    // The parenthesis markers are Integer.MIN_VALUE and Integer.MAX_VALUE, so they are kept out of
    // both ranges.
    if(current >= 0 && current != leftParenthesis && current != rightParenthesis)
      return true;
    else return false;
  }
  private boolean isNonTerm(int current){
    if(current < 0 && current != leftParenthesis && current != rightParenthesis)
      return true;
    else return false;
  }
  private String terminal(int current){
    assert isTerminal(current);
    return this.terminalIndexer.i2o(current);
  }
  private String nonTerm(int current){
    assert isNonTerm(current);
    return this.nonTerminalIndexer.i2o(this.convertNonTerm(current));
  }
  /**
   * Maps index 0 to -1, index 1 to -2, and so on. It is its own inverse, so the same call decodes
   * a code back to an index.
   */
  private int convertNonTerm(int x) {
    // maps non-terminal indices to negative codes and back
    return -x - 1;
  }
  /**
   * Unknown labels are added to the indexer, so this never fails on new input but does grow the
   * shared indexer.
   */
  private int terminal(String terminal){
    if(!terminalIndexer.containsObject(terminal))
        this.terminalIndexer.addToIndex(terminal);
    return this.terminalIndexer.o2i(terminal);
  }
  private int nonTerm(String nonTerm){
    if(!nonTerminalIndexer.containsObject(nonTerm))
    this.nonTerminalIndexer.addToIndex(nonTerm);
    return this.convertNonTerm(this.nonTerminalIndexer.o2i(nonTerm));
  }
  private static final int leftParenthesis = Integer.MIN_VALUE;
  private static final int rightParenthesis = Integer.MAX_VALUE;

  /**Just a recursive function that adds appropriate symbols to an array list.*/
  private static void canonicalLinearization(Tree<Integer> treelet, List<Integer> currentList){
    // Pre-order output: every node becomes "(", its label, its children's groups, then ")".
    currentList.add(leftParenthesis);
    currentList.add(treelet.getLabel());
    for(Tree<Integer> child: treelet.getChildren()){
      canonicalLinearization(child, currentList);
    }
    currentList.add(rightParenthesis);
  }
  
  /**Tells how the non terminals of the two sides of a rule correspond:
   * identity or swap.
   */
  public static class Bijection{
    
  }
  public static final Bijection identity = new Bijection();
  public static final Bijection swap = new Bijection();

  /*Extracts the treelet rooted at tree, with the given children
   * as non-terminal leaves.*/
  public RuleTreelet extractRuleTreelet(Tree<String> tree, List<Tree<String>> children){
    // The outermost call treats the root as the left-hand side, so it always returns exactly one
    // tree.
    Tree<Integer> result =
        extractRuleTreelet(tree, children, true).get(0);
    assert consistent(tree, children, result);
    
    return new RuleTreelet(result);
  }
  
  /**
   * Checks leaf counts. Example: root a with yield d f g h i (5) and child c with yield h i (2)
   * gives 5 - 2 + 1 = 4 leaves: d f g c.
   */
  private boolean consistent(Tree tree, List<Tree<String>> children, Tree out){
    // test to make sure tree contains only treelet, children
    final int totalSize = tree.getYield().size();
    final int outSize = out.getYield().size();
    int childrenSizes = 0;
    for(Tree<String> child: children)
      childrenSizes+=child.getYield().size();
    if(outSize!=totalSize-childrenSizes+children.size())
      throw new RuntimeException();
    return true;

  }

  @SuppressWarnings("unused")
  private List<Tree<Integer>> extractRuleTreelet(Tree<String> tree, List<Tree<String>> children, boolean isLhs){
    final String label = tree.getLabel();
    final boolean isTerminal = tree.isLeaf();
    // Subtrees are matched with List.contains, which uses Tree.equals.
    final boolean isNonTerminal = children.contains(tree) || isLhs;
    final boolean isCollapsed = !isTerminal && !isNonTerminal;   
    List<Tree<Integer>> recursion = null;
    // Only the root and collapsed nodes recurse. Nodes in children become bare leaves, so their
    // subtrees are left out.
    if(isCollapsed || isLhs){
      recursion = new ArrayList<Tree<Integer>>();
      for(Tree<String> child: tree.getChildren())
        recursion.addAll(extractRuleTreelet(child, children, false));
    }
    if(isTerminal){
      return Collections.singletonList(new Tree<Integer>(terminal(label)));
    }
    if(isNonTerminal){
      int code = nonTerm(label);
      if(isLhs)
        return Collections.singletonList(new Tree<Integer>(code, recursion));
      else
        return Collections.singletonList(new Tree<Integer>(code));
    }else if(isCollapsed){ // return collapsed into a list
      return recursion;
    }else{
      throw new RuntimeException();
    }
  }
  
  private static Set<String> childrenHeads(List<Tree<String>> children){
    Set<String> result = new HashSet<String>();
    for(Tree<String> child: children)
      result.add(child.getLabel());
    return result;
  }

  /**
   * Demo: cutting the tree at subtree c gives the treelet a over d, f, g and the non-terminal leaf
   * c.
   */
  public static void main(String [] args){
    ScoreFct scoreFct = new CollapsedDPScoreFct(new Indexer<String>(), new Indexer<String>());
    @SuppressWarnings("unchecked")
    Tree<String> tree = DataPrepUtils.lisp2tree("(a (b d (e f g)) (c h i))");
    Tree<String> st1 = tree.getChildren().get(0).getChildren().get(1);
    Tree<String> st2 = tree.getChildren().get(1);
    List<Tree<String>> sts = Arrays.asList(st2);
    System.out.println("full:"+tree.toString());
    System.out.println("s trs:"+sts);
    RuleTreelet ruletreelet = scoreFct.extractRuleTreelet(tree, sts);
    System.out.println(ruletreelet);
  }
}
