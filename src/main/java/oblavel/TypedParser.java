/*
 * Finds and samples derivations like an untyped parser, but each nonterminal carries an integer
 * type and each rule a left-hand type. loadParser reads the rules and records the largest
 * left-hand type, which bounds the child types that recurse tries. parse starts at type 0 and
 * fills memo tables keyed by subsequence and type, which derivationString then reads, so it must
 * follow parse. sample draws only among rules whose left-hand type matches the requested one.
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
import nuts.util.Counter;
import nuts.util.EasyFormat;
import nuts.util.MathUtils;

public class TypedParser {
  private Map<TypedRule,Double> ruleScores;
  /**
   * Largest left-hand type among the loaded rules; recurse tries child types 0 through this value.
   */
  private int maxNonTermIndex = 0;
  /**
   * Best score per pair of subsequence and root type, rebuilt on each parse call.
   */
  private Map<Pair<List<String>,Integer>,Double> bestScores;
  /**
   * Winning rule and covered spans for each key in bestScores.
   */
  private Map<Pair<List<String>,Integer>,AppliedRule> bestRules;
  /**
   * Each line must be a score, one tab, then a rule such as "0.4\tX0 -> a X1"; any other field
   * count throws.
   */
  public static TypedParser loadParser(String path) throws NumberFormatException, IOException {
    TypedParser parser = new TypedParser();
    parser.ruleScores = new HashMap<TypedRule, Double>();
    for(String l : IO.i(path)) {
      String [] parse = l.split("\\t");
      if(parse.length != 2) throw new RuntimeException();
      double score = Double.parseDouble(parse[0]);
      TypedRule rule = TypedRule.parse(parse[1]);
      if(parser.maxNonTermIndex < rule.type) parser.maxNonTermIndex = rule.type;
      parser.ruleScores.put(rule, score);
    }
    return parser;
  }
  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    for(TypedRule r : ruleScores.keySet()) {
      b.append(EasyFormat.fmt(ruleScores.get(r)));
      b.append("\t");
      b.append(r.toString());
      b.append("\n");
    }
    return b.toString();
  }
  /**
   * Returns the best score for the whole sentence derived from type 0, or 0 when none exists;
   * earlier memo contents are discarded.
   */
  public double parse(List<String> sentence) {
    bestScores = new HashMap<Pair<List<String>,Integer>, Double>();
    bestRules = new HashMap<Pair<List<String>,Integer>, AppliedRule>();
    recurse(sentence, 0);
    return bestScores.get(Pair.makePair(sentence, 0));
  }
  /**
   * Prints "(X<type> : " then each item, recursing into each nonterminal's span with the child
   * type stored in the rule; (seq, type) must have been reached by the latest parse.
   */
  public StringBuilder derivationString(List seq, int type) {
    StringBuilder b = new StringBuilder();
    AppliedRule bestRule = bestRules.get(Pair.makePair(seq, type));
    List<Object> listRep = bestRule.rule.getListRep();
    double score = bestScores.get(Pair.makePair(seq, type));
    b.append("(X" + bestRule.rule.type + " : ");
    int nonTermIndex = 0;
    for(Object item : listRep) {
      if(item instanceof String) b.append(item); 
      else {
        if(nonTermIndex == 0) b.append(derivationString(seq.subList(bestRule.l, bestRule.m), (Integer) item));
        else if(nonTermIndex == 1) b.append(derivationString(seq.subList(bestRule.p, bestRule.q), (Integer) item));
        else throw new RuntimeException();
        nonTermIndex++;
      }
      b.append(" ");
    }
    b.append(": " + EasyFormat.fmt(score) + ")");
    return b;
  }
  // Memoized best derivation score of seq rooted at rootType, trying every child type for each nonterminal span
  private double recurse(List<String> seq, int rootType) {
    Pair<List<String>,Integer> key = Pair.makePair(seq, rootType);
    if(bestScores.containsKey(key)) return bestScores.get(key);
    // Held at 0 until every candidate is tried, so a cycle of unary rules over the whole of seq
    // scores 0 instead of recursing forever.
    bestScores.put(key, 0.0);
    // The all-terminal rule with this root type is the first candidate and stays the winner, even
    // at score 0, if nothing beats it.
    AppliedRule argMax = new AppliedRule(rule(rootType, seq));
    double max = score(argMax.rule);
    for(int l=0; l < seq.size(); l++) {
      for(int m=l+1; m <= seq.size(); m++) {
        // Every span is tried with each of maxNonTermIndex+1 child types, and the two-span loops
        // below try every pair of types.
        for(int childType = 0; childType <= maxNonTermIndex; ++childType) {
          TypedRule rule = rule(rootType, childType, seq, l, m);
          double current = score(rule);
          // Recursion is skipped for unknown rules because their product stays 0 anyway.
          if(current > 0)
            current *= recurse(seq.subList(l,m), childType);
          if(current > max) {
            max = current;
            argMax = new AppliedRule(rule, l, m);
          }
        }
      }
    }
    // The first span ends at most at size-1 and the second starts at m or later, so the spans can
    // touch but never overlap.
    for(int l = 0; l < seq.size()-1; l++) {
      for(int m=l+1; m <= seq.size()-1; m++) {
        for(int p=m; p < seq.size(); p++) {
          for(int q=p+1; q <= seq.size(); q++) {
            for(int childType0 = 0; childType0 <= maxNonTermIndex; ++childType0) {
              for(int childType1 = 0; childType1 <= maxNonTermIndex; ++childType1) {
                TypedRule rule = rule(rootType, childType0, childType1, seq, l, m, p, q);
                double current = score(rule);
                if(current > 0)
                  current *= recurse(seq.subList(l, m), childType0);
                if(current > 0)
                  current *= recurse(seq.subList(p, q), childType1);
                if(current > max) {
                  max = current;
                  argMax = new AppliedRule(rule, l, m, p, q);
                }
              }
            }
          }
        }
      }
    }
    bestScores.put(key, max);
    bestRules.put(key, argMax);
    return max;
  }
  private double score(TypedRule key) {
    if(!ruleScores.containsKey(key)) return 0;
    return ruleScores.get(key);
  }
  private TypedRule rule(int rootType, List seq) {
    return new TypedRule(seq, rootType);
  }
  // Replaces the span [l, m) with a nonterminal of type childType
  private TypedRule rule(int rootType, int childType, List seq, int l, int m) {
    // Example: rootType 0, childType 2, seq [a, b, c], l=1, m=3 yields type 0 with productions [a,
    // 2].
    assert l < m && l >= 0 && m <= seq.size();
    List<Object> key = new ArrayList<Object>();
    for(int i=0; i<seq.size(); ++i) {
      if(i < l || i >= m)
        key.add(seq.get(i));
      else {
        if(i == l)
          key.add(childType);
      }
    }
    return new TypedRule(key, rootType);
  }
  // Replaces the spans [l, m) and [p, q) with nonterminals of types childType0 and childType1
  private TypedRule rule(int rootType, int childType0, int childType1, List seq, int l, int m, int p, int q) {
    // Example: childType0 1, childType1 2, seq [a, b, c, d], l=0, m=1, p=2, q=4 yields productions
    // [1, b, 2].
    assert l >= 0 && l < m && m <= p && p < q && q <= seq.size();
    List<Object> key = new ArrayList<Object>();
    for(int i = 0; i < seq.size(); ++i) {
      if((i < l || (i >= m && i < p) || i >= q))
        key.add(seq.get(i));
      else {
        if(i == l)
          key.add(childType0);
        else if(i == p)
          key.add(childType1);
      }
    }
    return new TypedRule(key, rootType);
  }
  /**
   * Records the winning typed rule for a subsequence and the spans its nonterminals covered;
   * unused indices stay -1.
   */
  public static class AppliedRule {
    private TypedRule rule;
    private AppliedRule(TypedRule rule) {
      this.rule = rule;
    }
    private AppliedRule(TypedRule rule, int l, int m) {
      this.rule = rule;
      this.l = l;
      this.m = m;
    }
    private AppliedRule(TypedRule rule, int l, int m, int p, int q) {
      this.rule = rule;
      this.l = l;
      this.m = m;
      this.p = p;
      this.q = q;
    }
    private int l = -1, m = -1, p = -1, q = -1;
  }
  public static void main(String [] args) throws NumberFormatException, IOException {
    // Draws 100000 sentences from type 0, normalizes their counts into frequencies and prints them
    // through counter.toString(30).
    TypedParser parser = TypedParser.loadParser("test/astroGrammarOldFmt");
    Random rand = new Random();
    List<List<String>> test = new ArrayList<List<String>>();
    for(int i = 0; i < 100000; ++i) {
      test.add(parser.sample(0, rand).getFirst());
    }
    Counter<List<String>> counter = new Counter<List<String>>();
    counter.incrementAll(test, 1.0);
    counter.normalize();
    System.out.println(counter.toString(30));
  }
  /**
   * Each call rebuilds the list of rules with left-hand type rootType, whose scores must pass
   * MathUtils.isProb, otherwise it throws; the returned score is the product of every rule drawn.
   */
  public Pair<List<String>, Double> sample(int rootType, Random rand) {
    List<TypedRule> listOfRules = new ArrayList<TypedRule>();
    for(TypedRule rule : ruleScores.keySet())
      if(rule.type == rootType) listOfRules.add(rule);
    double [] prs = new double[listOfRules.size()];
    for(int i=0; i<prs.length;++i) prs[i] = ruleScores.get(listOfRules.get(i));
    if(!MathUtils.isProb(prs)) throw new RuntimeException();
    TypedRule sample = listOfRules.get(SampleUtils.sampleMultinomial(rand, prs));
    double score = ruleScores.get(sample);
    List<String> result = new ArrayList<String>();
    for(Object item : sample.getListRep()) {
      if(item instanceof String) 
        result.add((String)item);
      else {
        int type = (Integer) item;
        // A nonterminal expands only by rules whose left-hand type equals its stored type.
        Pair<List<String>, Double> recursion = sample(type, rand);
        result.addAll(recursion.getFirst());
        score *= recursion.getSecond();
      }
    }
    return new Pair<List<String>, Double>(result, score);
  }
  /**
   * Rule with a left-hand type and a right side whose Integer items are typed nonterminals and
   * String items are terminals.
   */
  public static class TypedRule {
    private final int type;
    private final List<Object> productions;
    public static final char nonTermPrefix = 'X';
    public TypedRule(List<Object> productions, int type) {
      this.type = type;
      this.productions = new ArrayList<Object>();
      for(Object prod : productions) this.productions.add(prod);
    }
    public int getType() {
      return type;
    }
    public int getNumberOfNonTerminals() {
      int numbNT = 0;
      for(Object ruleToken : productions)
        if(ruleToken instanceof Integer)
          numbNT++;
      return numbNT;
    }
    public List<Object> getListRep() {
      return Collections.unmodifiableList(productions);
    }
    public static TypedRule parse(String description) {
      // Splits on "->" with any surrounding spaces, e.g. "X3 -> a X1 b" gives type 3 and
      // productions [a, 1, b]; the first character of the left side is dropped before its number
      // is parsed.
      String [] separateArrow = description.split("\\s*[-][>]\\s*");
      int type = Integer.parseInt(separateArrow[0].substring(1, separateArrow[0].length()));
      String [] tokens = separateArrow[1].split("\\s+");
      List<Object> rule = new ArrayList<Object>();
      if(tokens.length == 0) throw new RuntimeException();
      for(String token : tokens) {
        // Every token starting with 'X' is read as a nonterminal, and the rest of the token is
        // parsed as its type.
        if(token.charAt(0) == nonTermPrefix)
          rule.add(Integer.parseInt(token.substring(1, token.length())));
        else
          rule.add(token);
      }
      return new TypedRule(rule, type);
    }
    @Override
    public String toString() {
      StringBuilder b = new StringBuilder();
      // Inverse of parse: writes "X<type> -> " followed by the items, with types prefixed by "X".
      b.append("X" + type + " -> ");
      for(int i=0; i<productions.size();++i) {
        Object item = productions.get(i);
        if(item instanceof Integer)
          b.append("X" + item);
        else
          b.append(item);
        if(i != productions.size()-1)
          b.append(" ");
      }
      return b.toString();
    }
    @Override
    public boolean equals(Object o) {
      // Two rules with the same right side but different left-hand types are distinct, so they
      // keep separate scores.
      if (this == o) return true;
      if (o == null) return false;
      if (!(o instanceof TypedRule)) return false;
      TypedRule other = (TypedRule) o;
      if (productions != null ? !productions.equals(other.productions) : other.productions != null) return false;
      if (type != other.type) return false;
      return true;
    }
    @Override
    public int hashCode() {
      int hashCode = productions != null ? productions.hashCode() : 0;
      // Mixes the type into the content hash, keeping it consistent with equals.
      hashCode = 29 * hashCode + type;
      return hashCode;
    }
  }
}
