package ev.ex;

import fig.basic.Option;
import fig.exec.Execution;
import fig.prob.SampleUtils;

import java.io.File;
import java.util.List;
import java.util.Random;

import nuts.io.IO;
import nuts.util.CollUtils;

import pty.smc.models.CTMC;

/**
 * Simulated phylogenetic data.
 */
public class DataGenerator {
  /**
   * Draws a tree of nTaxa leaves from the coalescent (rate 1 per pair of lineages), evolves nSites
   * nucleotides down it under the DNA chain of pty and writes the leaves' sequences as
   * generated.msf into output (by default the directory "output" of the execution).
   */
  public static class DataGeneratorMain implements Runnable {
    @Option public int nTaxa = 10;
    @Option public int nSites = 100;
    public File output = null;

    public void run() {
      Random rand = new Random(1);
      if (output == null)
        output = new File(Execution.getFile("output"));
      output.mkdirs();
      // Nodes 0..nTaxa-1 are the leaves; each merge adds the next node, so a parent's number is
      // larger than its children's and the last node is the root.
      int nNodes = 2 * nTaxa - 1;
      double[] height = new double[nNodes];
      int[][] children = new int[nNodes][];
      List<Integer> lineages = CollUtils.list();
      for (int i = 0; i < nTaxa; i++)
        lineages.add(i);
      for (int node = nTaxa; node < nNodes; node++) {
        int k = lineages.size();
        height[node] = height[node - 1] - Math.log(1.0 - rand.nextDouble()) / (k * (k - 1) / 2.0);
        children[node] = new int[] { lineages.remove(rand.nextInt(k)), lineages.remove(rand.nextInt(k - 1)) };
        lineages.add(node);
      }
      CTMC ctmc = CTMC.SimpleCTMC.dnaCTMC(nSites);
      int[][] seqs = new int[nNodes][nSites];
      for (int site = 0; site < nSites; site++)
        seqs[nNodes - 1][site] = SampleUtils.sampleMultinomial(rand, ctmc.stationary());
      for (int node = nNodes - 1; node >= nTaxa; node--)
        for (int child : children[node]) {
          double[][] p = ctmc.transition(height[node] - height[child]);
          for (int site = 0; site < nSites; site++)
            seqs[child][site] = SampleUtils.sampleMultinomial(rand, p[seqs[node][site]]);
        }
      // GCG MSF layout: a header, one Name line per sequence, "//", then blocks of 50 residues
      // in groups of 10.
      StringBuilder msf = new StringBuilder("PileUp\n\n   MSF: " + nSites + "  Type: N  Check: 0  ..\n\n");
      for (int i = 0; i < nTaxa; i++)
        msf.append(" Name: t" + i + "  Len: " + nSites + "  Check: 0  Weight: 1.00\n");
      msf.append("\n//\n");
      for (int block = 0; block < nSites; block += 50) {
        msf.append("\n");
        for (int i = 0; i < nTaxa; i++) {
          msf.append("t" + i + " ");
          for (int site = block; site < Math.min(block + 50, nSites); site++)
            msf.append((site % 10 == 0 ? " " : "") + "ACGU".charAt(seqs[i][site]));
          msf.append("\n");
        }
      }
      IO.writeToDisk(new File(output, "generated.msf"), msf.toString());
    }
  }
}
