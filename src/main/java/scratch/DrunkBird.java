/*
 * Estimates by simulation the fraction of 1000 seeded random walks on the 3D integer lattice that
 * do not come back to the origin within max steps.
 */
package scratch;

import java.util.Random;

public class DrunkBird {
	public static void main(String[] args) {
		int max = 10000000;
		Random rand = new Random(1);
		double N = 1000;
		double nSuccess = 0;
		for (int n = 0; n < N; ++n) {
			if (!birdGetsLost(max, rand))
				++nSuccess;
		}
		System.out.println(nSuccess / N);
	}

	/**
	 * Each step moves one unit in one of six axis directions. The method returns true as soon as
	 * the walk is back at the origin.
	 */
	public static boolean birdGetsLost(int max, Random rand) {
		int curX = 0;
		int curY = 0;
		int curZ = 0;

		for (int i = 0; i < max; ++i) {
			int choice = rand.nextInt(6);
			if (choice == 0)
				++curX;
			if (choice == 1)
				--curX;
			if (choice == 2)
				++curY;
			if (choice == 3)
				--curY;
			if (choice == 4)
				++curZ;
			if (choice == 5)
				--curZ;
			if (curX == 0 && curY == 0 && curZ == 0) {
				return true;
			}
		}
		return false;
	}
}
