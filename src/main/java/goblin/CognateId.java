package goblin;

import java.io.Serializable;

/**
 * The identifier of a cognate set (for instance a corpus row).
 */
public final class CognateId implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The id of a cognate that stands alone, outside any data set. */
	public static final CognateId dummy = new CognateId("dummy");

	private final String id;

	public CognateId(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CognateId && ((CognateId) o).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
