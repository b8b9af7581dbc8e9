package nuts.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CollUtils {
	private CollUtils() {}

	public static <T> ArrayList<T> list() {
		return new ArrayList<T>();
	}

	/** A mutable copy. */
	public static <T> ArrayList<T> list(Collection<? extends T> c) {
		return new ArrayList<T>(c);
	}

	public static <K, V> Map<K, V> map() {
		return new HashMap<K, V>();
	}

	public static <T> Set<T> set() {
		return new HashSet<T>();
	}

	/** A mutable copy. */
	public static <T> Set<T> set(Collection<? extends T> c) {
		return new HashSet<T>(c);
	}

	public static <T> Set<T> union(Collection<? extends T> a, Collection<? extends T> b) {
		Set<T> result = new HashSet<T>(a);
		result.addAll(b);
		return result;
	}

	public static <T> Set<T> inter(Collection<? extends T> a, Collection<? extends T> b) {
		Set<T> result = new HashSet<T>(a);
		result.retainAll(b);
		return result;
	}

	/** m.get(key); if the key is absent, dflt is stored under it and returned. */
	public static <K, V> V getNoNull(Map<K, V> m, K key, V dflt) {
		if (!m.containsKey(key))
			m.put(key, dflt);
		return m.get(key);
	}

	/** The set stored at key, an empty one created and stored if there is none. */
	public static <K, V> Set<V> getNoNullSet(Map<K, Set<V>> m, K key) {
		return getNoNull(m, key, new HashSet<V>());
	}

	/** An immutable copy. */
	public static <T> List<T> archive(List<? extends T> l) {
		return Collections.unmodifiableList(new ArrayList<T>(l));
	}
}
