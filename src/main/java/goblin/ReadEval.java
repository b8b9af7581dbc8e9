/*
 * Compares two reconstruction systems on the same cognate sets by reading their evaluation dumps,
 * pairing entries by id, and reporting per-item losses, mean losses and a paired t-test p-value.
 * read parses the block format, and readOld parses an older text format whose ids are recovered
 * through findId by matching gold words against evaluations already read. For that reason main
 * reads the first file before the second. Losses are always recomputed with the Levenshtein loss
 * rather than taken from the files.
 */
package goblin;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import nuts.io.IO;
import nuts.lang.StringUtils;
import nuts.util.CollUtils;

import org.apache.commons.math.MathException;
import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math.stat.inference.TestUtils;

public class ReadEval {

  public static class Evaluation {
    public String truth;
    public String recon;
    public String system;
    public CognateId id;
    public double loss;
    public String toString() {
      return "ID "+id+"\n"+
             "TRUTH "+truth+"\n"+
             system+" "+recon+"\n"+
             "LOSS "+loss;
    }
  }
  
  /**
   * Expects blocks of ID, TRUTH, one system line, then LOSS. The LOSS line closes the block, so
   * earlier fields accumulate in cEval, and the number on that line is ignored in favour of a
   * recomputed distance. A later block with an equal id replaces the earlier one in the map.
   */
  public static Map<CognateId, Evaluation> read(String file) { 
    Map<CognateId, Evaluation> result = new HashMap<>();
    Evaluation cEval = new Evaluation();
    for (String line : IO.i(file)) {
      String[] fields = line.split("\\s+");
      
      if (fields[0].equals("ID")) {
        cEval.id = new CognateId(fields[1]);
      } else if (fields[0].equals("TRUTH")) {
        // A bare TRUTH line with no word gives an empty gold string.
        cEval.truth = fields.length < 2 ? "" : fields[1];
        // System should be only 2 tokens
      } else if (fields[0].equals("LOSS")) {
        cEval.loss = BayesRiskMinimizer.levenshteinLoss.loss(cEval.truth, cEval.recon);
        result.put(cEval.id, cEval);
        cEval = new Evaluation();
      } else if (line.equals("----") || line.matches("Average loss (per word).*")) {
        // do nothing
      } else {
        // Any unrecognised line counts as the system line. Its first token becomes the system
        // name, and the reconstruction is kept only when the line has exactly two tokens: 'sysA
        // abc' gives recon 'abc', while 'sysA' or 'sysA a b' gives an empty one.
        cEval.recon = fields.length == 2 ? fields[1] : ""; 
        cEval.system = fields[0];
      }
    }
    return result;
  }
  
  /**
   * A 'Correct word' line gives the gold, a 'System's reconstr...dist' line gives the output, and
   * an 'Initial baseline...dist' line closes the entry. Entries whose gold word matches nothing in
   * otherEval are dropped.
   */
  public static Map<CognateId, Evaluation> readOld(String file, Collection<Evaluation> otherEval) { 
    Map<CognateId, Evaluation> result = new HashMap<>();
    Evaluation cEval = new Evaluation();
    for (String line : IO.i(file)) {
      try {
        if (line.contains("Correct word")) {
          cEval.truth = StringUtils.selectRegex("^[^:]* [:] (.*)$", line).get(0);
        } else if (line.matches(".*System's reconstr.*dist.*")){
          // Takes the text after ' : ' up to the last whitespace before the first dot, e.g.
          // 'System's reconstruction (dist) : abc 2.0' yields 'abc'.
          cEval.recon = StringUtils.selectRegex("^[^:]* [:] ([^.]+)\\s.*$", line).get(0);
        } else if (line.matches(".*Initial baseline.*dist.*")) {
          cEval.loss = BayesRiskMinimizer.levenshteinLoss.loss(cEval.truth, cEval.recon);
          cEval.system = "OLD";
          cEval.id = findId(cEval.truth,otherEval);
          if (cEval.id != null) result.put(cEval.id,cEval);
          cEval = new Evaluation();
        }
      } catch(Exception e) {
        e.printStackTrace();
        // Any exception while handling a line aborts the whole read, with that line in the
        // message.
        throw new RuntimeException("Bad line:"+ line);
      }
    }
    return result;
  }

  /**
   * Linear scan returning the id of the first evaluation whose gold word equals truth, or null
   * when none does. Further matches only print a warning, so a duplicated gold word maps to
   * whichever entry comes first in iteration order.
   */
  private static CognateId findId(String truth, Collection<Evaluation> otherEval) {
    CognateId result = null;
    for (Evaluation eval : otherEval) {
      if (eval.truth.equals(truth)) { 
        if (result != null) {
          System.err.println("WARNING: Another cognate set had gold:"+truth);
        } else {
          result = eval.id;
        }
      }
    }
    
    return result;
  }

