/*
 * Sets the shared static map and indexer of IsingMeasureFactorization for the grid from
 * Graphs.boundedGrid(2, N), with two states per vertex. It then draws four distinct random forest
 * covers with seed 1, builds one ForestFacto per cover, runs ten MFBP iterations and requires a
 * finite log-partition estimate.
 */
package facto;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import nuts.math.GMFctUtils;
import nuts.math.Graph;
import nuts.math.Graphs;
import nuts.math.TabularGMFct;

import org.junit.Test;

public class IsingMeasureFactorizationTest {

	/**
	 * main's rounds with several distinct spanning forests: MFBP iterates to a finite estimate
	 * (coordinates a forest lacks once turned into -Infinity and zero-mass trees).
	 */
	@Test
	public void distinctForestsGiveFiniteEstimate() {
		// The statics must be set before anything below, because the MFBP parameter vector is
		// sized from indexer.size().
		IsingMeasureFactorization.map = new HashMap<Integer, Integer>();
		Graph<Integer> grid = Graphs.boundedGrid(2, IsingMeasureFactorization.N);
		for (Integer v : grid.vertexSet()) IsingMeasureFactorization.map.put(v, 2);
		IsingMeasureFactorization.indexer = GMFctUtils.createIndexer(new TabularGMFct<Integer>(grid, IsingMeasureFactorization.map));
		Random rand = new Random(1);
		List<Graph<Integer>> forests = new ArrayList<Graph<Integer>>();
		for (int round = 0; round < 4; round++) {
			// forests holds the covers already drawn and is passed in so that the new cover
			// differs from each of them.
			Graph<Integer> forest = IsingMeasureFactorization.nextDistinctRandomForestCover(grid, forests, rand, 10);
			assertEquals(24, Graphs.edgeSet(forest).size());
			forests.add(forest);
		}
		Factor[] factors = new Factor[forests.size()];
		for (int i = 0; i < factors.length; i++) factors[i] = new IsingMeasureFactorization.ForestFacto(forests.get(i));
		// The parameters start at zero, one for each indexed coordinate.
		MFBP mfBP = new MFBP(new double[IsingMeasureFactorization.indexer.size()], factors, true, true);
		for (int iter = 0; iter < 10; iter++) mfBP.iterate();
		double estimate = mfBP.logPartitionEstimate();
		assertFalse(Double.isNaN(estimate) || Double.isInfinite(estimate));
	}
}
