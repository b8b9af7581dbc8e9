package smc;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Random;

import org.junit.Test;

public class SMCTest {
	/**
	 * Generation 0 gets unequal weights 1 + x; generation 1 copies its parent and weighs 1, so after
	 * resampling every last-generation particle weighs 1 and has normalized weight 1/N.
	 */
	@Test
	public void lastGenerationWeighsByTheModelAlone() {
		Model<Double> model = new Model<Double>() {
			public Double generateSample(long seed, int t, List<Double> xprev) {
				return t == 0 ? new Random(seed).nextDouble() : xprev.get(0);
			}

			public double evaluateWeight(int t, List<Double> xprev, Double xcurr) {
				return t == 0 ? 1 + xcurr : 1;
			}
		};
		SMC<Double> smc = SMC.runSMC(2, 4, model);
		for (int n = 0; n < 4; n++) {
			assertEquals(1.0, smc.getParticle(1, n).getRawWeight(), 1e-12);
			assertEquals(0.25, smc.getParticle(1, n).getNormalizedWeight(), 1e-12);
		}
	}
}
