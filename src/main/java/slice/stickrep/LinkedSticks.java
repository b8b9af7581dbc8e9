package slice.stickrep;

import java.util.ArrayList;
import java.util.List;

/**
 * Sticks kept in insertion order, each with its break ratio v and its length w.
 */
public class LinkedSticks implements Sticks {
	private final List<Double> vs = new ArrayList<Double>();
	private final List<Double> ws = new ArrayList<Double>();
	private double remaining = 1.0;

	@Override
	public int add(double v) {
		vs.add(v);
		ws.add(v * remaining);
		remaining *= 1 - v;
		return vs.size() - 1;
	}

	@Override
	public double retreiveV(int i) {
		return vs.get(i);
	}

	@Override
	public double retreiveW(int i) {
		return ws.get(i);
	}

	/**
	 * The stick containing u: the smallest i with w[0] + ... + w[i] > u. A u at or past the
	 * assigned length (by rounding) gives the last stick.
	 */
	@Override
	public int retreiveIndex(double u) {
		double sum = 0;
		for (int i = 0; i < ws.size(); i++) {
			sum += ws.get(i);
			if (sum > u)
				return i;
		}
		return ws.size() - 1;
	}

	@Override
	public void updateV(int index, double newV) {
		vs.set(index, newV);
		double rem = 1.0;
		for (int i = 0; i < index; i++)
			rem *= 1 - vs.get(i);
		for (int i = index; i < vs.size(); i++) {
			ws.set(i, vs.get(i) * rem);
			rem *= 1 - vs.get(i);
		}
		remaining = rem;
	}

	@Override
	public double remainingStickLength() {
		return remaining;
	}

	@Override
	public List<Integer> largeSticks(double wThreshold) {
		List<Integer> result = new ArrayList<Integer>();
		for (int i = 0; i < ws.size(); i++)
			if (ws.get(i) > wThreshold)
				result.add(i);
		return result;
	}

	@Override
	public int nSticks() {
		return vs.size();
	}
}
