/*
 * Samples Beta(1,c) restricted to [min,max] by inverting its CDF, either with a caller's Random
 * or, through the Sampler interface, with its own. The nested adapter draws the untruncated
 * Beta(1,c) as the first component of a Dirichlet(1,c) draw. The test class estimates moments of
 * either sampler over 10000 Monte Carlo iterations, next to a closed-form mean and second moment
 * for comparison.
 */
package slice.util;

import fig.prob.Dirichlet;

import java.util.Random;

import nuts.math.MCIntegrator;
import nuts.math.Poly;
import nuts.math.Sampler;

import unnamed.TestDb;

/**
 * a truncated Beta(1,c) distribution
 * 
 */
public class TruncatedBeta implements Sampler<Double> {

	public static class UntruncatedBetaAdapter implements Sampler<Double> {

		private final double c;
		private Random rand = new Random();

		public UntruncatedBetaAdapter(double c) {
			this.c = c;
		}

		@Override
		public double previousSampleWeigth() {
			return 1;
		}

		@Override
		public Double sample() {
			return Dirichlet.sample(rand, new double[] { 1, c })[0];
		}

	}

	/**
	 * the "c" in Beta(1,c)
	 */
	private double c;
	/**
	 * minimum of support
	 */
	private double min;
	/**
	 * maximum of support
	 */
	private double max;

	public TruncatedBeta(double c, double min, double max) {
		assert min >= 0 && min <= max && max <= 1;
		assert c > 0;
		this.c = c;
		this.min = min;
		this.max = max;
	}

	/**
	 * sample using inverse-CDF method
	 */
	public double sample(Random rand) {
		// Beta(1,c) has CDF 1-(1-x)^c, so the truncated CDF is (P1-(1-x)^c)/(P1-P2); setting it
		// equal to uni gives (1-x)^c = (uni-A)/B. With min 0 and max 1, A = 1 and B = -1, which
		// gives 1-(1-uni)^(1/c); for c = 1 that is uni itself.
		double P1 = Math.pow(1 - min, c);
		double P2 = Math.pow(1 - max, c);
		double A = P1 / (P1 - P2);
		double B = -1 / (P1 - P2);
		double uni = rand.nextDouble();
		return 1 - Math.pow((uni - A) / B, 1 / c);
	}

	@TestDb
	public static void sampleTest() {
		throw new Error("Unresolved compilation problem: \n\tTestDb cannot be resolved to a type\n");
	}

	@Override
	public double previousSampleWeigth() {
		return 1;
	}

	private Random rand = new Random();

	@Override
	public Double sample() {
		return sample(rand);
	}

	/**
	 * main method used to sanity check
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		Random rand = new Random();
		TruncatedBeta tb = new TruncatedBeta(10, 0, 1);
		for (int i = 0; i < 10; i++) {
			System.out.println(tb.sample(rand));
		}

	}

	/**
	 * simple tests
	 * 
	 */
	public static class TruncatedBetaTest {
		@TestDb
		public void testBetaExpectations() {
			throw new Error("Unresolved compilation problem: \n\tTestDb cannot be resolved to a type\n");
		}

		/**
		 * true first moment
		 */
		public double trueMean(double c) {
			return 1 / (1 + c);
		}

		/**
		 * true second moment
		 */
		public double trueEX2(double c) {
			// This is the variance c/((1+c)^2(2+c)) plus the squared mean; for c = 1 that is 1/12
			// + 1/4 = 1/3, the second moment of the uniform distribution.
			return c / (1 + c) / (1 + c) / (2 + c) + trueMean(c) * trueMean(c);
		}

		/**
		 * @param c
		 * @param min
		 * @param max
		 * @param moment
		 * @return the scalar moment corresponding to the distribution
		 *         TruncatedBeta(c, min, max)
		 */
		public double expectation(double c, double min, double max,
				double moment, boolean useDirCode) {
			Sampler<Double> tb = null;
			if (useDirCode) {
				// The Dirichlet adapter has no bounds, so it only stands for the full [0,1] range.
				assert min==0;
				assert max==1;
				tb = new UntruncatedBetaAdapter(c);
			} else
				tb = new TruncatedBeta(c, min, max);
			MCIntegrator<Double> integr = new MCIntegrator<Double>(tb);
			integr.setIterations(10000);
			return integr.integrate(new Poly(moment));
		}

		public double expectation(double c, double min, double max,
				double moment) {
			return expectation(c, min, max, moment, false);
		}

	}
}
