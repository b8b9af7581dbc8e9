/*
 * Models one or two unlinked loci with alleles 0 (A) and 1 (a). A Genotype is the set of its
 * alleles, desc gives the Mendelian distribution of a child's genotype as a Counter of
 * probabilities, and the two-locus version multiplies the distributions of the two loci.
 * infinitePop iterates exact expected frequencies, while main runs a finite sampled population,
 * records the frequency of A each generation, then prints observed against Hardy-Weinberg genotype
 * shares and saves a chart.
 */
package scratch;

import fig.basic.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import nuts.util.Counter;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtils;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class Hardy {
  public static Genotype AA = genotype(0, 0);
  public static Genotype aa = genotype(1, 1);
  public static Genotype Aa = genotype(0, 1);

  public Hardy() {
  }

  /**
   * Because it is a set, a homozygote holds one allele and genotype(0,1) equals genotype(1,0), so
   * both orders are the same Counter key.
   */
  public static class Genotype extends HashSet<Integer> {
    public Genotype() {
    }
    @Override
    public String toString() {
      // the two alleles, e.g. "Aa"
      String result = "";
      for (int allele : alleles(this))
        result += allele2string(allele);
      return result;
    }
  }
  public static String allele2string(int i) {
    return i == 0 ? "A" : "a";
  }
  
  /**
   * Returns the two alleles in ascending order, repeating a homozygote's single allele, so AA
   * gives [0, 0] and Aa gives [0, 1].
   */
  public static List<Integer> alleles(Genotype g) {
    List<Integer> result = new ArrayList<Integer>(g);
    Collections.sort(result);
    if (result.size() == 1)
      result.add(result.get(0));
    return result;
  }

  public static Genotype genotype(int allele1, int allele2) {
    Genotype result = new Genotype();
    result.add(allele1);
    result.add(allele2);
    return result;
  }

  public static Counter<Pair<Genotype, Genotype>> desc(Pair<Genotype, Genotype> p1, 
      Pair<Genotype, Genotype> p2) 
  {
    // Two unlinked loci: the child's profile distribution is the product of the loci's.
    Counter<Pair<Genotype, Genotype>> result = new Counter<Pair<Genotype, Genotype>>();
    // Each locus is handled independently; parents AA/AA and aa/aa give Aa with probability 1 at
    // both loci, so the child Aa/Aa gets 1·1 = 1.
    Counter<Genotype> first = desc(p1.getFirst(), p2.getFirst());
    Counter<Genotype> second = desc(p1.getSecond(), p2.getSecond());
    for (Genotype g1 : first)
      for (Genotype g2 : second)
        result.incrementCount(new Pair<Genotype, Genotype>(g1, g2),
            first.getCount(g1) * second.getCount(g2));
    return result;
  }
  public static Counter<Genotype> desc(Genotype g1, Genotype g2) {
    // Mendel: one allele from each parent, each drawn with probability 1/2.
    Counter<Genotype> result = new Counter<Genotype>();
    // All four allele pairings count, so AA x Aa gives AA 0.5 and Aa 0.5, and Aa x Aa gives AA
    // 0.25, Aa 0.5 and aa 0.25.
    for (int allele1 : alleles(g1))
      for (int allele2 : alleles(g2))
        result.incrementCount(genotype(allele1, allele2), 0.25);
    return result;
  }
  public static  List<Pair<Genotype, Genotype>> allProfiles() {
    List<Pair<Genotype, Genotype>> result = new ArrayList<Pair<Genotype, Genotype>>();
    for (Genotype g1 : allGenotypes())
      for (Genotype g2 : allGenotypes())
        result.add(new Pair<Genotype, Genotype>(g1, g2));
    return result;
  }
  public static List<Genotype> allGenotypes() {
    return Arrays.asList(AA, Aa, aa);
  }
  public static Pair<Genotype, Genotype> homoz(int i) {
    return new Pair<Genotype, Genotype>(genotype(i, i), genotype(i, i));
  }
  public static void infinitePop() {
    // Random mating in an infinite population that starts half AA/AA, half aa/aa: one locus is
    // in Hardy-Weinberg proportions after a generation, the pair of loci only approaches them.
    Counter<Pair<Genotype, Genotype>> population = new Counter<Pair<Genotype, Genotype>>();
    population.incrementCount(homoz(0), 0.5);
    population.incrementCount(homoz(1), 0.5);
    for (int generation = 0; generation < 5; generation++) {
      System.out.print("Generation " + generation + ":");
      // All nine profiles are printed, including those with frequency zero.
      for (Pair<Genotype, Genotype> profile : allProfiles())
        System.out.print(" " + profile.getFirst() + "/" + profile.getSecond() + "="
          + String.format("%.4f", population.getCount(profile)));
      System.out.println();
      Counter<Pair<Genotype, Genotype>> next = new Counter<Pair<Genotype, Genotype>>();
      // Parents are ordered pairs weighted by the product of their frequencies, so the weights of
      // the next generation sum to the current total, 1 here.
      for (Pair<Genotype, Genotype> p1 : population)
        for (Pair<Genotype, Genotype> p2 : population) {
          Counter<Pair<Genotype, Genotype>> children = desc(p1, p2);
          for (Pair<Genotype, Genotype> child : children)
            next.incrementCount(child,
                population.getCount(p1) * population.getCount(p2) * children.getCount(child));
        }
      population = next;
    }
  }
  public static <T> T sampleCounter(Counter<T> counter, Random rand) {
    // u is uniform on [0, total), and keys are taken in iteration order; the first key whose
    // running count exceeds u is returned. With counts 50 and 50 and u = 62, subtracting 50 leaves
    // 12 and the next 50 leaves -38, so the second key is returned.
    double u = rand.nextDouble() * counter.totalCount();
    T last = null;
    for (T key : counter) {
      last = key;
      u -= counter.getCount(key);
      if (u < 0)
        return key;
    }
    // Reached only when rounding leaves u non-negative after the last key, or as null when the
    // counter is empty.
    return last;
  }

  public static double findP(Counter<Genotype> g) {
    // frequency of allele A
    return (2 * g.getCount(AA) + g.getCount(Aa)) / (2 * g.totalCount());
  }
 
  public static void main(String[] args) throws IOException {
    // A finite population of 100 mating at random for 100 generations: the frequency of A
    // drifts; the chart of it goes to hardy.png.
    infinitePop();
    Random rand = new Random(1);
    Counter<Genotype> population = new Counter<Genotype>();
    population.incrementCount(AA, 50);
    population.incrementCount(aa, 50);
    XYSeries series = new XYSeries("p");
    for (int generation = 0; generation < 100; generation++) {
      series.add(generation, findP(population));
      Counter<Genotype> next = new Counter<Genotype>();
      // The bound is read from the old population, so each generation keeps size 100. Each child
      // comes from two parents drawn by their counts, then from one outcome drawn from their
      // cross.
      for (int i = 0; i < population.totalCount(); i++)
        next.incrementCount(sampleCounter(desc(sampleCounter(population, rand),
            sampleCounter(population, rand)), rand), 1);
      population = next;
    }
    summary(population);
    File chart = new File("hardy.png");
    ChartUtils.saveChartAsPNG(chart, ChartFactory.createXYLineChart("Allele frequency",
        "generation", "p", new XYSeriesCollection(series)), 600, 400);
    System.out.println("Chart of p written to " + chart);
  }
  public static void summary(Counter<Genotype> population) {
    double p = findP(population), total = population.totalCount();
    // Ordered as allGenotypes returns AA, Aa, aa, which the loop relies on to match each genotype
    // with its expected share.
    double[] expected = { p * p, 2 * p * (1 - p), (1 - p) * (1 - p) };
    System.out.println("p=" + p);
    for (int i = 0; i < 3; i++) {
      Genotype g = allGenotypes().get(i);
      System.out.println(g + ": observed " + population.getCount(g) / total + ", Hardy-Weinberg "
          + expected[i]);
    }
  }
}
