package nuts.io;

import java.util.Iterator;

public final class IteratorWrapper {
	private IteratorWrapper() {}

	/** it as an Iterable, for a single for-each. */
	public static <T> Iterable<T> IW(final Iterator<T> it) {
		return () -> it;
	}
}
