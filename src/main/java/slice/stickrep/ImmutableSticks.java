/*
 * Keeps a private snapshot of another Sticks. The constructor replays each source break ratio into
 * a LinkedSticks, and reads are passed to that copy, while add and updateV throw
 * UnsupportedOperationException.
 */
package slice.stickrep;

import java.util.List;

/**
 * A read-only copy of other sticks; add and updateV throw.
 */
public class ImmutableSticks implements Sticks {
	private final Sticks copy = new LinkedSticks();

	public ImmutableSticks(Sticks source) {
		// Adding the v values in order rebuilds every length w, since each w depends on the ratios
		// before it; later changes to source do not reach the copy.
		for (int i = 0; i < source.nSticks(); i++)
			copy.add(source.retreiveV(i));
	}

	@Override
	public int add(double v) {
		throw new UnsupportedOperationException();
	}

	@Override
	public double retreiveV(int i) {
		return copy.retreiveV(i);
	}

	@Override
	public double retreiveW(int i) {
		return copy.retreiveW(i);
	}

	@Override
	public int retreiveIndex(double u) {
		return copy.retreiveIndex(u);
	}

	@Override
	public void updateV(int index, double newV) {
		throw new UnsupportedOperationException();
	}

	@Override
	public double remainingStickLength() {
		return copy.remainingStickLength();
	}

	@Override
	public List<Integer> largeSticks(double wThreshold) {
		return copy.largeSticks(wThreshold);
	}

	@Override
	public int nSticks() {
		return copy.nSticks();
	}
}
