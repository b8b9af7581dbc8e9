package facto;

import java.util.Random;

import nuts.tui.Table;
import nuts.util.CoordinatesPacker;
import nuts.util.MathUtils;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

public class DimerModel {

	public CoordinatesPacker.MSCoordinatePacker packer;
	public int N;
	public int[][] squares;
	public final static int BLANK = -1, FORBID = -2, REJECT = -1;
	
	private boolean inRange(int row, int col){
		return col >= 0 && col < nCols() && inBound(row) && squares[row][col] != FORBID;
	}
	
	private boolean nghbr(int row1, int col1, int row2){
		// a path steps from (row1, col1) to (row2, col1 + 1) flat or one row up
		return inRange(row1, col1) && inRange(row2, col1 + 1) && (row2 == row1 || row2 == row1 + 1);
	}
	
	public int nRows(int col){
		return N + Math.min(col, N) - Math.max(0, col - N);
	}

	public int nRows(){
		return 2 * N;
	}
	public int nCols(){
		return 2 * N + 1;
	}
	
	private boolean inBound(int row) {
		return row >= 0 && row < nRows();
	}
	
	public int canFlip(int row, int col, boolean up){
		// The path at (row, col) moves one row up (down) if it comes in flat (up), goes on up (flat)
		// and the square it moves to is free; returns the path, or REJECT.
		if (!inRange(row, col) || squares[row][col] < 0 || col == 0 || col == nCols() - 1)
			return REJECT;
		int path = squares[row][col], target = up ? row + 1 : row - 1;
		boolean steps = up ? squares[row][col - 1] == path && rightDiag(row, col) == path
				: leftDiag(row, col) == path && squares[row][col + 1] == path;
		return steps && inRange(target, col) && squares[target][col] == BLANK ? path : REJECT;
	}
	
	public int leftDiag(int row, int col){
		return inRange(row - 1, col - 1) ? squares[row - 1][col - 1] : FORBID;
	}
	
	public int rightDiag(int row, int col){
		return inRange(row + 1, col + 1) ? squares[row + 1][col + 1] : FORBID;
	}
	
	public void mcmcSteps(Random rand, int n, SummaryStatistics acceptPr) {
		for (int i = 0; i < n; i++)
			acceptPr.addValue(mcmcStep(rand) ? 1 : 0);
	}
	
	public boolean mcmcStep(Random rand) {
		// Metropolis with a symmetric proposal: the tilings are equally likely.
		int row = rand.nextInt(nRows()), col = rand.nextInt(nCols());
		boolean up = rand.nextBoolean();
		if (canFlip(row, col, up) == REJECT)
			return false;
		flip(row, col, up);
		return true;
	}

	public void flip(int row, int col, boolean up){
		squares[up ? row + 1 : row - 1][col] = squares[row][col];
		squares[row][col] = BLANK;
	}
	
	public void checkValid() {
		// Per column the paths 0..N-1 from the bottom, each coming from the same or the row below.
		for (int col = 0; col < nCols(); col++) {
			int expected = 0;
			for (int row = 0; row < nRows(); row++) {
				int path = squares[row][col];
				if (path >= 0 && (path != expected++ || col > 0 && squares[row][col - 1] != path
						&& leftDiag(row, col) != path))
					throw new RuntimeException("Invalid path " + path + " at row " + row
						+ ", column " + col);
			}
			if (expected != N)
				throw new RuntimeException("Column " + col + " has " + expected + " paths");
		}
	}
	
	public String print(double[] naturalParameters, int path){
		// The path's marginals, top row first.
		final double[] moments = MathUtils.logistic(naturalParameters);
		return new Table(new Table.Populator() {
			public void populate() {
				for (int row = 0; row < nRows(); row++)
					for (int col = 0; col < nCols(); col++)
						if (inRange(row, col))
							set(nRows() - 1 - row, col,
							String.format("%.2f", moments[packer.coord2int(path, row, col)]));
			}
		}).toString();
	}
	
