/*
 * Resamples the alignment between an ancestor word (top) and its current word (bottom), keeping
 * every link outside the given lineage windows fixed. A backward dynamic program fills sumPr with
 * the total weight of turning each top suffix into each bottom suffix through deletion,
 * substitution and fission edits, each weighted by EditParam. sample then walks forward from (0,0)
 * and draws each edit in proportion to its own weight times the suffix total it leads to.
 * computeSumPr runs lazily, once, and getSample only succeeds after a successful sample call.
 */
package goblin;

import fig.basic.NumUtils;
import fig.basic.Option;
import fig.exec.Execution;
import fig.prob.SampleUtils;
import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.Window;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import nuts.io.IO;
import nuts.math.MeasureZeroException;
import nuts.tui.Table;

import pepper.Edit;
import pepper.Encodings;
import pepper.editmodel.EditParam;
import pepper.editmodel.ObservedWordSampler;

/**
 * Ignores all entries that originate from outside of I
 * 
 */
public class AlignmentSampler {

  private final String topWord;
  private final String bottomWord;
  private final int[] topIds;
  private final int[] bottomIds;
  private final EditParam param;
  private final Encodings enc;
  private final Derivation derivation;
  /**
   * The derivation inverted, so top positions can be looked up; del, sub and fis use it to keep
   * out-of-window links of the top word.
   */
  private final Derivation inverseDerivation;
  private final Window topLineageWindow;
  private final Window bottomLineageWindow;
  private final RelativeIndex topIdx;
  private final RelativeIndex bottomIdx;
  /**
   * sumPr[s][d] holds the summed weight of all edit sequences that turn top characters from s
   * onward into bottom characters from d onward. The bottom dimension has one extra column so that
   * d can equal the bottom length.
   */
  private final double[][] sumPr;
  /**
   * Set once computeSumPr has filled sumPr; nothing resets it, so the table is built once per
   * sampler.
   */
  private boolean computed = false;

  public static double[][] createTable(int topL, int bottomL) {
    // Sized for a top word of length topL and a bottom word of length bottomL, plus the extra
    // bottom column that sumPr needs.
    return new double[topL][bottomL + 1];
  }

  public AlignmentSampler(EditParam param, Derivation derivation, Window bottomLineageWindow,
      Window topLineageWindow) {
    // Allocates a table sized to the ancestor and current words of the derivation.
    this(param, derivation, bottomLineageWindow, topLineageWindow, createTable(
        derivation.getAncestorWord().length(), derivation.getCurrentWord().length()));
  }

  /**
   * TopLineageWindow is part of the ancestral string (the one which has been edited) BottomLineageWindow is the part of the
   * edited string (which we would like to reconstruct)
   * 
   * We will use sumPr matrix of the size (at leat) of the allocatedTable. In particular, this means that if the word outside of the
   * window is longer then allocatedTable, this will not work. Dimensions of some of the dimensions is not sufficient we will
   * create new pr matrix.
   */
  public AlignmentSampler(EditParam param, Derivation derivation, Window bottomLineageWindow,
      Window topLineageWindow, double[][] allocatedTable) {
    this.enc = param.getEncodings();

    this.derivation = derivation;
    this.topWord = derivation.getAncestorWord();

    this.bottomWord = derivation.getCurrentWord();

    topIds = enc.string2PhoneIds(topWord);
    bottomIds = enc.string2PhoneIds(bottomWord);

    this.param = param;
    inverseDerivation = derivation.invert();
    this.topLineageWindow = topLineageWindow;
    this.bottomLineageWindow = bottomLineageWindow;

    // Both indices start at offset 0 and span the whole word, so relative and absolute positions
    // coincide. They must be built before nRelTop and nRelBottom are read below.
    bottomIdx = new RelativeIndex(0, nAbsBottom());
    topIdx = new RelativeIndex(0, nAbsTop());

    // A caller's table is reused if it has at least nRelTop rows and nRelBottom+1 columns; an
    // empty table is always replaced. Cells beyond that range are neither cleared nor read,
    // because getSumPr bounds-checks against the word lengths, not the table size.
    if (allocatedTable.length >= nRelTop() && allocatedTable.length > 0
        && allocatedTable[0].length >= nRelBottom() + 1) {
      this.sumPr = allocatedTable;
    } else {
      this.sumPr = new double[nRelTop()][nRelBottom() + 1];
    }
  }

