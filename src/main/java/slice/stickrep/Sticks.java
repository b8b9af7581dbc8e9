package slice.stickrep;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;

import unnamed.TestDb;

/**
 * A labelled list of (v,w) values, normally added in a sequence of one to one,
 * plus possibly some fast access method afterward.
 * 
 * 
 */
public interface Sticks {
	/**
	 * add the next stick
	 * 
	 * @param v
	 *            the length of the stick is v*remainingStickLength()
	 * @return the label of the new stick
	 */
	int add(double v);

	/**
	 * returns the stick ratio corresponding to this stick.
	 * 
	 * @param i
	 *            the index
	 * @return the v that correspond to the ratio at which this stick
	 *         was broken
	 */
	double retreiveV(int i);

	/**
	 * returns the proportion corresponding to this stick, suitable for use in
	 * computations involving or that are invariant to exchangeability. keep in
	 * mind that computations involving a massively truncated proportion vector
	 * will tend to lump in the tail.
	 * 
	 * @param i
	 *            the index
	 * @return the weight w that correspond to the proportion this stick
	 *         occupies in the stick break
	 */
	double retreiveW(int i);

	/**
	 * returns the index of the stick that the height lies on
	 * 
	 * @param u
	 *            assumed to have proper range, ie u \in [0,
	 *            1-remainingStickLength()]
	 * 
	 * @return retreiveIndex(u) = argmax_i sum_{l <= i} w[l] < u
	 */
	int retreiveIndex(double u);

	/**
	 * do not call this unless alpha changes. private marker variables are
	 * likely to be inconsistent otherwise.
	 * 
	 * @param index
	 *            numeric starting from 0, ie the first stick
	 * @param newV
	 *            the weight specified by the break (not premultiplied by the
	 *            length of the broken stick).
	 */
	void updateV(int index, double newV);

	/**
	 * the length of the stick that has not been assigned yet, ie 1 minus the
	 * sum of the w's of the sticks added so far.
	 */
	double remainingStickLength();

	/**
	 * @param wThreshold
	 * @return the incices such that w[l] > wThreshold
	 */
	List<Integer> largeSticks(double wThreshold);

	/**
	 * Number of sticks added so far; valid indices run from 0 to nSticks() - 1. Each add takes v
	 * times what remains, so the remaining length shrinks by the factor (1 - v).
	 */
	int nSticks();

	/**
	 * runs tests to make sure that all classes implementing the interface
	 * support all the methods correctly.
	 * 
	 */
	public static class SticksTest {
		private List<Sticks> implementations = new ArrayList<Sticks>();
		/**
		 * Three breaks at 0.5 give w = (0.5, 0.25, 0.125), leaving 0.125 unassigned.
		 */
		private int nSticks = 3;

		/**
		 * Gives every implementation the same nSticks breaks, so their answers can be compared.
		 */
		@Before
		public void loadImplementations() {
			// Each further Sticks implementation is registered here to be covered by the same
			// fixtures.
			implementations.add(new LinkedSticks());
			for (Sticks sticks : implementations) {
				for (int i = 0; i < nSticks; i++)
					sticks.add(0.5);
			}
		}

		@TestDb
		public void testRemainingStickLength() {
			throw new Error("Unresolved compilation problem: \n\tTestDb cannot be resolved to a type\n");
		}

		@TestDb
		public void testRetreiveW() {
			throw new Error("Unresolved compilation problem: \n\tTestDb cannot be resolved to a type\n");
		}

		@TestDb
		public void testRetreiveV() {
			throw new Error("Unresolved compilation problem: \n\tTestDb cannot be resolved to a type\n");
		}

		@TestDb
		public void testRetreiveIndex() {
			throw new Error("Unresolved compilation problem: \n\tTestDb cannot be resolved to a type\n");
		}

		@TestDb
		public void testUpdateV() {
			throw new Error("Unresolved compilation problem: \n\tTestDb cannot be resolved to a type\n");
		}
	}
}