	public DimerModel(int N) {
		// Lozenge tilings of the hexagon of side N as N non-crossing paths: path p goes from row p
		// of column 0 to row p + N of column 2N, each step flat or one row up; it starts flat.
		this.N = N;
		squares = new int[nRows()][nCols()];
		for (int col = 0; col < nCols(); col++) {
			int low = Math.max(0, col - N);
			for (int row = 0; row < nRows(); row++)
				squares[row][col] = row >= low && row < low + nRows(col) ? BLANK : FORBID;
			for (int path = 0; path < N; path++)
				squares[path + low][col] = path;
		}
		packer = new CoordinatesPacker.MSCoordinatePacker(new int[] { N, nRows(), nCols() });
	}
	
	
	public Factor getPairwiseFactor(final int firstPath){
		// Natural parameters: one per (path, row, col), the indicator that the path is there. This
		// factor holds paths firstPath and firstPath + 1 to their ends and apart: exact moments by
		// forward-backward over the columns on the pair of rows; other paths are left free.
		return new Factor() {
			public double[] gradient(double[] naturalParameters) {
				int R = nRows(), C = nCols(), second = firstPath + 1;
				double[][][] fwd = new double[C][R][R], bwd = new double[C][R][R];
				double[][] w1 = new double[C][], w2 = new double[C][];
				for (int col = 0; col < C; col++) {
					w1[col] = weights(naturalParameters, firstPath, col);
					w2[col] = weights(naturalParameters, second, col);
				}
				for (int col = 0; col < C; col++)
					for (int r1 = 0; r1 < R; r1++)
						for (int r2 = r1 + 1; r2 < R; r2++) {
							double sum = col == 0 && r1 == firstPath && r2 == second ? 1 : 0;
							for (int d1 = 0; col > 0 && d1 < 2; d1++)
								for (int d2 = 0; d2 < 2; d2++)
									if (nghbr(r1 - d1, col - 1, r1) && nghbr(r2 - d2, col - 1, r2))
										sum += fwd[col - 1][r1 - d1][r2 - d2];
							fwd[col][r1][r2] = sum * w1[col][r1] * w2[col][r2];
						}
				for (int col = C - 1; col >= 0; col--)
					for (int r1 = 0; r1 < R; r1++)
						for (int r2 = r1 + 1; r2 < R; r2++) {
							double sum = col == C - 1 && r1 == firstPath + N && r2 == second + N ? 1
							: 0;
							for (int d1 = 0; col < C - 1 && d1 < 2; d1++)
								for (int d2 = 0; d2 < 2; d2++)
									if (nghbr(r1, col, r1 + d1) && nghbr(r2, col, r2 + d2))
										sum += bwd[col + 1][r1 + d1][r2 + d2] * w1[col + 1][r1 + d1]
												* w2[col + 1][r2 + d2];
							bwd[col][r1][r2] = sum;
						}
				double[] result = MathUtils.logistic(naturalParameters);
				for (int col = 0; col < C; col++) {
					double z = 0;
					for (int r1 = 0; r1 < R; r1++)
						for (int r2 = 0; r2 < R; r2++)
							z += fwd[col][r1][r2] * bwd[col][r1][r2];
					for (int r = 0; r < R; r++) {
						result[packer.coord2int(firstPath, r, col)] = 0;
						result[packer.coord2int(second, r, col)] = 0;
					}
					for (int r1 = 0; r1 < R; r1++)
						for (int r2 = 0; r2 < R; r2++) {
							double p = fwd[col][r1][r2] * bwd[col][r1][r2] / z;
							result[packer.coord2int(firstPath, r1, col)] += p;
							result[packer.coord2int(second, r2, col)] += p;
						}
				}
				return result;
			}

			public double entropy(double[] naturalParameters) {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public String toString() {
		// Path numbers, '.' for a free square, top row first.
		return new Table(new Table.Populator() {
			public void populate() {
				for (int row = 0; row < nRows(); row++)
					for (int col = 0; col < nCols(); col++)
						if (squares[row][col] != FORBID)
							set(nRows() - 1 - row, col,
								squares[row][col] == BLANK ? "." : squares[row][col]);
			}
		}).toString();
	}
	
	public static void main(String[] args) {
		// Path marginals of the N = 3 hexagon from MCMC, then from BP over the pairwise factors.
		Random rand = new Random(1);
		DimerModel model = new DimerModel(3);
		System.out.println(model);
		SummaryStatistics acceptPr = new SummaryStatistics();
		double[] frequencies = new double[model.N * model.nRows() * model.nCols()];
		int nSamples = 10000;
		for (int i = 0; i < nSamples; i++) {
			model.mcmcSteps(rand, 100, acceptPr);
			for (int row = 0; row < model.nRows(); row++)
				for (int col = 0; col < model.nCols(); col++)
					if (model.squares[row][col] >= 0)
						frequencies[model.packer.coord2int(model.squares[row][col], row, col)] +=
						1.0 / nSamples;
		}
		model.checkValid();
		System.out.println(model);
		System.out.println("Acceptance rate=" + acceptPr.getMean());
		Factor[] factors = new Factor[model.N - 1];
		for (int path = 0; path < factors.length; path++)
			factors[path] = model.getPairwiseFactor(path);
		MFBP bp = new MFBP(new double[frequencies.length], factors, true, false);
		for (int iter = 0; iter < 3; iter++)
			bp.iterate();
		for (int path = 0; path < model.N; path++)
			System.out.println("BP marginals of path " + path + ":\n"
					+ model.print(bp.paramPlusAllZetas(), path));
		System.out.println("RMS difference of BP and MCMC marginals="
				+ MFBP.rms(bp.moments(), frequencies));
	}
	
	// Relative weights of the rows of path at col, exp(natural parameter - max); a +Infinity row
	// takes all the weight.
	private double[] weights(double[] naturalParameters, int path, int col) {
		double max = Double.NEGATIVE_INFINITY;
		for (int row = 0; row < nRows(); row++)
			max = Math.max(max, naturalParameters[packer.coord2int(path, row, col)]);
		double[] result = new double[nRows()];
		for (int row = 0; row < nRows(); row++) {
			double x = naturalParameters[packer.coord2int(path, row, col)];
			result[row] = x == max ? 1 : Math.exp(x - max);
		}
		return result;
	}
}
