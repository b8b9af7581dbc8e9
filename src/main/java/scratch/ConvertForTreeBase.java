/*
 * Copies, for methods MB and SMC and segments 0 to 9, each matching run's single alignment to
 * FASTA and its single inferred tree to Newick in a destination folder, naming the files after the
 * method and segment. Matching runs are found by directory name under a base folder, and failures
 * are printed per segment.
 */
package scratch;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import ma.MSAPoset;

import nuts.io.IO;

import pty.UnrootedTree;

public class ConvertForTreeBase {
  public static void main(String args[]) {
    File baseDir = new File("/Users/user/Documents/experiments/smc-phylo/state/remote");
    File dest = new File("/Users/user/w/systematicbio2011-phylo-smc-paper/treebase");

    for (String method : Arrays.asList("MB", "SMC")) {
      String execName;
      if (method.equals("MB")) {
        execName = "878";
      } else {
        execName = "879";
      }

      for (int i = 0; i < 10; ++i) {
        try {
          for (File f : IO.ls(baseDir)) {
            String curExecName = f.getName();
            // Treated as a regular expression, so each dot in the pattern matches any character.
            if (curExecName.matches("gp" + execName + ".seg" + i + ".*")) {
              List<File> aligns = IO.ls(new File(f, "output"), "msf");
              // Exactly one msf file is required; otherwise the exception skips the remaining
              // directories for this segment.
              if (aligns.size() != 1) throw new RuntimeException();
              File align = aligns.get(0);
              MSAPoset msa = MSAPoset.parseAlnOrMsfFormats(align);
              System.out.println(msa);
              List<File> trees = IO.ls(new File(f, "inferred-trees"), "newick");
              if (trees.size() != 1) throw new RuntimeException();
              System.out.println(UnrootedTree.fromNewick(trees.get(0)));

              {
                File destFASTA = new File(dest, method + i + ".fasta");
                msa.toFASTA(destFASTA);

                File destTree = new File(dest, method + i + ".newick");
                IO.writeToDisk(destTree, IO.f2s(trees.get(0)));

                System.out.println("\n\n-----\n\n");
              }


            }
          }
        } catch (Exception e) {
          System.out.println(e);
        }
      }
    }
  }
}
