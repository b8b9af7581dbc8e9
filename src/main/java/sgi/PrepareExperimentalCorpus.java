/*
 * Builds a parallel corpus from two directories of tree files: only file names found in both are
 * used, and each pair is kept only when both files hold the same number of trees. Kept files have
 * their lines appended to "<out>.zh" (first directory) and "<out>.en" (second directory). Pairs
 * are written in the same loop iteration, so the two outputs stay aligned file by file, even
 * though the HashSet gives no fixed file order. The encoding set through CharEncUtils is switched
 * to GB18030 for each first-directory file and then restored.
 */
package sgi;

import fig.basic.CharEncUtils;
import fig.basic.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import nuts.io.IO;

/**
 * Filter good trees
 */
public class PrepareExperimentalCorpus {


  public static void main(String[] args) throws IOException {
    if(args.length!=3){
      System.err.println("[zh dir] [en dir] [out]");
      return;
    }
    final String dirName1 = args[0];
    final String dirName2 = args[1];
    final String outName = args[2];
    File d1 = new File(dirName1);
    File d2 = new File(dirName2);
    Set<String> files1 = new HashSet<String>(Arrays.asList(d1.list()));
    Set<String> files2 = new HashSet<String>(Arrays.asList(d2.list()));
    files1.retainAll(files2); // those in both directories
    PrintWriter out1 = IOUtils.openOut(outName+".zh");
    PrintWriter out2 = IOUtils.openOut(outName+".en");
    try{
      for(String fileName: files1){
        System.out.print(".");
        File f1 = new File(dirName1,fileName);
        File f2 = new File(dirName2,fileName);
        // The caller's encoding is saved so it can be restored before the second file of each pair
        // is read.
        String initEnc = CharEncUtils.getCharEncoding();
        CharEncUtils.setCharEncoding("GB18030");
        final int nTrees1 = Main.nTrees(f1.getPath());
        CharEncUtils.setCharEncoding(initEnc);
        final int nTrees2 = Main.nTrees(f2.getPath());
        // A pair whose tree counts differ is left out of both outputs, so the two outputs never
        // get out of step.
        if(nTrees1!=nTrees2){
          System.err.println("\nWarning: nTree diverge in " + fileName+" ("+nTrees1+" neq "+nTrees2);
          System.err.println("Skipping");
          continue;
        }
        // The encoding is set again because it was restored before the second count.
        CharEncUtils.setCharEncoding("GB18030");
        for(String line:  IO.i(f1)){
          out1.append(line+"\n");
        }
        CharEncUtils.setCharEncoding(initEnc);
        for(String line:  IO.i(f2)){
          out2.append(line+"\n");
        }
      }
    }finally{
      // The writers are closed in finally, so output already appended is flushed even when reading
      // a file throws.
      out1.close();
      out2.close();
    }
  }
}
