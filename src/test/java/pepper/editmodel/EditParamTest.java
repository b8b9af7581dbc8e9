package pepper.editmodel;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import nuts.math.Indicator;
import nuts.math.MCIntegrator;

import org.junit.Test;

public class EditParamTest {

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
}
