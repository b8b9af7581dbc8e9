package goblin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.Window;

import java.util.Arrays;

import org.junit.Test;

import pepper.Edit;
import pepper.Encodings;

public class DerivationTreeTest {

	/**
	 * a -> a b (b inserted right), b deleted, c -> b c (b inserted left), a -> a turn abca into
	 * abbca.
	 */
	@Test
	public void editsBecomeLinksThatInvertAndProject() {
		Encodings enc = Encodings.toyEncodings();
		int a = 0, b = 1, c = 2, V = 0, C = 1, B = 2;
		Derivation d = Derivation.editList2Derivation(Arrays.asList(new Edit(enc, B, a, C, a, b),
				new Edit(enc, V, b, C), new Edit(enc, C, c, V, b, c), new Edit(enc, C, a, B, a)));
		assertEquals(new Derivation(new int[] {0, -1, -1, 2, 3}, "abca", "abbca"), d);
		assertEquals("a--bca\nabb-ca", d.alignmentToString());
		Derivation inverse = d.invert();
		assertEquals(new Derivation(new int[] {0, -1, 3, 4}, "abbca", "abca"), inverse);
		assertFalse(inverse.hasAncestor(1));
		// the inserted b at 2 lies between the links 0-0 and 3-2: the deleted b at 1 is free
		Window top = d.project(new Window(2, 2));
		assertEquals(1, top.left);
		assertEquals(1, top.right);
		assertEquals("a[b]ca", top.toString("abca"));
	}
}
