/*
 * Prints a 64 by 64 table of knight moves on an 8 by 8 board. For each square, every square a
 * knight can reach from it gets count 1, and the row is normalised and printed on one line.
 */
package scratch;

import fig.basic.Pair;

import java.util.ArrayList;
import java.util.List;

import nuts.util.Counter;

public class EnumChessStates {

	private static List<Pair<Integer, Integer>> states() {
		List<Pair<Integer, Integer>> result = new ArrayList<Pair<Integer, Integer>>();
		for (int i = 0; i < 8; ++i) {
			for (int j = 0; j < 8; ++j) {
				result.add(new Pair<Integer, Integer>(i, j));
			}
		}
		return result;
	}

	public static void main(String[] args) {
		List<Pair<Integer, Integer>> states = states();
		for (Pair<Integer, Integer> s1 : states) {
			Counter<Integer> nhbrPrs = new Counter<Integer>();
			for (int i = 0; i < states.size(); ++i) {
				Pair<Integer, Integer> s2 = states.get(i);
				// A knight move changes one coordinate by 1 and the other by 2, so the corner
				// (0,0) matches only (1,2) and (2,1).
				if ((Math.abs(s1.getFirst() - s2.getFirst()) == 1
						&& Math.abs(s1.getSecond() - s2.getSecond()) == 2 || (Math
						.abs(s1.getFirst() - s2.getFirst()) == 2)
						&& Math.abs(s1.getSecond() - s2.getSecond()) == 1))
					nhbrPrs.incrementCount(i, 1);
			}
			nhbrPrs.normalize();
			for (int i = 0; i < states.size(); ++i) {
				System.out.print(nhbrPrs.getCount(i) + " ");
			}
			System.out.println();
		}
	}
}
