/*
 * Checks Counter and CounterMap arithmetic and their Java serialization. It also covers the
 * traversal orders of parsed Trees, their Arbre conversion and copy, and round trips through
 * Indexer and the coordinate packers.
 */
package nuts.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nuts.lispparser.LispParser;

import org.junit.Test;

/** The contracts of nuts.util that the programs rest on. */
public class NutsUtilTest {

	/** Counters: absent keys count 0, duplicates count per occurrence, rows are created on demand, and both survive serialization. */
	@Test
	public void countersCountAndSerialize() throws Exception {
		Counter<String> c = new Counter<String>();
		assertEquals(0.0, c.getCount("a"), 0.0);
		// "a" is counted three times and "b" once, so normalizing gives a 0.75 and b 0.25; the
		// second normalize must leave these values unchanged.
		c.incrementAll(Arrays.asList("a", "b", "a", "a"), 1.0);
		c.normalize();
		c.normalize();
		assertEquals(0.75, c.getCount("a"), 1e-12);
		assertEquals("a", c.argMax());

		CounterMap<Character, String> cm = new CounterMap<Character, String>();
		// Row 'x' is created by getCounter and filled with the normalized counts. Row 'z' is never
		// created, yet getCount on it still returns 0.
		cm.getCounter('x').incrementAll(c);
		cm.incrementCount('y', "b", 3.0);
		cm.incrementCount('y', "c", 1.0);
		assertEquals(0.25, cm.getCount('x', "b"), 1e-12);
		assertEquals(0.0, cm.getCount('z', "b"), 0.0);
		// normalize works per row: 'y' held 3 and 1, so b becomes 0.75 while 'x' is already
		// normalized.
		cm.normalize();
		assertEquals(0.75, cm.getCount('y', "b"), 1e-12);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(cm);
		@SuppressWarnings("unchecked")
		CounterMap<Character, String> back = (CounterMap<Character, String>) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// The deserialized map must give back both rows in the order x, y, and the normalized
		// counts of row 'x'.
		assertEquals(Arrays.asList('x', 'y'), new ArrayList<Character>(back.keySet()));
		assertEquals(0.75, back.getCount('x', "a"), 1e-12);
	}

	/**
	 * Collects each tree's label in list order so that traversals can be compared as plain label
	 * lists.
	 */
	private static <T> List<T> labels(List<Tree<T>> trees) {
		List<T> result = new ArrayList<T>();
		for (Tree<T> t : trees) result.add(t.getLabel());
		return result;
	}

	/** Parsed trees list their subtrees in pre-order; Arbre keeps that order and the parent links. */
	@Test
	public void treesAreTraversedInPreOrder() throws Exception {
		Tree<String> tree = new LispParser("(a (b d (e f g)) (c h i))").parse();
		assertEquals("(a (b d (e f g)) (c h i))", tree.toString());
		// Pre-order lists a node before its children, left to right; post-order lists it after
		// them, so the root a comes last.
		assertEquals(Arrays.asList("a", "b", "d", "e", "f", "g", "c", "h", "i"), labels(tree.toSubTreeList()));
		assertEquals(Arrays.asList("d", "f", "g", "e", "b", "h", "i", "c", "a"), labels(tree.getPostOrderTraversal()));

		Arbre<String> arbre = Arbre.tree2Arbre(tree);
		List<String> contents = new ArrayList<String>();
		for (Arbre<String> node : arbre.nodes()) contents.add(node.getContents());
		assertEquals(labels(tree.toSubTreeList()), contents);
		// Index 4 in the pre-order list is f, whose parent is e and whose root is the top node.
		Arbre<String> f = arbre.nodes().get(4);
		assertSame(arbre, f.root());
		assertEquals("e", f.getParent().getContents());

		// arbre(child, parent) attaches the child and returns it.
		Arbre<String> child = Arbre.arbre("n", Arbre.arbre("p"));
		assertEquals("p", child.getParent().getContents());
		assertSame(child, child.root().getChildren().get(0));

		// Changing a copied node's contents must leave the source tree untouched, and the copy's
		// nodes must point to parents within the copy.
		Arbre<String> copy = arbre.copy();
		copy.nodes().get(1).setContents("B");
		assertEquals("b", arbre.nodes().get(1).getContents());
		assertSame(copy, copy.nodes().get(1).getParent());
	}

	@Test
	public void indexerAndPackersAreBijections() {
		Indexer<String> idx = new Indexer<String>();
		// null is accepted as an object, and adding it twice keeps one index, so the indexer holds
		// null at 0 and "a" at 1.
		idx.addToIndex(null);
		idx.addToIndex("a");
		idx.addToIndex(null);
		assertEquals(2, idx.size());
		assertEquals(0, idx.o2i(null));
		assertEquals("a", idx.i2o(1));

		// A packer over sizes 3, 4 and 2 has 3*4*2 = 24 codes. Each code must unpack and repack to
		// itself, and the coordinates (2,1,0) must survive the reverse trip.
		CoordinatesPacker.MSCoordinatePacker ms = new CoordinatesPacker.MSCoordinatePacker(new int[] { 3, 4, 2 });
		for (int i = 0; i < 24; i++)
			assertEquals(i, ms.coord2int(ms.int2coord(i)));
		assertArrayEquals(new int[] { 2, 1, 0 }, ms.int2coord(ms.coord2int(2, 1, 0)));
		CoordinatesPacker cp = new CoordinatesPacker(5);
		assertArrayEquals(new int[] { 3, 4 }, cp.int2coord(cp.coord2int(3, 4)));
	}
}
