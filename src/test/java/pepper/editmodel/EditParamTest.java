package pepper.editmodel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nuts.io.IO;
import nuts.math.Indicator;
import nuts.math.MCIntegrator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pepper.Edit;
import pepper.Encodings;

public class EditParamTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * main runs testRejectionSampling(getSanityCheck3(), "ab", "b") on 100,000 draws; these are
	 * its parts on 4,000. The exact posterior of the middle word a^i b^j is b 81/128, bb 27/128,
	 * ab 9/128, abb 6/128, aab 3/128, aabb 2/128.
	 */
	@Test
	public void chainedEditsMatchTheExactPosterior() {
		EditParam p = EditParam.getSanityCheck3();
		MCIntegrator<String> integrator = new MCIntegrator<String>(new EditParam.RejectionSampler(p, p, "ab", "b"));
		integrator.setIterations(4000);
		List<Indicator<String>> fcts = new ArrayList<Indicator<String>>();
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				fcts.add(new Indicator<String>(EditParam.repeat("a", i) + EditParam.repeat("b", j)));
		List<Double> result = integrator.integrate(fcts);
		double[] exact = {0, 81, 27, 0, 9, 6, 0, 3, 2};
		for (int k = 0; k < exact.length; k++)
			assertEquals("a^" + k / 3 + " b^" + k % 3, exact[k] / 128, result.get(k), 0.04);
	}

	/** Sanity case 1 has rules for a and b only: c's environments stay empty, not NaN. */
	@Test
	public void normalizeLeavesEnvironmentsWithoutRulesEmpty() {
		EditParam p = EditParam.getSanityCheck(1);
		Encodings enc = p.getEncodings();
		int bc = enc.getBoundaryEqClassId(), a = enc.char2PhoneId('a'), b = enc.char2PhoneId('b'), c = enc.char2PhoneId('c');
		assertEquals(1.0, p.substitutionCost(bc, a, bc, b), 1e-12);
		assertEquals(0.0, p.substitutionCost(bc, c, bc, c), 0.0);
		assertEquals(0.0, p.deletionCost(bc, c, bc), 0.0);
	}

	/** A line starting with "#" is a comment, even when it holds an edit and a weight. */
	@Test
	public void parseSkipsCommentedOutRules() throws Exception {
		Encodings enc = Encodings.toyEncodings();
		int bc = enc.getBoundaryEqClassId(), a = enc.char2PhoneId('a'), b = enc.char2PhoneId('b'), c = enc.char2PhoneId('c');
		String file = new File(tmp.getRoot(), "x.params").getPath();
		IO.writeToDisk(file, new Edit(enc, bc, a, bc, b) + " : 1\n# " + new Edit(enc, bc, a, bc, c) + " : 1\n");
		EditParam p = EditParam.parseEditParam(enc, file);
		assertEquals(1.0, p.substitutionCost(bc, a, bc, b), 1e-12);
		assertEquals(0.0, p.substitutionCost(bc, a, bc, c), 0.0);
	}
}