  private int nAbsTop() {
    return topWord.length();
  }

  private int nAbsBottom() {
    return bottomWord.length();
  }

  private int nRelTop() {
    return topIdx.nIndices;
  }

  private int nRelBottom() {
    return bottomIdx.nIndices;
  }

  private PartialAlignmentSample sample = null;

  public PartialAlignmentSample getSample() {
    // sample sets this to null first, so after a MeasureZeroException this throws instead of
    // returning an earlier sample.
    if (sample == null) throw new RuntimeException();
    return sample;
  }

  /**
   * Probability for the inverted restricted derivation
   */
  public double getMarginalPr() {
    if (topIdx.nIndices == 0) {
      // Length 0 has a degenerated interpretation of 0 length strings having probability 1;
      return 0.0;
    }
    if (!computed)
      computeSumPr();

    // The total weight of all alignments of the whole top word to the whole bottom word that keep
    // the out-of-window links.
    return sumPr[0][0];
  }

  /**
   * This methos allocates space proportional in the length of the strings.
   * 
   * @throws MeasureZeroException
   */
  public void sample(Random rand) throws MeasureZeroException {
    sample = null;
    Edit[] edits = new Edit[topIdx.nIndices];

    if (!computed)
      computeSumPr();

    // A zero total means no edit sequence keeps the fixed out-of-window links, so there is nothing
    // to sample.
    if (sumPr[0][0] == 0.0)
      throw new MeasureZeroException("Alignment sampler ran a measure zero, top: "
          + (topLineageWindow.toString(topWord)) + ", bottom: "
          + bottomLineageWindow.toString(bottomWord));

    int cRelTopPos = 0;
    int cRelBottomPos = 0;

    while (cRelTopPos < nRelTop()) {
      // 0: deletion, 1: substitution, 2: fission
      final double[] prs = new double[3];
      // Each weight is the local edit weight times the suffix total of the state it leads to, the
      // same three terms computeSumPr summed, so after normalising each choice is drawn with its
      // exact conditional probability.
      prs[0] = delRec(cRelTopPos, cRelBottomPos);
      prs[1] = subRec(cRelTopPos, cRelBottomPos);
      prs[2] = fisRec(cRelTopPos, cRelBottomPos);

      assert prs[0] + prs[1] + prs[2] > 0;

      NumUtils.normalize(prs);

      int decision = SampleUtils.sampleMultinomial(rand, prs);

      // Context classes come from the neighbouring top characters, with the boundary class past
      // either end; relative positions are passed as absolute because the offset is 0.
      int c1 = topc(cRelTopPos - 1);
      int x = topIds[cRelTopPos];
      int c2 = topc(cRelTopPos + 1);

      if (decision == 0) {
        edits[cRelTopPos] = new Edit(enc, c1, x, c2);

        cRelTopPos++;

      } else if (decision == 1) {
        // A substitution consumes one bottom character; its weight is nonzero only when d is below
        // the bottom length, so this read is in range.
        int y = bottomIds[cRelBottomPos];
        edits[cRelTopPos] = new Edit(enc, c1, x, c2, y);

        cRelTopPos++;
        cRelBottomPos++;

      } else if (decision == 2) {

        // Fission consumes two bottom characters; its weight is nonzero only when d+2 is at most
        // the bottom length, so both reads are in range.
        int y = bottomIds[cRelBottomPos];
        int z = bottomIds[cRelBottomPos + 1];
        edits[cRelTopPos] = new Edit(enc, c1, x, c2, y, z);

        cRelTopPos++;
        cRelBottomPos += 2;
      } else {
        throw new RuntimeException();
      }
    }
    sample = new PartialAlignmentSample(edits);
  }

