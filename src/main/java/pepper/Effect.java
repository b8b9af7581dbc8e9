package pepper;

import java.io.Serializable;

/**
 * The outcome (y, z) of an edit, with Edit's conventions: y = -1 for a deletion, z = -1 for a
 * substitution. Ordered by y, then z.
 */
public final class Effect implements Serializable, Comparable<Effect> {

	private static final long serialVersionUID = 1L;

	public final int y, z;

	/**
	 * The ids alone define the effect, so enc is not kept.
	 */
	public Effect(Encodings enc, int y, int z) {
		this.y = y;
		this.z = z;
	}

	@Override
	public int compareTo(Effect o) {
		if (y != o.y) return Integer.compare(y, o.y);
		return Integer.compare(z, o.z);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Effect)) return false;
		Effect other = (Effect) o;
		return y == other.y && z == other.z;
	}

	@Override
	public int hashCode() {
		return 29 * y + z;
	}
}
