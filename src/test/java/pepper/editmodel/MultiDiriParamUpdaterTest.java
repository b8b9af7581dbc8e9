/*
 * Builds an updater whose rule list holds only a→b at the boundary, then replaces its sparsity
 * structure with one holding only b→c. A mode update on empty counts must then give 0.5 to b→c and
 * nothing to a→b.
 */
package pepper.editmodel;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Random;

import nuts.util.Counter;

import org.junit.Test;

import pepper.Edit;
import pepper.Encodings;

public class MultiDiriParamUpdaterTest {

	/** After a new sparsity structure, the mode update puts mass on the new rule only (prior 2, 2: mode 1/2, 1/2). */
	@Test
	public void updateUsesTheNewSparsityStructure() {
		Encodings enc = Encodings.toyEncodings();
		int bc = enc.getBoundaryEqClassId(), a = enc.char2PhoneId('a'), b = enc.char2PhoneId('b'), c = enc.char2PhoneId('c');
		MultiDiriParamUpdater updater = new MultiDiriParamUpdater(enc, new Random(1),
				Collections.singletonList(new Edit(enc, bc, a, bc, b)), 2, 2, false);
		updater.setSparsityStructure(Collections.singleton(new Edit(enc, bc, b, bc, c)));
		EditParam p = updater.update(new Counter<Edit>(), true);
		assertEquals(0.5, p.substitutionCost(bc, b, bc, c), 1e-12);
		assertEquals(0.0, p.substitutionCost(bc, a, bc, b), 0.0);
	}
}