  private void computeSumPr() {
    // Compute Pr
    for (int s = nRelTop() - 1; s >= 0; s--) {
      for (int d = (nRelBottom() + 1) - 1; d >= 0; d--) {
        sumPr[s][d] = delRec(s, d) + subRec(s, d) + fisRec(s, d);
      }
    }
    computed = true;
  }

  private double delRec(int s, int d) {
    double rec = getSumPr(s + 1, d);
    // A zero successor total skips the cost call altogether.
    if (rec == 0.0)
      return 0.0;
    return del(s) * getSumPr(s + 1, d);
  }

  private double subRec(int s, int d) {
    double rec = getSumPr(s + 1, d + 1);
    // When d is the last column, d+1 lies past the bottom range and the successor is 0, so sub is
    // never called with an out-of-range bottom position.
    if (rec == 0.0)
      return 0.0;
    return sub(s, d) * getSumPr(s + 1, d + 1);
  }

  private double fisRec(int s, int d) {
    double rec = getSumPr(s + 1, d + 2);
    // Likewise d+2 past the range gives 0, which keeps fis from reading bottomIds beyond the end.
    if (rec == 0.0)
      return 0.0;
    return fis(s, d, d + 1) * getSumPr(s + 1, d + 2);
  }

  private double getSumPr(int relTopPos, int relBottomPos) {
    // The terminal state, with both words fully consumed, has weight 1. Running off the top word
    // with bottom characters left, or stepping past the extra bottom column, has weight 0. With
    // nRelBottom 3: (nRelTop, 3) gives 1, while (nRelTop, 2) and (s, 4) give 0.
    if (relTopPos == nRelTop() && relBottomPos == nRelBottom())

      return 1.0;

    else if (relTopPos >= nRelTop())
      return 0.0;
    else if (relBottomPos >= nRelBottom() + 1)
      return 0.0;
    else {
      return sumPr[relTopPos][relBottomPos];
    }
  }

  private double del(int relTopPos) {
    // if e[p][j] is in the lineage window (meaning that it is child of i) then sample
    // otherwise, if it corresponds to an entry in the lower window, make p(Del) 0, otherwise make it 1:

    int absTopPos = topIdx.getAbsolute(relTopPos);

    // Outside the window, a top character that has an ancestor under the inverted derivation must
    // keep that link, so deleting it gets weight 0.
    if (!topLineageWindow.contains(absTopPos)
        && inverseDerivation.hasAncestor(absTopPos))
      return 0.0;

    int c1 = topc(absTopPos - 1);
    int x = topIds[absTopPos];
    int c2 = topc(absTopPos + 1);

    return param.deletionCost(c1, x, c2);
  }

  private double sub(int relTopPos, int relBottomPos) {
    int absTopPos = topIdx.getAbsolute(relTopPos);
    int absBottomPos = bottomIdx.getAbsolute(relBottomPos);

    // if there is a child in I1 or O, don't do anything else 0.0;
    if (!isOutOfWindowLinkPreserved(absTopPos, absBottomPos, inverseDerivation,
        topLineageWindow))
      return 0.0;

    // The check runs in both directions. A top character outside its window must be linked to
    // exactly this bottom position, and a bottom character outside its window must be linked to
    // exactly this top position; inside a window the link is free.
    if (!isOutOfWindowLinkPreserved(absBottomPos, absTopPos, derivation,
        bottomLineageWindow))
      return 0.0;

    int c1 = topc(absTopPos - 1);
    int x = topIds[absTopPos];
    int c2 = topc(absTopPos + 1);
    int y = bottomIds[absBottomPos];

    return param.substitutionCost(c1, x, c2, y);
  }

