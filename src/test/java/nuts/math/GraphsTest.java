/*
 * Checks grid and tree helpers of Graphs on a 3x3 layout. It uses a bounded grid, a snake-shaped
 * path through it, and two graphs that toTree must refuse.
 */
package nuts.math;

import static org.junit.Assert.*;

import org.junit.Test;

public class GraphsTest {

	/** Grid edges, forests, the grid picture, and tree extraction, which refuses a cycle or a second component. */
	@Test
	public void gridsForestsAndTrees() {
		Graph<Integer> grid = Graphs.boundedGrid(2, 3);
		assertEquals(12, Graphs.edgeSet(grid).size());
		assertFalse(Graphs.isForest(grid));
		HashGraph<Integer> snake = new HashGraph<Integer>();
		// The path runs through 0..8 row by row, reversing on the middle row, so it spans every
		// vertex without a cycle; the picture shows the turns as vertical bars.
		int[] path = { 0, 1, 2, 5, 4, 3, 6, 7, 8 };
		for (int i = 1; i < path.length; i++) snake.addEdge(path[i - 1], path[i]);
		assertTrue(Graphs.isForest(snake));
		assertEquals("o-o-o\n    |\no-o-o\n|    \no-o-o\n", Graphs.print2DGrid(snake, 2, 3));
		assertTrue(Graphs.equals(snake, new HashGraph<Integer>(Graphs.toTree(snake))));
		// The grid has cycles and discon(2) has two components. toTree must throw a
		// RuntimeException for each, and reaching fail() means it returned instead.
		for (Graph<Integer> notTree : new Graph[] { grid, Graphs.discon(2) }) {
			try {
				Graphs.toTree(notTree);
				fail();
			} catch (RuntimeException e) {
			}
		}
	}
}
