/*
 * Tabulates, for each of nGoblins iterations and each execution directory, the mean loss of that
 * iteration's evaluation file over the ids it shares with the base file. It then prints one row
 * per iteration, followed by a bootstrap mean across directories.
 */
package goblin;

import fig.basic.ListUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuts.io.IO;
import nuts.util.CollUtils;
import nuts.util.MathUtils;

public class ReadEvals {
   
  public static void main(String[] args) {
   if (args.length < 3) {
     IO.so("j goblin.ReadEvals <n-iters-to-inspected> <base-set-of-ids> (<exec-dirs-to-compare>)+");
     return ;
   }
   
   int nGoblins = Integer.parseInt(args[0]);
   
   // Only the base file's ids are used; its own losses are ignored.
   Map<CognateId,ReadEval.Evaluation> base = ReadEval.read(args[1]);
   
   List<String> execs = Arrays.asList(args).subList(2, args.length);
   
   double[][] numbers = new double[nGoblins][execs.size()];
   // for each directory
   for (int e = 0;  e  < execs.size(); e++) {
     // for each iteration
     for (int i = 0; i < nGoblins; i ++) {
       try {
         Map<CognateId,ReadEval.Evaluation> current = ReadEval.read(execs.get(e)+".exec/GOBLIN-"+i+".eval");
         double sum = 0;
         Set<CognateId> inter = CollUtils.inter(base.keySet(),current.keySet());
         for (CognateId key : inter) {
           sum += current.get(key).loss;
         }
         numbers[i][e] = sum/inter.size(); 
       } catch (Exception ex) {
         // Any exception while reading leaves NaN in the table, as does an empty intersection
         // through 0/0.
         numbers[i][e] = Double.NaN;
       }
     }
   }
   
   for (String exec : execs) {
     IO.sos(exec+"\t");
   }
   IO.so();
   
   for (int i = 0; i < nGoblins; i ++) {
     for (int e=0; e< execs.size(); e++) {
       IO.sos(numbers[i][e]+"\t");
     }
     List<Double> values = ListUtils.toList(numbers[i]);
     try {
       IO.sos(MathUtils.bootstrapMean(values));
     } catch (Exception e) {
       IO.sos("N/A");
     }
     IO.so();
   }
 }
}
