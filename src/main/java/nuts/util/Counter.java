package nuts.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps keys to double counts; an absent key counts 0. Iterating a counter goes over its keys, in
 * insertion order.
 */
public class Counter<K> implements Iterable<K>, Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<K, Double> counts = new LinkedHashMap<K, Double>();

	public double getCount(K key) {
		Double c = counts.get(key);
		return c == null ? 0.0 : c;
	}

	public void setCount(K key, double value) {
		counts.put(key, value);
	}

	public void incrementCount(K key, double by) {
		counts.put(key, getCount(key) + by);
	}

	public void incrementAll(Counter<K> other) {
		for (Map.Entry<K, Double> e : other.counts.entrySet())
			incrementCount(e.getKey(), e.getValue());
	}

	/** Each occurrence in keys adds by, so duplicates count several times. */
	public void incrementAll(Collection<? extends K> keys, double by) {
		for (K key : keys)
			incrementCount(key, by);
	}

	public Set<K> keySet() {
		return counts.keySet();
	}

	public double totalCount() {
		double sum = 0.0;
		for (double c : counts.values())
			sum += c;
		return sum;
	}

	/** Divides every count by the total, so the counts sum to 1. */
	public void normalize() {
		double total = totalCount();
		for (Map.Entry<K, Double> e : counts.entrySet())
			e.setValue(e.getValue() / total);
	}

	/** The key with the largest count, null when empty. */
	public K argMax() {
		K best = null;
		for (Map.Entry<K, Double> e : counts.entrySet())
			if (best == null || e.getValue() > counts.get(best))
				best = e.getKey();
		return best;
	}

	public double max() {
		return getCount(argMax());
	}

	@Override
	public Iterator<K> iterator() {
		return counts.keySet().iterator();
	}

	/** The maxEntries largest entries, by decreasing count. */
	public String toString(int maxEntries) {
		List<Map.Entry<K, Double>> entries = new ArrayList<Map.Entry<K, Double>>(counts.entrySet());
		Collections.sort(entries, (a, b) -> Double.compare(b.getValue(), a.getValue()));
		StringBuilder result = new StringBuilder("[");
		for (int i = 0; i < entries.size() && i < maxEntries; i++)
			result.append(i == 0 ? "" : ", ").append(entries.get(i).getKey()).append(" : ").append(entries.get(i).getValue());
		if (entries.size() > maxEntries)
			result.append(", ...");
		return result.append("]").toString();
	}

	@Override
	public String toString() {
		return toString(counts.size());
	}
}
