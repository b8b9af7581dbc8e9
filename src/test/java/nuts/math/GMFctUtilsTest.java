/*
 * Checks graphical-model factor utilities. The chain in data/question1B.gmf is read, and
 * TreeSumProd's log partition is compared with brute-force enumeration. Edge entries and indexer
 * positions of a TabularGMFct are checked for independence from edge orientation. Draws from exact
 * tree marginals are turned back into frequencies with fromSamples.
 */
package nuts.math;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import nuts.util.Indexer;

import org.junit.Test;

public class GMFctUtilsTest {

	/** The shipped chain file reads as written, and TreeSumProd's logZ equals the brute-force sum over its 2^5 states. */
	@Test
	public void readChainOfShippedModel() {
		GMFct<Integer> chain = GMFctUtils.readChain(new File("data", "question1B.gmf"));
		assertEquals(5, chain.graph().vertexSet().size());
		assertEquals(0.8, chain.get(1, 0), 0);
		assertEquals(0.2, chain.get(0, 1, 1, 0), 0);
		assertEquals(0.2, chain.get(1, 0, 0, 1), 0);
		double z = 0;
		// Each code 0..31 is unpacked by Grid.int2coord into five binary values, one per vertex,
		// so the loop visits every joint assignment once. Its weight multiplies the five node
		// potentials and the four chain-edge potentials.
		for (int code = 0; code < 32; code++) {
			int[] x = Graphs.Grid.int2coord(code, 5, 2);
			double w = 1;
			for (int t = 0; t < 5; t++) {
				w *= chain.get(t, x[t]) * (t < 4 ? chain.get(t, t + 1, x[t], x[t + 1]) : 1);
			}
			z += w;
		}
		assertEquals(Math.log(z), new TreeSumProd<Integer>(chain).logZ(), 1e-12);
	}

	/** Edge entries and edge indices do not depend on the orientation an edge is read in. */
	@Test
	public void edgesAreOrientationInvariant() {
		Map<Integer, Integer> domain = new HashMap<Integer, Integer>();
		// Vertex v gets domain size v+2, so vertices 0, 1 and 2 take 2, 3 and 4 values and the two
		// edge tables have different shapes.
		for (int v = 0; v < 3; v++) domain.put(v, v + 2);
		TabularGMFct<Integer> t = GMFctUtils.zeroes(Graphs.chainGraph(3), domain);
		// The entry is set on edge (2,1) with value 3 at vertex 2 and 1 at vertex 1; reading it
		// through edge (1,2) must swap the values along with the vertices.
		t.set(2, 1, 3, 1, 7.0);
		assertEquals(7.0, t.get(1, 2, 1, 3), 0);
		Indexer<Object> indexer = GMFctUtils.createIndexer(t);
		// One index per node value (2+3+4 = 9) plus one per edge entry (2*3 + 3*4 = 18), 27 in
		// all.
		assertEquals(2 + 3 + 4 + 2 * 3 + 3 * 4, indexer.size());
		assertEquals(GMFctUtils.getEdgePotentialIndex(indexer, 1, 2, 1, 3), GMFctUtils.getEdgePotentialIndex(indexer, 2, 1, 3, 1));
		// Swapping only the values and not the vertices names a different entry, so the two
		// indices must differ.
		assertFalse(GMFctUtils.getEdgePotentialIndex(indexer, 1, 2, 1, 3) == GMFctUtils.getEdgePotentialIndex(indexer, 1, 2, 3, 1));
	}

	/** Draws from tree marginals reproduce them; no draws give NaN rather than an exception. */
	@Test
	public void samplesReproduceMarginals() {
		double[][] pot = { { 3, 1 }, { 1, 2 } };
		// The same 2x2 potential sits on every edge of the 4-chain; moments holds the exact node
		// and edge marginals that sample draws from.
		GMFct<Integer> moments = TreeSumProd.computeMoments(new GMFctUtils.SimpleGraphFct<Integer>(pot, Graphs.chainGraph(4)));
		// A fixed seed keeps the 20000 draws, and so the 0.015 tolerance, repeatable.
		Random rand = new Random(1);
		List<Map<Integer, Integer>> samples = new ArrayList<Map<Integer, Integer>>();
		for (int i = 0; i < 20000; i++) samples.add(GMFctUtils.sample(moments, rand));
		GMFct<Integer> freq = GMFctUtils.fromSamples(moments, samples);
		for (int t = 0; t < 3; t++) {
			assertEquals(moments.get(t, 1), freq.get(t, 1), 0.015);
			// freq is read with the edge reversed and the values swapped, so this also checks that
			// fromSamples' result ignores orientation.
			assertEquals(moments.get(t, t + 1, 0, 1), freq.get(t + 1, t, 1, 0), 0.015);
		}
		assertTrue(Double.isNaN(GMFctUtils.fromSamples(moments, new ArrayList<Map<Integer, Integer>>()).get(0, 0)));
	}
}
