// Stand-in for the outside phylogenetics library pty (not served by any registry).
package pty.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import ma.SequenceType;

/**
 * Aligned sequences: for each taxon, in file order, one row per site holding the indicator of the
 * observed state (all ones where the residue is a gap or unknown).
 */
public class Dataset {
  private final Map<String, double[][]> observations;

  public Dataset(Map<String, double[][]> observations) {
    this.observations = observations;
  }

  public int nSites() {
    return observations.values().iterator().next().length;
  }

  public Map<String, double[][]> observations() {
    return observations;
  }

  public static class DatasetUtils {
    /**
     * Reads a GCG MSF alignment: after the "//" line, each non-empty line is a taxon name followed
     * by blocks of residues. Nucleotides are read as RNA (ACGU, with T read as U).
     */
    public static Dataset fromAlignment(File alignment, SequenceType type) {
      Map<String, StringBuilder> seqs = new LinkedHashMap<String, StringBuilder>();
      boolean body = false;
      try {
        for (String line : Files.readAllLines(alignment.toPath())) {
          String[] fields = line.trim().split("\\s+");
          if (!body) body = line.trim().equals("//");
          else if (!fields[0].isEmpty()) {
            if (!seqs.containsKey(fields[0])) seqs.put(fields[0], new StringBuilder());
            for (int i = 1; i < fields.length; i++) seqs.get(fields[0]).append(fields[i]);
          }
        }
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      if (seqs.isEmpty()) throw new RuntimeException("No sequences in " + alignment);
      Map<String, double[][]> obs = new LinkedHashMap<String, double[][]>();
      for (Map.Entry<String, StringBuilder> e : seqs.entrySet()) {
        String s = e.getValue().toString().toUpperCase().replace('T', 'U');
        double[][] rows = new double[s.length()][];
        for (int site = 0; site < s.length(); site++) {
          int state = "ACGU".indexOf(s.charAt(site));
          rows[site] = new double[4];
          if (state < 0) Arrays.fill(rows[site], 1.0);
          else rows[site][state] = 1.0;
        }
        obs.put(e.getKey(), rows);
      }
      return new Dataset(obs);
    }
  }
}
