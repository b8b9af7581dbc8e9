package pepper;

import java.io.Serializable;

/**
 * The environment (c1, x, c2) of an edit: left context class, focus phone, right context class.
 * Like Edit, equality ignores enc.
 */
public final class Environment implements Serializable {

	private static final long serialVersionUID = 1L;

	public final int c1, x, c2;
	private final Encodings enc;

	public Environment(Encodings enc, int c1, int x, int c2) {
		this.enc = enc;
		this.c1 = c1;
		this.x = x;
		this.c2 = c2;
	}

	public Encodings getEncodings() {
		return enc;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Environment)) return false;
		Environment other = (Environment) o;
		return c1 == other.c1 && x == other.x && c2 == other.c2;
	}

	@Override
	public int hashCode() {
		return (29 * c1 + x) * 29 + c2;
	}
}
