package goblin;

import java.io.Serializable;

/**
 * A language (a node of the topology), identified by its name.
 */
public final class Taxon implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Stands for every language where the parameters are shared, or for no language at all. */
	public static final Taxon dummy = new Taxon("dummy");

	private final String name;

	public Taxon(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Taxon && ((Taxon) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