  public static void main(String[] args) throws IllegalArgumentException, MathException, IOException, ClassNotFoundException {    
    if (args.length < 2) {
      System.out.println("goblin.ReadEval <path_to_sys_1> <path_to_sys_2> [o |s |d |v ]* [<path_to_.CognateSet>]");
        System.out.println("\to: second system treated as Old format");
        System.out.println("\ts: Show only entries where syst 1 loss < syst 2 loss");
        System.out.println("\td: just Compare the keys (truth)");
        System.out.println("\tv: output in csV format");
      return;
    }
    // Flags are matched as whole arguments anywhere in args, so they may follow the two paths in
    // any order.
    boolean oOpt = Arrays.asList(args).contains("o");
    boolean sOpt = Arrays.asList(args).contains("s");
    boolean vOpt = Arrays.asList(args).contains("v");
    String f1 = args[0];
    String f2 = args[1];
    
    // CSV output and the s filter cannot be combined.
    if (vOpt && sOpt) throw new RuntimeException();

    Map<CognateId,Evaluation> evals1 = read(f1);
    // In old format the second file gets its ids by matching gold words against the first file's
    // evaluations.
    Map<CognateId,Evaluation> evals2 = oOpt ? readOld(f2,evals1.values()) : read(f2);
    
    if (Arrays.asList(args).contains("d")) {
      for (CognateId key : CollUtils.union(evals1.keySet(), evals2.keySet())) {
        IO.so(key+"\t"+(evals1.keySet().contains(key) ? "sys_1" : "" )+
                       (evals2.keySet().contains(key) ? "sys_2" : "" )       );
      }
      return;
    }

    
    CognateSet cs=null;
    // A trailing .CognateSet path adds the restored cognate set's view of each id to the
    // plain-text report.
    if (args[args.length-1].matches(".*[.]CognateSet")) {
      cs = CognateSet.restoreCognateSet(args[args.length-1]);
    }

    if (!evals1.keySet().equals(evals2.keySet())) {
      System.err.println("WARNING: key sets (gold words) not equal... intersecting");
    }
    
    // Only ids present in both files are compared, so every statistic below is over this
    // intersection.
    Set<CognateId> inter = new HashSet<>(evals1.keySet());
    inter.retainAll(evals2.keySet());

    DescriptiveStatistics stat1 = new DescriptiveStatistics();
    DescriptiveStatistics stat2 = new DescriptiveStatistics();
    DescriptiveStatistics normstat1 = new DescriptiveStatistics();
    DescriptiveStatistics normstat2 = new DescriptiveStatistics();

    // System names come from an arbitrary entry of each map, and an empty evaluation file makes
    // next() throw here.
    String sys1 = evals1.values().iterator().next().system;
    String sys2 = evals2.values().iterator().next().system;
    
    if (vOpt) IO.so("gloss,gold,\""+sys1+"\",\""+sys1+"-dist\",\""+sys2+"\",\""+sys2+"-dist\"");
    for (CognateId id : inter) {
      Evaluation eval1 = evals1.get(id);
      Evaluation eval2 = evals2.get(id);
      // stat1 and stat2 receive values in the same loop order, so index k in both refers to the
      // same id, which the paired t-test relies on.
      stat1.addValue(eval1.loss);
      stat2.addValue(eval2.loss);
      // Normalized loss divides by gold length, e.g. loss 2 on a 4-letter gold gives 0.5; an empty
      // gold gives an infinite or NaN value.
      normstat1.addValue(eval1.loss/eval1.truth.length());
      normstat2.addValue(eval2.loss/eval2.truth.length());
      if (vOpt) {
        IO.so("\""+id+"\","+eval1.truth+
                       ","+eval1.recon+"," + eval1.loss+
                       ","+eval2.recon+"," + eval2.loss);    
      } else if (eval1.loss < eval2.loss  || !sOpt) {
        IO.so("Id:"+id+"\n"+
              "Truth:"+eval1.truth+"\n"+
              eval1.system+" "+eval1.recon+" ("+eval1.loss+")\n"+
              eval2.system+" "+eval2.recon+" ("+eval2.loss+")\n"+
              (cs==null?"":cs.toString(id)+"\n")+
              "----\n");
      }
    }
    if (vOpt) {
      IO.so("AVERAGES,,,"+stat1.getMean()+",,"+stat2.getMean());
    } else {
      IO.so("\n");
      IO.so("Mean loss of "+sys1+":"+stat1.getMean()+" (norm:"+normstat1.getMean()+")");
      IO.so("Mean loss of "+sys2+":"+stat2.getMean()+" (norm:"+normstat2.getMean()+")");
      IO.so("p-value:"+TestUtils.pairedTTest(stat1.getValues(),
                                             stat2.getValues()) );
    }
  }
}
