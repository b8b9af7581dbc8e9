package goblin;

import java.util.Collection;

import goblin.DataLoader.HeldoutEntry;

/**
 * A data set: cognates and the held-out reconstructions to evaluate against.
 */
public interface DataLoaderInterface {
	public CognateSet getCognateSet();
	public Collection<HeldoutEntry> getHeldout();
}
