package scratch;

import fig.basic.Pair;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import nuts.util.Counter;

public class Hardy {
  public static Genotype AA;
  public static Genotype aa;
  public static Genotype Aa;

  public Hardy() {
    throw new Error("Unresolved compilation problems: \n\tThe import org.jfree cannot be resolved\n\tThe import org.jfree cannot be resolved\n\tThe import org.jfree cannot be resolved\n\tThe import org.jfree cannot be resolved\n\tThe import org.jfree cannot be resolved\n\tThe import org.jfree cannot be resolved\n\tThe import org.jfree cannot be resolved\n\tThe import org.jfree cannot be resolved\n");
  }

  public static class Genotype extends HashSet<Integer> {
    public Genotype() {
      throw new Error("Unresolved compilation problems: \n\tThe import org.jfree cannot be resolved\n\tThe import org.jfree cannot be resolved\n\tThe import org.jfree cannot be resolved\n\tThe import org.jfree cannot be resolved\n\tThe import org.jfree cannot be resolved\n\tThe import org.jfree cannot be resolved\n\tThe import org.jfree cannot be resolved\n\tThe import org.jfree cannot be resolved\n");
    }
    @Override
    public String toString() {
      throw new Error("Unresolved compilation problem: \n");
    }
  }
  public static String allele2string(int i) {
    throw new Error("Unresolved compilation problem: \n");
  }
  
  public static List<Integer> alleles(Genotype g) {
    throw new Error("Unresolved compilation problem: \n");
  }

  public static Genotype genotype(int allele1, int allele2) {
    throw new Error("Unresolved compilation problem: \n");
  }

  public static Counter<Pair<Genotype, Genotype>> desc(Pair<Genotype, Genotype> p1, 
      Pair<Genotype, Genotype> p2) 
  {
    throw new Error("Unresolved compilation problem: \n");
  }
  public static Counter<Genotype> desc(Genotype g1, Genotype g2) {
    throw new Error("Unresolved compilation problem: \n");
  }
  public static  List<Pair<Genotype, Genotype>> allProfiles() {
    throw new Error("Unresolved compilation problem: \n");
  }
  public static List<Genotype> allGenotypes() {
    throw new Error("Unresolved compilation problem: \n");
  }
  public static Pair<Genotype, Genotype> homoz(int i) {
    throw new Error("Unresolved compilation problem: \n");
  }
  public static void infinitePop() {
    throw new Error("Unresolved compilation problem: \n");
  }
  public static <T> T sampleCounter(Counter<T> counter, Random rand) {
    throw new Error("Unresolved compilation problem: \n");
  }

  public static double findP(Counter<Genotype> g) {
    throw new Error("Unresolved compilation problem: \n");
  }
 
  public static void main(String[] args) throws IOException {
    throw new Error("Unresolved compilation problem: \n");
  }
  public static void summary(Counter<Genotype> population) {
    throw new Error("Unresolved compilation problem: \n");
  }
}
