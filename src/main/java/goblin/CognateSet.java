/*
 * Holds cognates keyed by id in two insertion-ordered maps, one of derivation trees and one of
 * observation trackers, which addCognate fills together so both keep the same keys. The lookups
 * and counts read those maps, and saveCognateSet and restoreCognateSet write and read the whole
 * set as one serialized object.
 */
package goblin;

import fig.basic.IOUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import goblin.DerivationTree.DerivationNode;
import nuts.util.Arbre;

/**
 * Cognates by id, each a derivation tree with the set of languages observed in it. Adding an id
 * again replaces its entry.
 */
public class CognateSet implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Being a LinkedHashMap, it keeps getCognateIds in insertion order, and re-adding an id
	 * replaces its value while keeping its first position.
	 */
	private final Map<CognateId, Arbre<DerivationNode>> trees = new LinkedHashMap<CognateId, Arbre<DerivationNode>>();
	private final Map<CognateId, ObservationsTracker> observations = new LinkedHashMap<CognateId, ObservationsTracker>();

	public void addCognate(CognateId id, Arbre<DerivationNode> tree, ObservationsTracker obs) {
		trees.put(id, tree);
		observations.put(id, obs);
	}

	public Arbre<DerivationNode> getTree(CognateId id) {
		return trees.get(id);
	}

	public ObservationsTracker getObs(CognateId id) {
		return observations.get(id);
	}

	/**
	 * This is the live key view of trees, so later additions show up in it.
	 */
	public Collection<CognateId> getCognateIds() {
		return trees.keySet();
	}

	public int size() {
		return trees.size();
	}

	/**
	 * Throws unless the id was added, because get returns null for unknown ids.
	 */
	public int nObserved(CognateId id) {
		return observations.get(id).observedLanguages().size();
	}

	public String toString(CognateId id) {
		return "Observed: " + getObs(id) + "\n" + getTree(id).deepToString();
	}

	public static void saveCognateSet(CognateSet cs, String path) throws IOException {
		ObjectOutputStream oos = IOUtils.openBinOut(path);
		oos.writeObject(cs);
		oos.close();
	}

	/**
	 * Expects the single object written by saveCognateSet; the cast fails if the file holds
	 * anything else.
	 */
	public static CognateSet restoreCognateSet(String path) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = IOUtils.openBinIn(path);
		CognateSet result = (CognateSet) ois.readObject();
		ois.close();
		return result;
	}
}
