/*
 * Estimates by simulation how often the sum of 1000 uniform draws of indices 0 to 5 is a multiple
 * of 19, over 10000 trials, and prints that fraction.
 */
package scratch;

import fig.prob.SampleUtils;

import java.util.Random;

public class Dices {

	public static void main(String [] args) {
		Random rand = new Random();
		
		double [] prs = new double[6];
		double trials = 0, success = 0;
		for (trials = 0; trials < 10000; trials++){
			for (int k = 0; k < prs.length; k++) {
				prs[k] = 1d / 6;
			}
			int sum = 0;
			for (int i = 0; i < 1000; ++i) {
				int die = SampleUtils.sampleMultinomial(rand, prs);
				sum += die;
			}
			if (sum % 19 == 0)
				success++;
		}
		System.out.println(success / trials);
	}
}
