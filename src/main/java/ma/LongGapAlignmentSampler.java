package ma;

import fig.basic.NumUtils;
import fig.basic.Option;
import fig.prob.SampleUtils;

import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import nuts.math.MeasureZeroException;
import nuts.tui.Table;
import nuts.util.Arbre;
import nuts.util.Counter;

import pepper.Encodings;

/**
 * Samples an alignment between two strings of phones by sampling a derivation
 * in a given parent-annotated misalignment grammar.
 * 
 * Every top gap symbol incurs the top gap score, so a top gap of length k
 * is assigned a score of v^k.
 * Similarly, for every bottom gap, a score of w^i is incurred,
 * where i is the number of bottom gap symbols inserted adjacent
 * to each other,
 * e.g. abXXcdYYYYYYYe is assigned a score of w^3*w^6.
 * 
 * The grammar is defined by a top-gap score, a bottom-gap score,
 * and a substitution matrix C, where C_xy denotes the score
 * of substituting x for y.
 * 
 * @see AffineGapAlignmentSampler
 */
public class LongGapAlignmentSampler {
	
	/**
	 * Represents the cost (top and bottom gaps) associated with an alignment.
	 *
	 */
	public static class LongGapAlignmentSamplerParams implements AffineGapAlignmentSampler.GapAlignmentParams {
		public final double[][] substitutionMatrix;
		public final double topGap;
		public final double bottomGap;
		public final Encodings enc;
		
		
		public LongGapAlignmentSamplerParams(double[][] substitutionMatrix,
				double topGap, double bottomGap, Encodings enc) {			
			super();
			this.substitutionMatrix = substitutionMatrix;
			this.bottomGap = bottomGap;
			this.topGap = topGap;
			this.enc = enc;
		}
		
		/**
		 * These options are static, shared by every params object, and read only when
		 * createDefaultParams runs.
		 */
		@Option public static String matrixName = "DAYHOFF";
		@Option public static double exponent = 1.0;
		@Option public static double gapPr = 1E-4;
		
		
		public static LongGapAlignmentSamplerParams createDefaultParams() {
			Encodings enc = Encodings.proteinEncodings(false);
			
			try{
				double[][] additiveMatrix = 
					SubstitutionMatrixLoader.loadMatrix(matrixName, enc);
				// The DP multiplies substitution weights, so the loaded matrix goes through exp
				// with the configured exponent. The same gapPr serves as both gap scores.
				double[][] expMatrix = SubstitutionMatrixLoader.exp(additiveMatrix, exponent);
				
				return new LongGapAlignmentSamplerParams(expMatrix, 
						gapPr, gapPr, enc);
				
				
				
			} catch(IOException ioe) {
				throw new RuntimeException(ioe);
			}
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			// Row 0 and column 0 hold the phone labels, so matrix cell (i, j) is printed at (i+1,
			// j+1).
			return "Substitutions:\n" + new Table(new Table.Populator() {
				public void populate() {
					for(int i = 0; i < substitutionMatrix.length; ++i) {
						char phoneChar = enc.phoneId2Char(i);
						
						set(0,i+1,phoneChar + "");
						set(i+1,0,phoneChar + "");
						
						for(int j = 0; j < substitutionMatrix.length; ++j) {
							set(i+1,j+1, substitutionMatrix[i][j]);
						}
					}
				}				
			}) + "\nGap score (top, bottom): " + topGap + ", " + bottomGap;
		}

		/* (non-Javadoc)
		 * @see ma.AffineGapAlignmentSampler.GapAlignmentParams#getEncodings()
		 */
		public Encodings getEncodings() {
			return enc;
		}
	}
	

	/**
	 * Value used to represent undefined scores.
	 */
	public static final double UNDEF = Double.NEGATIVE_INFINITY;
	/**
	 * Value used to represent inserted characters.
	 */
	public static final int INSERTED = -1;	
	private final int[] top;
	private final int[] bottom;
	
	// scores[top symbol][bottom symbol]
	private final double[][] scores; 
	
	private final double topGap;	// this is pr(gap | top)
	private final double bottomGap;	// this is pr(gap | bottom)
	private final int n;// top, m = bottom
	private final int m; // computed from above

	
	
	
	
	
	/**
	 * The last index follows getAlignmentIndex; slot 0 (skipY and skipX both set) is the aligned
	 * move.
	 */
	private double[/* top pos */][/* bottom pos */][/* alignment type */] backwardSumScores;

