package nuts.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A bijection between objects (null included) and 0..size()-1, in insertion order. */
public class Indexer<O> {
	private final List<O> objects = new ArrayList<O>();
	private final Map<O, Integer> indices = new HashMap<O, Integer>();

	/** Gives o the next free index unless it has one already; returns its index. */
	public int addToIndex(O o) {
		Integer i = indices.get(o);
		if (i == null) {
			i = objects.size();
			objects.add(o);
			indices.put(o, i);
		}
		return i;
	}

	/** The index of o, -1 if absent. */
	public int o2i(O o) {
		Integer i = indices.get(o);
		return i == null ? -1 : i;
	}

	public O i2o(int i) {
		return objects.get(i);
	}

	public boolean containsObject(O o) {
		return indices.containsKey(o);
	}

	public int size() {
		return objects.size();
	}

	/** The objects in index order. */
	public List<O> objects() {
		return objects;
	}
}
