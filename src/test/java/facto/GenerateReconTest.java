/*
 * Builds posterior weights for a 6x6 matching from noisy observations (variance 0.02, seed 2) and
 * decodes them twice with four MFBP iterations each. The first run uses row and column factors,
 * and the second uses HMM-chain factors with two states per cell; both must decode with zero loss.
 */
package facto;

import static org.junit.Assert.*;

import java.util.Random;

import nuts.util.CoordinatesPacker;

import org.junit.Test;

public class GenerateReconTest {

	/** main's two reconstructions on a small, barely noisy instance: row/column BP and the HMM-chain factors both decode the identity. */
	@Test
	public void bothReconstructionsRecoverIdentity() {
		int N = 6;
		double var = 0.02;
		double[][] weights = GenerateRecon.posteriorWeights(GenerateRecon.noisyObservations(new Random(2), var, N), var);

		CoordinatesPacker cp = new CoordinatesPacker(N);
		double[] params = new double[N * N];
		// Each flat index is mapped back to its row and column by the packer, and the parameter is
		// the log of that cell's weight.
		for (int i = 0; i < params.length; i++) params[i] = Math.log(weights[cp.int2coord(i)[0]][cp.int2coord(i)[1]]);
		MFBP bp = new MFBP(params, new Factor[] { BipartiteMatching.getFunctionFactor(false, cp, N),
				BipartiteMatching.getFunctionFactor(true, cp, N) }, true, false);
		for (int i = 0; i < 4; i++) bp.iterate();
		assertEquals(0.0, GenerateRecon.loss(GenerateRecon.decode(MFBP.unpack(bp.moments(), cp))), 0);

		CoordinatesPacker.MSCoordinatePacker mscp = new CoordinatesPacker.MSCoordinatePacker(new int[] { N, N, 2 });
		params = new double[N * N * 2];
		for (int i = 0; i < params.length; i++) {
			int[] c = mscp.int2coord(i);
			// The second state of each cell gets an extra log 100, so it starts 100 times heavier
			// than the first.
			params[i] = Math.log(weights[c[0]][c[1]]) + (c[2] == 1 ? Math.log(100) : 0);
		}
		bp = new MFBP(params, new Factor[] { BipartiteMatching.getHMMFunctionFactor(false, mscp, N, 0),
				BipartiteMatching.getHMMFunctionFactor(true, mscp, N, 0) }, true, false);
		for (int i = 0; i < 4; i++) bp.iterate();
		double[][] cells = new double[N][N];
		for (int i = 0; i < N; i++)
			for (int j = 0; j < N; j++) cells[i][j] = bp.moments()[mscp.coord2int(i, j, 0)] + bp.moments()[mscp.coord2int(i, j, 1)];
		assertEquals(0.0, GenerateRecon.loss(GenerateRecon.decode(cells)), 0);
	}
}