	public LongGapAlignmentSampler(String topStr, String bottomStr,
			LongGapAlignmentSamplerParams params) {		
		
		// must be consistent
		checkConsistent(params.substitutionMatrix);
		
		this.topStr = topStr;
		this.bottomStr = bottomStr;
		
		top = params.enc.string2PhoneIds(topStr);
		bottom = params.enc.string2PhoneIds(bottomStr);
		
		scores = params.substitutionMatrix;
		this.topGap = params.topGap;
		this.bottomGap = params.bottomGap;

		
		n = top.length;	
		m = bottom.length;
		
		
		
		
		
		// Both DP tables are built on the first call that needs them and then reused; the strings
		// and scores stay fixed for the sampler's life.
		backwardSumScores = null;										
	}
	
	/**
	 * Thrown when overflow/underflow occurs.
	 *
	 */
	public static class ArithmeticPrecisionException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public ArithmeticPrecisionException(String msg) {
			super(msg);
		}
	}

	private final String topStr;
	private final String bottomStr;
	// conver to log
	private double[][] logScores;
	private double logTopGap;
	private double logBottomGap;
	// [top position][bottom position]
	private double[][] backwardMaxLogScores = null;
	
	/**
	 * Computed the Viterbi (max) derivation of the top and bottom strings.
	 * @return
	 */
	public Derivation mode() throws MeasureZeroException {		
		insureBackwardMax();
		
		// Negative infinity at (0,0) means every alignment has weight 0.
		if(backwardMaxLogScores[0][0] == UNDEF) {
			throw new MeasureZeroException("Alignment sampler (long gap version) ran on measure zero");
		} else {
			return backtrack(true);			
		}
	}
	private Random rand = null;
	
	/**
	 * Side-effect: computes backward max scores.
	 */
	private void insureBackwardMax() {
		if(backwardMaxLogScores == null) {
			computeBackwardMaxLogScores();
		}
		
		if(backwardMaxLogScores[0][0] == Double.POSITIVE_INFINITY) {
			throw new ArithmeticPrecisionException("Overflow");
		}
	}
	
		
	/**
	 * Samples a derivation from the distribution. Does dynamic programming if necessary.
	 * @param rand
	 * @return
	 */
	public Derivation sample(Random rand) throws MeasureZeroException {
		insureBackwardSums();		
		
		// Only a true zero sum reaches here, since insureBackwardSums already threw for an
		// underflowed one.
		if(getBackwardSumScore(0,0) == 0) {
			throw new MeasureZeroException("Alignment sampler (long gap version) ran on measure zero");
		} else {
			// Kept for the per-position draws made during backtrack.
			this.rand = rand;		
			return backtrack(false);			
		}
	}
	/**
	 * Side-effect: computes backward sums
	 */
	private void insureBackwardSums() {
		if(backwardSumScores == null) {
			computeBackwardSumScores();
		}
		
		if(getBackwardSumScore(0,0) == Double.POSITIVE_INFINITY) {
			throw new RuntimeException("Overflow"); // overflow
		}
		
		// A zero sum while the best alignment still has a finite log score means positive weights
		// underflowed to 0, not that no alignment exists. This call also fills the max table.
		if(getBackwardSumScore(0,0) == 0 && getLogMaxScore() != UNDEF) {
			throw new ArithmeticPrecisionException("Underflow when sampling alignment between " + topStr + " and " + bottomStr);
		} 
		
	}

		
	/**
	 * 
	 * @param isMax
	 * @return
	 */
	private Derivation backtrack(boolean isMax) throws MeasureZeroException {
		// for every word position in the bottom, store which column (x value) it comes from
		// out[i] = j means that bottom char i comes from top char j
		// -1 means bottom char comes from inserted char	
					
		int[] out = initOut(m);
		
		// top index
		int x = 0;
		
		// bottom index
		int y = 0;
		
		
		// end if we reach the end of top or bottom
		while(y < m && x < n) {
			
			// sample
			
			
			out[y] =  isMax? max(y,x) : sample(rand, y, x);
			
			// Top positions in the result strictly increase: after aligning to top j, later bottom
			// symbols can only use j+1 onwards. An insertion leaves x unchanged.
			if(out[y] != INSERTED) { // if not inserted, must move up
				x = out[y] + 1;
			} 
			y = y + 1;		
		}
		
		
		// Bottom positions left over when the top runs out keep INSERTED from initOut. Unused top
		// positions are simply absent from out.
		return new Derivation(out, topStr, bottomStr);
	}



	/**
	 * Initialize word alignment to inserted
	 * @param size
	 * @return
	 */
	private static int[] initOut(int size) {
		int[] out = new int[size];
		for(int i = 0; i < size; ++i) {
			out[i] = INSERTED;
		}
		return out;
	}
	
	/**
	 * The sum-product score.
	 * @return
	 */
	public double getSumPr() {
		insureBackwardSums();
		return getBackwardSumScore(0, 0);
	}
	
	/**
	 * The log score of the best alignment.
	 * @return
	 */
	public double getLogMaxScore() {
		insureBackwardMax();
		return backwardMaxLogScores[0][0];
	}

	/**
	 * Draws the top position the bottom position y aligns to, or INSERTED.
	 * @param rand
	 * @param x
	 * @param y
	 * @return
	 */
	private int sample(Random rand, int y, int x) {
		// x ranges from 0 to n
		// but we don't draw n since n must go with deletion
		
		double[] prs = new double[n - x + 1];
		
		double currentGapPenalty = 1;
		
		// Entry xprime-x weighs aligning bottom y with top xprime after skipping the top symbols
		// in between. For example, xprime = x+2 is weighted topGap^2.
		for(int xprime=x; xprime<n; ++xprime) {
			// use backwards sums for drawing
			
			// weight by topGap^(xprime-x), accumulated
			prs[xprime-x] = getBackwardSumScore(xprime, y, true, true) * currentGapPenalty;  
			// gap for next iteration
			currentGapPenalty *= topGap;
		}
				
		// last entry: bottom char inserted
		prs[prs.length-1] = getBackwardSumScore(x, y, false, false) + getBackwardSumScore(x, y, true, false);
						
		
		
			
		NumUtils.normalize(prs);
		int sample = SampleUtils.sampleMultinomial(rand, prs);
		
		if(sample == prs.length-1) {
			return INSERTED;
		} 

		// x is offset
		return sample + x;
	}
	
	/**
	 * 
	 * @param y
	 * @param x
	 * @return
	 */
	private int max(int y, int x) {
		int out = UNDEF_INT;
		double maxX = UNDEF;
		
		// Log-space counterpart of the topGap^(xprime-x) weight used by sample().
		double currentGapPenalty = 0.0;
		for(int xprime=x; xprime<n; ++xprime) {
			
			// score if we go with top char
			double current = alignmentLogCost(xprime, y) + backwardMaxLogScores[xprime+1][y+1] + currentGapPenalty;			
			
			// Strict comparisons keep the shortest top skip among ties, and below they prefer
			// aligning over inserting when scores are equal.
			if(current > maxX) {
				maxX = current;
				out = xprime;
			}
			currentGapPenalty += logTopGap;
		}
		
		
		
		double gapScore = logBottomGap + backwardMaxLogScores[x][y+1];
		
		if(gapScore > maxX) {
			return INSERTED;
		} else {
			return out;
		}		
	}
	
	public static final int UNDEF_INT = -666;


	/**
	 * Check for negative or asymmetric scores
	 * @param scores
	 */
	private void checkConsistent(double[][] scores) {
		for(int i=0; i<scores.length; ++i) {
			// Assumes a square matrix, since row 0's length bounds every row.
			for(int j=0; j<scores[0].length; ++j) {
				// Entries are weights that get multiplied and later passed to Math.log, so a
				// negative entry would give NaN log scores.
				if(scores[i][j] < 0) {
					throw new RuntimeException();
				}
				
				// The matrix must be symmetric because the DP looks up scores[top][bottom] while
				// logScore looks up scores[bottom][top]. Symmetry makes both read the same entry.
				if(scores[i][j] != scores[j][i]) {
					throw new RuntimeException("Score " + i + "," + j + " is " + scores[i][j] + 
							" while the symmetric entry is " + scores[j][i]);
				}
					
			}			
		}
	}
	
	/**
	 * 
	 * @param x
	 * @param y
	 * @param skipY
	 * @param skipX
	 */
	private double getBackwardSumScore(int x, int y, boolean skipY, boolean skipX) {		
		// The first argument indexes the top dimension (bound n) and the second the bottom (bound
		// m). Cells past the table contribute 0, which is what ends the gap sums at the string
		// ends.
		if(x > n || y > m) return 0.0;
		int alignmentIndex = getAlignmentIndex(skipY, skipX);
		return backwardSumScores[x][y][alignmentIndex];
	}
	
	
	
	
	private void hardSetBackwardSumScore(int x, int y, int alignIndex, double val) {
		backwardSumScores[x][y][alignIndex] = val;
	}
			
	private void setBackwardSumScore(int x, int y, boolean skipY, boolean skipX, double val) {
		
		int alignmentIndex = getAlignmentIndex(skipY, skipX);
		backwardSumScores[x][y][alignmentIndex] = val;
		
	}
	
	
	/**
	 * The sum of all backward paths.
	 * @param x
	 * @param y
	 * @return
	 */
	private double getBackwardSumScore(int x, int y) {
		// Sentinel one past both ends. The aligned slot at (n, m) multiplies alignmentScore(n, m)
		// = 1 by this 1.0, so the path weight enters only at the end corner; every other
		// out-of-range cell reads 0.
		if(x == n+1 && y == m+1) {
			return 1.0;
		} else {
			// sum over four possible backward move types
			return 
				getBackwardSumScore(x, y, false, false) +
				getBackwardSumScore(x, y, false, true) +
				getBackwardSumScore(x, y, true, false) +
				getBackwardSumScore(x, y, true, true);
		} 		
	}


	private void initBackwardSumScores() {
		
		// n top, m bottom
		backwardSumScores = new double[n+1][m+1][4];
		
	}
	
	private void initBackwardMaxLogScores() {
		logTopGap = Math.log(topGap);
		logBottomGap = Math.log(bottomGap);
		
		final int scoreSize = scores.length; 
		logScores = new double[scoreSize][scoreSize];				
		for(int i = 0; i < scoreSize; ++i){			
			for(int j = 0; j < scoreSize; ++j){
				logScores[i][j] = Math.log(scores[i][j]);
			}
		}				
		
		// n top, m bottom
		backwardMaxLogScores = new double[n+1][m+1];
		
		
		for(int i=0; i<n+1; ++i) {
			for(int j=0; j<m+1; ++j) {
				// Cells that are never reached stay at negative infinity, meaning weight 0.
				backwardMaxLogScores[i][j] = UNDEF;
			}
		}
		
		for(int i=0; i<n; ++i) {
			// With the bottom used up, each of the n-i remaining top symbols costs one top gap.
			// For n = 4 and i = 1 this is 3*log(topGap).
			backwardMaxLogScores[i][m] = (n-i)*logTopGap; // pr to flush remaining top
		}
		
		for(int j=0; j<m; ++j) {
			backwardMaxLogScores[n][j] = (m-j)*logBottomGap; // pr to flush remaining bottom
		}
		
		backwardMaxLogScores[n][m] = 0.0;	// pr to exit at end
	}
	
		
	
	/**
	 * Converts the log table back to weights; UNDEF cells become 0.
	 */
	private double[][] getBackwardMaxScores() {
		double[][] out = new double[n+1][m+1];
		
		
		for(int i=0; i<n+1; ++i) {
			for(int j=0; j<m+1; ++j) {
				out[i][j] = Math.exp(backwardMaxLogScores[i][j]); 
			}
		}
		
		return out;
	}
	
	
	
		
	/**
	 * numeric
	 */
	private void computeBackwardMaxLogScores() {
		
		initBackwardMaxLogScores();
	
		
		// iterate over top
		for(int x=n-1; x>=0; --x) {
			// iterate over bottom
			for(int y=m-1; y>=0; --y) {
				computeBackwardMaxLogScores(x, y);
			}
		}
		
		
	}
	
	private void computeBackwardMaxLogScores(int x, int y) {
		// fill in
		// backward score
		
		// from x position to y position
		
		// xy matches
		double max = alignmentLogCost(x, y) + backwardMaxLogScores[x+1][y+1];
		
		// erase x
		double xDelLogCost = logTopGap + backwardMaxLogScores[x+1][y];
		
		if(xDelLogCost > max) {
			max = xDelLogCost;
		}
		
		// erase y
		double yDelLogCost = logBottomGap + backwardMaxLogScores[x][y+1];
		
		if(yDelLogCost > max) {
			max = yDelLogCost;
		}
		backwardMaxLogScores[x][y] = max;		
	}


	/**
	 * Does for a given length of top and bottom (n and m resp.), not part of the state.
	 */
	private void computeBackwardSumScores() {
		
		initBackwardSumScores();		
											
		// Cells are filled from the far corner backwards so that every cell read below (row x+1,
		// or later columns in row x) already holds its final value. Reversing either loop would
		// read zeros.
		for(int x=n; x >= 0; --x) {
			for(int y=m; y >= 0; --y) {
				for(int skipY=0; skipY<2; ++skipY) {
					for(int skipX=0; skipX<2; ++skipX) {
						computeBackwardSumScore(x, y, skipY!=0, skipX!=0);
					}
				}				
			}
		}
	}

	/**
	 * @param x
	 * @param y
	 * @param skipY
	 * @param skipX
	 */
	private void computeBackwardSumScore(int x, int y, boolean skipY,
			boolean skipX) {
		double out;
		
		// one cell to the right in top and bottom
		if(skipY && skipX) {
			// just alignment score including (M+1,P+1)				
			out = alignmentScore(x, y) * getBackwardSumScore(x+1, y+1);
			
		} else if(!skipY && !skipX) {
			// two gaps from between x and y
			out = computeUnalignedBackwardSumScore(x, y);							
		} else if(!skipY && skipX) {
			// eat first character of top
			out = computeTopUnalignedBackwardSumScore(x, y, false);			
		} else {
			// eat first character of bottom
			out = computeTopUnalignedBackwardSumScore(y, x, true);						
		}
		setBackwardSumScore(x, y, skipY, skipX, out);		
	}

	/**
	 * <blockquote>
	 * [Sum_{positions to the right} move right in y, skip x until k steps] *
	 *  [align y and x at that position] *
	 *  [k right in x] 
	 * </blockquote>
	 * @param x offset in top
	 * @param y offset in bottom
	 * @param swapYX switch x,y and gapY and gapX?
	 * @return
	 */
	private double computeTopUnalignedBackwardSumScore(int x, int y,
			boolean swapYX) {
		// moving to higher y offsets
		double out = 0;
			
		double currentGapScore = swapYX? bottomGap : topGap;		
		// Skipping k symbols before the next aligned pair weighs gap^k. From position 2, reaching
		// the pair at 5 skips 2, 3 and 4 and costs topGap^3. In the swapped call x is the bottom
		// position and y the top one, so the loop walks the bottom with the top row fixed.
		for(int y2=x+1; y2<(swapYX? m : n)+1; ++y2) {
			// use backwards sums
			double backward = swapYX? 
					getBackwardSumScore(y, y2, true, true) :
					getBackwardSumScore(y2, y, true, true);
											
			out += backward * currentGapScore;

			currentGapScore *= swapYX? bottomGap : topGap;
		}
		
		return out;
	}


	/**
	 * One gap in both top and bottom, followed by any of the four
	 * alignment types at the next positions.
	 *  
	 * @param x
	 * @param y
	 */
	private double computeUnalignedBackwardSumScore(int x, int y) {
		double out = 0;
					
		// Both current symbols are dropped together, one gap each. The rest may continue with any
		// of the four move types at (x+1, y+1).
		double eatBoth = topGap * bottomGap;						
		
		out +=  eatBoth  * getBackwardSumScore(x+1, y+1, true, true);
				
		out += eatBoth  * getBackwardSumScore(x+1, y+1, true, false);
				
		out +=  eatBoth  * getBackwardSumScore(x+1, y+1, false, true);
		
		out += eatBoth  * getBackwardSumScore(x+1, y+1, false, false);

		return out;
	}


	
	/**
	 * 
	 * @param skipY
	 * @param skipX
	 * @return
	 */
	private int getAlignmentIndex(boolean skipY, boolean skipX) {
		if(skipY && skipX) return 0;
		if(skipY && !skipX) return 1;
		if(!skipY && skipX) return 2;
		if(!skipY && !skipX) return 3;
		
		throw new RuntimeException();
	}


	

	/**
	 * The score associated with aligning top x position x with bottom position y.
	 * Incorporates the substitution matrix
	 * @param x
	 * @param y
	 * @return
	 */
	private double alignmentScore(int x, int y) {		
		if(x == n || y == m) {
			// Past the end, only the (n, m) corner may align, which forces a path to end after
			// both strings are consumed.
			return (x==n && y==m) ? 1 : 0; // we must end after the (n,m)th top/bottom symbol
		} else {
			// alignment score by indexing into matrix			
			return scores[top[x]][bottom[y]];
		}
	}
	
	/**
	 * The score associated with aligning top x position x with bottom position y.
	 * Incorporates the substitution matrix
	 * @param x
	 * @param y
	 * @return
	 */
	private double alignmentLogCost(int x, int y) {
		
		
		if(x == n || y == m) {
			// Log-space form of alignmentScore: 0 stands for weight 1 and UNDEF for weight 0.
			return (x==n && y==m) ? 0 : UNDEF; // we must end after the (n,m)th top/bottom symbol
		} else {
			// alignment score by indexing into matrix			
			return logScores[top[x]][bottom[y]];
		}
	}
	
	/**
	 * Checks the DP against brute-force enumeration on a two-symbol toy alphabet; sums, argmax and
	 * sample frequencies should agree.
	 */
	public static void main(String[] args) throws MeasureZeroException {
		
		Encodings enc = Encodings.toyCtxFreeEncodings(2);
		
		double[][] scores = new double[][]{
				{4,3},
				{3,5}
		};
				
		String top = "abab";
		String bottom = "ababb";

		
		double topGap = 3;
		double bottomGap = 2;
		
		
		LongGapAlignmentSamplerParams params = new LongGapAlignmentSamplerParams(scores, topGap, bottomGap, enc);
		
		
		LongGapAlignmentSampler lgas = new LongGapAlignmentSampler(top, bottom, params);
		
		
		
		lgas.sample(new Random());
		
							
		lgas.computeBackwardSumScores();
		System.out.println("Sum for DP: " + lgas.getBackwardSumScore(0, 0));
		System.out.println("Arg max for DP: \n" + lgas.mode());
		
		double dpScore = Math.exp(lgas.getLogMaxScore());
		System.out.println("Max for DP: " + dpScore);
				
		double realScore = Math.exp(logScore(lgas.mode(), scores, topGap, bottomGap, enc));
		
		System.out.println("Real score of max: " + realScore + ", dp max(): " + dpScore);
		
		
		Counter<Derivation> samples = new Counter<Derivation>();
				
		lgas.getBackwardMaxScores();

								

		// sample
		Random rand = new Random();
		for(int i=0; i<1000000; ++i) {
			samples.incrementCount(lgas.sample(rand), 1);
		}
		System.out.println("Samples:");
		printCounter(samples);
		
		System.out.println("---");
		
				
		Set<Derivation> allDerivs = allDerivations(top, bottom);
		
		// find max
		double sum = 0;
		double max = Double.NEGATIVE_INFINITY;
		
		Derivation argMax = null;
		
		for(Derivation deriv : allDerivs) {
			double current = Math.exp(logScore(deriv, scores, topGap, bottomGap, enc));
			if(current > max) {
				max = current;
				argMax = deriv;
			}
			sum += current;
		}
		System.out.println("Sum for naive: " + sum);
		System.out.println("Arg max for naive: \n" + argMax);
		System.out.println("Max for naive: " + max);
		System.out.println("Samples:");
		printCounter(score(allDerivs, scores, topGap, bottomGap, enc));
		
	}
	
	/**
	 * Normalizes the counter and prints its entries.
	 * @param counter
	 */
	public static void printCounter(Counter<Derivation> counter) {
		counter.normalize();
		for(Derivation key : counter) {
			System.out.println(key.alignmentToString() + ":" + counter.getCount(key));
		}
	}
	
	public static Counter<Derivation> score(Set<Derivation> ds, double[][] scores, double topGap, double bottomGap, Encodings enc) {
		return score(ds, scores, topGap, bottomGap, topGap, bottomGap, enc);
	}
	
	public static double logScore(Derivation d, LongGapAlignmentSamplerParams params) {
		return logScore(d, params.substitutionMatrix, params.topGap, params.bottomGap, params.enc);
	}
	
	

	public static double logScore(Arbre<DerivationNode> arbre, LongGapAlignmentSamplerParams params) {
		
		// The root carries no derivation of its own. Every other node adds its derivation's log
		// score, so the result is the total over the tree.
		double logSum = arbre.isRoot()? 0d : logScore(arbre.getContents().getDerivation(), params);
		for(Arbre<DerivationNode> child : arbre.getChildren()) {
			logSum += logScore(child, params);
		}
		
		return logSum;
	}

	public static double logScore(Derivation d, double[][] scores, double topGap, double bottomGap, Encodings enc) {
		return logScore(d, scores, topGap, bottomGap, topGap, bottomGap, enc);
	}
	
	public static Counter<Derivation> score(Set<Derivation> ds, double[][] scores, double topGap, double bottomGap, 
			double topGapExtend, double bottomGapExtend, Encodings enc) {
		Counter<Derivation> result = new Counter<Derivation>();
		for(Derivation d : ds) {
			result.setCount(d, Math.exp(logScore(d, scores, topGap, bottomGap, topGapExtend, bottomGapExtend, enc)));
		}
		return result;
	}
	/**
	 * @param d
	 * @param scores
	 * @param topGap
	 * @param bottomGap
	 * @param enc
	 * @param topGapExtend 
	 * @param bottomGapExtend 
	 * @return
	 */
	public static double logScore(Derivation d, double[][] scores, double topGap, double bottomGap, 
			double topGapExtend, double bottomGapExtend, Encodings enc) {
		double logSum = 0;
		
		for(int i=0; i<d.getCurrentWord().length(); ++i) {
			int bottomCharId = enc.char2PhoneId(d.getCurrentWord().charAt(i));
			
			if(d.hasAncestor(i)) {
				int topIndex = d.ancestor(i);
				int topCharId = enc.char2PhoneId(d.getAncestorWord().charAt(topIndex));				
				// Indexed [bottom][top]. This matches the DP's [top][bottom] lookup only for
				// symmetric matrices, which the sampler's constructor requires.
				logSum += Math.log(scores[bottomCharId][topCharId]);
				
			} else {
				// inserted - detect contiguity				
				if(i > 0 && !d.hasAncestor(i-1)) {
					logSum += Math.log(bottomGapExtend);
				} else {
					logSum += Math.log(bottomGap);
				}
			}
		}
		
		// top insertions (flip indices)
		
		Derivation inverseD = d.invert();
		
		for(int i=0; i<inverseD.getCurrentWord().length(); ++i) {
			// see if inverse has ancestor
			if(!inverseD.hasAncestor(i)) {
				// inserted means top insertion
				
				if(i > 0 && !inverseD.hasAncestor(i-1)) {
					logSum += Math.log(topGapExtend); // extend
				} else {
					logSum += Math.log(topGap); // gap init
				}				
			}
		}
		
		
		return logSum;
	}
	
	
	public static Set<Derivation> allDerivations(String topStr, String bottomStr) {
		Set<List<Integer>> allDerivMaps = allDerivations(topStr.length(), bottomStr.length());	
		Set<Derivation> result = new HashSet<Derivation>();		
		for(List<Integer> derivationMap : allDerivMaps) {
			int[] array = new int[derivationMap.size()];
			for(int i=0; i<array.length; ++i) {
				array[i] = derivationMap.get(i);
			}
			result.add(new Derivation(array, topStr, bottomStr));
		}		
		return result;
	}
	
	
	
	
	/**
	 * 
	 * @param topLength
	 * @param bottomLength
	 */
	public static Set<List<Integer>> allDerivations(int topLength, int bottomLength) {
		Set<List<Integer>> result = new HashSet<List<Integer>>();
		
		// An empty bottom has exactly one alignment, the empty list. An empty top forces every
		// bottom symbol to INSERTED.
		if(bottomLength == 0) {						
			result.add(new ArrayList<Integer>());
			return result;
		} else if(topLength == 0) {
			List<Integer> list = new ArrayList<Integer>();
			for(int i=0; i<bottomLength; ++i) {
				list.add(INSERTED);
			}
			result.add(list);
			return result;
		}
				
		// last top char does not align
		result.addAll(allDerivations(topLength-1,bottomLength));
		
		Set<List<Integer>> truncBotRec = allDerivations(topLength,bottomLength-1);		
		append(truncBotRec,INSERTED);
		result.addAll(truncBotRec);
		
		Set<List<Integer>> truncTopBot = 
			allDerivations(topLength-1,bottomLength-1);
		// append mutates the lists in place, which changes their hash codes, so it must run before
		// they are added to result. Each recursive call returns its own lists, so no other set is
		// affected.
		append(truncTopBot,topLength-1);
		result.addAll(truncTopBot);
				
		return result;
	}


	private static void append(Set<List<Integer>> lists, int value) {
		for(List<Integer> item : lists) {
			item.add(value);
		}		
	}

	
	
}
