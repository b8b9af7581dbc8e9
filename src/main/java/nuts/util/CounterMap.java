package nuts.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A map from K to a Counter over V: row k holds the counts of the pairs (k, v). */
public class CounterMap<K, V> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<K, Counter<V>> rows = new LinkedHashMap<K, Counter<V>>();

	/** The live row of k, created and stored if missing. */
	public Counter<V> getCounter(K k) {
		Counter<V> row = rows.get(k);
		if (row == null) {
			row = new Counter<V>();
			rows.put(k, row);
		}
		return row;
	}

	public double getCount(K k, V v) {
		Counter<V> row = rows.get(k);
		return row == null ? 0.0 : row.getCount(v);
	}

	public void setCount(K k, V v, double value) {
		getCounter(k).setCount(v, value);
	}

	public void incrementCount(K k, V v, double by) {
		getCounter(k).incrementCount(v, by);
	}

	public void incrementAll(CounterMap<K, V> other) {
		for (Map.Entry<K, Counter<V>> e : other.rows.entrySet())
			getCounter(e.getKey()).incrementAll(e.getValue());
	}

	public Set<K> keySet() {
		return rows.keySet();
	}

	/** Normalizes each row, giving conditional distributions P(v|k). */
	public void normalize() {
		for (Counter<V> row : rows.values())
			row.normalize();
	}

	@Override
	public String toString() {
		return rows.toString();
	}
}
