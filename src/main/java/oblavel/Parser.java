/*
 * Finds the highest-scoring derivation of a token sequence under a weighted grammar that has one
 * untyped nonterminal, and samples sentences from that grammar. loadParser fills the rule scores
 * from a tab-separated file. parse then fills two memo tables keyed by subsequence, and
 * derivationString reads them back, so derivationString must follow parse on the same sentence. A
 * derivation scores the product of its rule scores, and a rule absent from the grammar scores 0.
 * sample instead draws rules at random by score and expands each nonterminal recursively.
 */
package oblavel;

import fig.basic.Pair;
import fig.prob.SampleUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import nuts.io.IO;
import nuts.util.EasyFormat;
import nuts.util.MathUtils;

public class Parser {
  /**
   * Weight of each known rule; score() treats any rule missing here as weight 0.
   */
  private Map<Rule,Double> ruleScores;
  /**
   * Best derivation score per subsequence, rebuilt on each parse call; keys are subList views of
   * the sentence, matched by list content.
   */
  private Map<List<String>,Double> bestScores;
  /**
   * Winning rule for each subsequence in bestScores, with the spans its nonterminals covered.
   */
  private Map<List<String>,AppliedRule> bestRules;
  /**
   * Each line must hold exactly a score and a rule separated by one tab, e.g. "0.5\ta X b"; any
   * other field count throws, and a rule repeated later overwrites the earlier score.
   */
  public static Parser loadParser(String path) throws NumberFormatException, IOException {
    Parser parser = new Parser();
    parser.ruleScores = new HashMap<Rule, Double>();
    for(String l : IO.i(path)) {
      String [] parse = l.split("\\t");
      if(parse.length != 2) throw new RuntimeException();
      double score = Double.parseDouble(parse[0]);
      Rule rule = Rule.parse(parse[1]);
      parser.ruleScores.put(rule, score);
    }
    return parser;
  }
  @Override
  public String toString() {
    // Writes one line per rule in the score-tab-rule layout that loadParser reads, in HashMap
    // iteration order.
    StringBuilder b = new StringBuilder();
    for(Rule r : ruleScores.keySet()) {
      b.append(EasyFormat.fmt(ruleScores.get(r)));
      b.append("\t");
      b.append(r.toString());
      b.append("\n");
    }
    return b.toString();
  }
  /**
   * Returns the best product of rule scores over all derivations of sentence, or 0 when none
   * exists; the memo tables are replaced here, so results of earlier parses are lost.
   */
  public double parse(List<String> sentence) {
    bestScores = new HashMap<List<String>, Double>();
    bestRules = new HashMap<List<String>, AppliedRule>();
    recurse(sentence);
    return bestScores.get(sentence);
  }
  /**
   * Prints each chosen rule's terminals, with the bracketed derivation of the covered span in
   * place of each nonterminal, then the subtree score; seq must have been reached by the latest
   * parse, otherwise no rule is found for it.
   */
  public StringBuilder derivationString(List<String> seq) {
    StringBuilder b = new StringBuilder();
    AppliedRule bestRule = bestRules.get(seq);
    List<String> listRep = bestRule.rule.getListRep();
    double score = bestScores.get(seq);
    b.append("(");
    int nonTermIndex = 0;
    for(String item : listRep) {
      if(item != null) b.append(item); 
      else {
        // The first nonterminal maps to span [l, m) and the second to [p, q); recurse never builds
        // a rule with a third, so that case throws.
        if(nonTermIndex == 0) b.append(derivationString(seq.subList(bestRule.l, bestRule.m)));
        else if(nonTermIndex == 1) b.append(derivationString(seq.subList(bestRule.p, bestRule.q)));
        else throw new RuntimeException();
        nonTermIndex++;
      }
      b.append(" ");
    }
    b.append(": " + EasyFormat.fmt(score) + ")");
    return b;
  }
  // Memoized best derivation score of seq, trying rules with zero, one or two nonterminal spans
  private double recurse(List<String> seq) {
    if(bestScores.containsKey(seq)) return bestScores.get(seq);
    // Held at 0 until every candidate is tried, so a rule that is a single nonterminal recursing on
    // the whole of seq scores 0 instead of recursing forever.
    bestScores.put(seq, 0.0);
    // The rule equal to seq with no nonterminals is the first candidate; if nothing beats it, it
    // stays the winner even at score 0, and derivationString then prints seq as plain terminals.
    AppliedRule argMax = new AppliedRule(rule(seq));
    double max = score(argMax.rule);
    for(int l=0; l < seq.size(); l++) {
      for(int m=l+1; m <= seq.size(); m++) {
        Rule rule = rule(seq, l, m);
        double current = score(rule);
        // Recursion is skipped for unknown rules because their product stays 0 anyway, which also
        // keeps unused spans out of the memo.
        if(current > 0)
          current *= recurse(seq.subList(l,m));
        // Strict comparison keeps the earliest candidate among equal scores.
        if(current > max) {
          max = current;
          argMax = new AppliedRule(rule, l, m);
        }
      }
    }
    // The first span ends at most at size-1 and the second starts at m or later, so the spans can
    // touch but never overlap.
    for(int l = 0; l < seq.size()-1; l++) {
      for(int m=l+1; m <= seq.size()-1; m++) {
        for(int p=m; p < seq.size(); p++) {
          for(int q=p+1; q <= seq.size(); q++) {
            Rule rule = rule(seq, l, m, p, q);
            double current = score(rule);
            if(current > 0)
              current *= recurse(seq.subList(l, m));
            // Skips the second span once the first has already driven the product to 0.
            if(current > 0)
              current *= recurse(seq.subList(p, q));
            if(current > max) {
              max = current;
              argMax = new AppliedRule(rule, l, m, p, q);
            }
          }
        }
      }
    }
    // The maximum replaces the 0 held above only after every candidate has been tried.
    bestScores.put(seq, max);
    bestRules.put(seq, argMax);
    return max;
  }
  private double score(Rule key) {
    if(!ruleScores.containsKey(key)) return 0;
    return ruleScores.get(key);
  }
  private Rule rule(List<String> seq) {
    return new Rule(seq);
  }
  // Replaces the span [l, m) with a single nonterminal
  private Rule rule(List<String> seq, int l, int m) {
    // Example: seq [a, b, c, d] with l=1, m=3 yields [a, null, d].
    assert l < m && l >= 0 && m <= seq.size();
    List<String> key = new ArrayList<String>();
    for(int i=0; i<seq.size(); ++i) {
      if(i < l || i >= m)
        key.add(seq.get(i));
      else {
        if(i == l)
          key.add(null);
      }
    }
    return new Rule(key);
  }
  // Replaces the spans [l, m) and [p, q) with one nonterminal each
  private Rule rule(List<String> seq, int l, int m, int p, int q) {
    // Example: seq [a, b, c, d] with l=0, m=1, p=2, q=4 yields [null, b, null].
    assert l >= 0 && l < m && m <= p && p < q && q <= seq.size();
    List<String> key = new ArrayList<String>();
    for(int i = 0; i < seq.size(); ++i) {
      if((i < l || (i >= m && i < p) || i >= q))
        key.add(seq.get(i));
      else {
        if(i == l || i == p)
          key.add(null);
      }
    }
    return new Rule(key);
  }
  /**
   * Records the winning rule for a subsequence and the spans its nonterminals covered; unused
   * indices stay -1.
   */
  public static class AppliedRule {
    private Rule rule;
    private AppliedRule(Rule rule) {
      this.rule = rule;
    }
    private AppliedRule(Rule rule, int l, int m) {
      this.rule = rule;
      this.l = l;
      this.m = m;
    }
    private AppliedRule(Rule rule, int l, int m, int p, int q) {
      this.rule = rule;
      this.l = l;
      this.m = m;
      this.p = p;
      this.q = q;
    }
    private int l = -1, m = -1, p = -1, q = -1;
  }
  public static void main(String [] args) throws NumberFormatException, IOException {
    // Samples ten sentences, parses each, and prints a line of '!' when the optimal score is below
    // the sampled one and '*' when above; equal scores print neither.
    Parser parser = Parser.loadParser("test/grammar2");
    Random rand = new Random();
    for(int i = 0; i < 10; ++i) {
      Pair<List<String>,Double> sample = parser.sample(rand);
      System.out.println("Sentence: " + sample.getFirst());
      System.out.println("Sampled score: " + sample.getSecond());
      double bestScore = parser.parse(sample.getFirst());
      System.out.println("Optimal score: " + bestScore);
      System.out.println("Optimal derivation: " + parser.derivationString(sample.getFirst()));
      if(bestScore < sample.getSecond()) System.out.println("!!!!!!!!!");
      if(bestScore > sample.getSecond()) System.out.println("*********");
    }
  }
  /**
   * Rule list and parallel weights, built on the first sample call and reused after.
   */
  private List<Rule> listOfRules = null;
  private double [] prs;
  public Pair<List<String>, Double> sample(Random rand) {
    if(listOfRules == null) {
      listOfRules = new ArrayList<Rule>();
      listOfRules.addAll(ruleScores.keySet());
      prs = new double[listOfRules.size()];
      for(int i=0; i<prs.length;++i) prs[i] = ruleScores.get(listOfRules.get(i));
      // The rule scores must pass MathUtils.isProb as one distribution, otherwise sampling throws.
      if(!MathUtils.isProb(prs)) throw new RuntimeException();
    }
    Rule sample = listOfRules.get(SampleUtils.sampleMultinomial(rand, prs));
    double score = ruleScores.get(sample);
    List<String> result = new ArrayList<String>();
    for(String item : sample.getListRep()) {
      if(item != null) 
        result.add(item);
      else {
        // Each nonterminal expands by a fresh draw over all rules, and scores multiply, e.g. rule
        // "X b" at 0.5 with X drawn as "a" at 0.3 gives [a, b] with 0.15.
        Pair<List<String>, Double> recursion = sample(rand);
        result.addAll(recursion.getFirst());
        score *= recursion.getSecond();
      }
    }
    return new Pair<List<String>, Double>(result, score);
  }
  /**
   * Token list in which null marks the nonterminal; equality and hashing go by list content, so
   * rules built during parsing match rules read from file.
   */
  public static class Rule {
    private final List<String> rule;
    public static final String nonTerm = "X";
    public Rule(List<String> rule) {
      // Copies the input so later changes to the caller's list cannot alter this rule's hash while
      // it is a map key.
      this.rule = new ArrayList<String>();
      for(String i : rule) this.rule.add(i);
    }
    public int getNumberOfNonTerminals() {
      int numbNT = 0;
      for(String ruleToken : rule)
        if(ruleToken == null)
          numbNT++;
      return numbNT;
    }
    public List<String> getListRep() {
      return Collections.unmodifiableList(rule);
    }
    public static Rule parse(String description) {
      String [] tokens = description.split("\\s+");
      List<String> rule = new ArrayList<String>();
      if(tokens.length == 0) throw new RuntimeException();
      for(String token : tokens) {
        // The token "X" becomes null, e.g. "a X b" parses to [a, null, b].
        if(token.equals(nonTerm))
          rule.add(null);
        else
          rule.add(token);
      }
      return new Rule(rule);
    }
    @Override
    public String toString() {
      // Inverse of parse: nulls are written back as "X", tokens joined by single spaces.
      StringBuilder b = new StringBuilder();
      for(int i=0; i<rule.size();++i) {
        String item = rule.get(i);
        if(item == null)
          b.append(nonTerm);
        else
          b.append(item);
        if(i != rule.size()-1)
          b.append(" ");
      }
      return b.toString();
    }
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null) return false;
      if (!(o instanceof Rule)) return false;

      Rule other = (Rule) o;
      if (rule != null ? !rule.equals(other.rule) : other.rule != null) return false;
      return true;
    }
    @Override
    public int hashCode() {
      int hashCode = rule != null ? rule.hashCode() : 0;
      return hashCode;
    }
  }
}
