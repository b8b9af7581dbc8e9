// Stand-in for the outside phylogenetics library pty (not served by any registry).
package pty;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A tree without root: its nodes (leaves keep their Newick labels, unlabelled internal nodes get
 * "internal" plus a number) and its edges with their lengths.
 */
public class UnrootedTree {
  private final List<String> names = new ArrayList<String>();
  private final List<int[]> edges = new ArrayList<int[]>();
  private final List<Double> lengths = new ArrayList<Double>();

  /**
   * Parses a Newick file such as "((A:1,B:2):0.5,C:3);". A root with two children is not kept: its
   * two edges become one.
   */
  public static UnrootedTree fromNewick(File f) throws IOException {
    String s = new String(Files.readAllBytes(f.toPath())).trim();
    UnrootedTree tree = new UnrootedTree();
    int[] pos = { 0 };
    int root = tree.parse(s, pos, new double[1]);
    List<Integer> rootEdges = new ArrayList<Integer>();
    for (int e = 0; e < tree.edges.size(); e++)
      if (tree.edges.get(e)[0] == root) rootEdges.add(e);
    if (rootEdges.size() == 2) {
      int e1 = rootEdges.get(0), e2 = rootEdges.get(1);
      tree.edges.set(e1, new int[] { tree.edges.get(e1)[1], tree.edges.get(e2)[1] });
      tree.lengths.set(e1, tree.lengths.get(e1) + tree.lengths.get(e2));
      tree.edges.remove(e2);
      tree.lengths.remove(e2);
    }
    return tree;
  }

  // Reads the subtree at pos[0]; returns its node and puts the length of the edge above it in length[0].
  private int parse(String s, int[] pos, double[] length) {
    List<Integer> children = new ArrayList<Integer>();
    List<Double> childLengths = new ArrayList<Double>();
    if (s.charAt(pos[0]) == '(') {
      do {
        pos[0]++;
        double[] l = new double[1];
        children.add(parse(s, pos, l));
        childLengths.add(l[0]);
      } while (s.charAt(pos[0]) == ',');
      if (s.charAt(pos[0]++) != ')') throw new RuntimeException("Expected ) at " + (pos[0] - 1) + " in " + s);
    }
    int start = pos[0];
    while (pos[0] < s.length() && ",():;".indexOf(s.charAt(pos[0])) < 0) pos[0]++;
    String label = s.substring(start, pos[0]).trim();
    if (pos[0] < s.length() && s.charAt(pos[0]) == ':') {
      start = ++pos[0];
      while (pos[0] < s.length() && ",();".indexOf(s.charAt(pos[0])) < 0) pos[0]++;
      length[0] = Double.parseDouble(s.substring(start, pos[0]).trim());
    }
    int node = names.size();
    names.add(label.isEmpty() ? "internal" + node : label);
    for (int c = 0; c < children.size(); c++) {
      edges.add(new int[] { node, children.get(c) });
      lengths.add(childLengths.get(c));
    }
    return node;
  }

  /**
   * One edge per line: the two node names and the length.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int e = 0; e < edges.size(); e++)
      sb.append(names.get(edges.get(e)[0]) + "\t" + names.get(edges.get(e)[1]) + "\t" + lengths.get(e) + "\n");
    return sb.toString();
  }
}