  private double fis(int relTopPos, int relBottomPos1, int relBottomPos2) {
    int absTopPos = topIdx.getAbsolute(relTopPos);
    int absBottomPos1 = bottomIdx.getAbsolute(relBottomPos1);
    int absBottomPos2 = bottomIdx.getAbsolute(relBottomPos2);

    int c1 = topc(absTopPos - 1);
    int x = topIds[absTopPos];
    int c2 = topc(absTopPos + 1);
    int y = bottomIds[absBottomPos1];
    int z = bottomIds[absBottomPos2];

    // The fission weight is expected to be zero unless one of the two produced characters equals
    // the source character.
    assert (x == y || x == z) || param.fissionCost(c1, x, c2, y, z) == 0.0;

    // The window checks use whichever produced character repeats x, preferring the first; with x
    // == y == z, absBottomPos1 is used.
    int absBottomPos = x == y ? absBottomPos1 : absBottomPos2;

    // if there is a child in I1 or O, don't do anything else 0.0;
    if (!isOutOfWindowLinkPreserved(absTopPos, absBottomPos, inverseDerivation,
        topLineageWindow))
      return 0.0;

    if (!isOutOfWindowLinkPreserved(absBottomPos, absTopPos, derivation,
        bottomLineageWindow))
      return 0.0;

    return param.fissionCost(c1, x, c2, y, z);
  }

  private static boolean isOutOfWindowLinkPreserved(int absTopPos, int absBottomPos,
      Derivation inverseDerivation, Window topLineageWindow) {
    // Positions inside the window always pass. Outside it, the position must have an ancestor in
    // the given derivation, and that ancestor must be exactly the other position.
    if (!topLineageWindow.contains(absTopPos)) {
      if (!inverseDerivation.hasAncestor(absTopPos))
        return false;

      if (inverseDerivation.ancestor(absTopPos) != absBottomPos)
        return false;
    }
    return true;
  }

  /**
   * Maps positions counted from offset to absolute positions in a word.
   */
  private static class RelativeIndex {

    private final int offset;
    private final int nIndices;

    public RelativeIndex(int offset, int indices) {
      this.offset = offset;
      this.nIndices = indices;
    }

    private boolean isValid(int relativeIndex) {
      if (relativeIndex >= 0 && relativeIndex < nIndices)
        return true;
      return false;
    }

    private int getAbsolute(int relativeIndex) {
      assert isValid(relativeIndex);
      return relativeIndex + offset;
    }

    /**
     * Accepts offset through offset+nIndices inclusive; with offset 0 and nIndices 3 it accepts 0
     * to 3.
     */
    public boolean containsAbsolutePosition(int absoluteIndex) {
      if (absoluteIndex < offset)
        return false;

      if (offset + nIndices < absoluteIndex)
        return false;

      return true;
    }
  }

  /**
   * Holds the sampled edits indexed by top position, each a deletion, substitution or fission.
   */
  public class PartialAlignmentSample {

    private final Edit[] editsByRelTopPos;

    public Derivation getDerivation() {
      // Both accessors require one edit per top character, which sample produces because the top
      // index spans the whole word.
      if (editsByRelTopPos.length != topWord.length())
        throw new RuntimeException();

      return DerivationTree.Derivation.editList2Derivation(getEditsList());
    }

    public List<Edit> getEditsList() {
      if (editsByRelTopPos.length != topWord.length())
        throw new RuntimeException();

      return Arrays.asList(editsByRelTopPos);
    }

    public PartialAlignmentSample(Edit[] editsByRelTopPos) {
      this.editsByRelTopPos = editsByRelTopPos;
    }

