package goblin;

import java.io.Serializable;
import java.util.Collection;

import nuts.util.Tree;

/**
 * Cognates over a topology, with the true words of the held-out language heldoutLang.
 */
public class DataLoader implements DataLoaderInterface {
	public String heldoutLang;
	private final Tree<String> topology;
	private final CognateSet cognateSet;
	private final Collection<HeldoutEntry> heldout;

	public DataLoader(Tree<String> topology, CognateSet cognateSet, String heldoutLang,
			Collection<HeldoutEntry> heldout) {
		this.topology = topology;
		this.cognateSet = cognateSet;
		this.heldoutLang = heldoutLang;
		this.heldout = heldout;
	}

	public Tree<String> getTopology() { return topology; }
	public CognateSet getCognateSet() { return cognateSet; }
	public Collection<HeldoutEntry> getHeldout() { return heldout; }

	/**
	 * The true word of the held-out language in one cognate.
	 */
	public static class HeldoutEntry implements Serializable {
		private static final long serialVersionUID = 1L;
		public final CognateId id;
		public final String trueReconstruction;

		public HeldoutEntry(CognateId id, String trueReconstruction) {
			this.id = id;
			this.trueReconstruction = trueReconstruction;
		}
	}
}