    @Override
    public String toString() {
      // Renders a grid with top characters across the first row and bottom characters down the
      // first column, a "!" marking positions inside a window. Deletions leave a column blank,
      // each substitution marks one cell "+", and each fission marks two cells in consecutive
      // rows, with bottom positions advancing in edit order.
      return new Table(new Table.Populator() {
        @Override
        public void populate() {
          for (int topAbs = 0; topAbs < nAbsTop(); topAbs++)
            set(0, topAbs + 1, topWord.charAt(topAbs)
                + (topLineageWindow.contains(topAbs) ? "!" : ""));
          for (int bottomAbs = 0; bottomAbs < nAbsBottom(); bottomAbs++) {
            set(bottomAbs + 1, 0, bottomWord.charAt(bottomAbs)
                + (bottomLineageWindow.contains(bottomAbs) ? "!" : ""));
          }

          int relBottomPos = 0;
          for (int relTopPos = 0; relTopPos < nAbsTop(); relTopPos++) {
            Edit edit = editsByRelTopPos[relTopPos];

            if (edit.isDeletion()) {
              // skip
            } else if (edit.isSubstitution()) {
              set(1 + bottomIdx.getAbsolute(relBottomPos),
                  1 + topIdx.getAbsolute(relTopPos), "+");
              relBottomPos++;
            } else if (edit.isFission()) {
              set(1 + bottomIdx.getAbsolute(relBottomPos),
                  1 + topIdx.getAbsolute(relTopPos), "+");
              relBottomPos++;

              set(1 + bottomIdx.getAbsolute(relBottomPos),
                  1 + topIdx.getAbsolute(relTopPos), "+");
              relBottomPos++;
            } else
              throw new RuntimeException();
          }
        }
      }).toString();
    }
  }

  private int topc(int i) {
    // The equivalence class of the top character at i, or the boundary class when i is off either
    // end, as for the left neighbour of position 0.
    return i >= 0 && i < topIds.length ? x2c(topIds[i]) : enc.getBoundaryEqClassId();
  }

  private int x2c(int x) {
    return enc.phoneId2EqClassId(x);
  }

  @Option(gloss = "File where the params should be loaded from.", required = true)
  public static String savedparams = null;
  @Option(gloss = "Top String file", required = true)
  public static String topFile = null;
  @Option(gloss = "Bottom string file", required = true)
  public static String bottomFile = null;

  public static void main(String[] args) throws NumberFormatException, IOException {
    Execution.init(args, "encodings", Encodings.class, "observedwordsampler",
        AlignmentSampler.class);

    // Only the first line of each file is used.
    String top = IO.i(topFile).iterator().next();
    String bottom = IO.i(bottomFile).iterator().next();

    EditParam params = EditParam.getSanityCheck5();
    final ObservedWordSampler sampler = new ObservedWordSampler(new Random(1), params,
        top, bottom);

    List<Edit> edits = null;
    // Runs once; edits keeps the last sample, which becomes the derivation that the new sampler
    // resamples.
    for (int i = 0; i < 1; i++) {
      edits = sampler.sample(false);
      IO.so("Sample " + i + ": " + edits);
      IO.so(sampler.sampledPath2String());
    }
    IO.so("DP matrix: ");
    IO.so(sampler.transitions());

    System.out.println("====== New sampler ======");

    Derivation d = Derivation.editList2Derivation(edits);

    IO.so("Original derivation:\n" + d.toString());

    // The bottom window is projected through the derivation to get the matching top window; the
    // constructor takes the bottom window before the top one.
    Window w = new Window(4, bottom.length() - 1);

    AlignmentSampler newSampler = new AlignmentSampler(params, d, w, d.project(w));
    boolean success = false;
    // A measure-zero alignment is reported as a failed sample rather than as an error.
    try {
      newSampler.sample(new Random(1));
      success = true;

    } catch (MeasureZeroException e) {

    }

    IO.so("Sampling succeeded?: " + success);
    if (success) {
      PartialAlignmentSample pSample = newSampler.getSample();

      IO.so("Sample: \n" + pSample.toString());
    }

    Execution.finish();
  }

}
