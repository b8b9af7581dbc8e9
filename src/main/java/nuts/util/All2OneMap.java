package nuts.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/**
 * A map giving the same value for every key. Its key set holds the one representative key (null when
 * built from a value only).
 */
public class All2OneMap<K, V> extends AbstractMap<K, V> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final K representativeKey;
	private final V value;

	public All2OneMap(K representativeKey, V value) {
		this.representativeKey = representativeKey;
		this.value = value;
	}

	public All2OneMap(V value) {
		this(null, value);
	}

	@Override
	public V get(Object key) {
		return value;
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return Collections.<Entry<K, V>>singleton(new SimpleImmutableEntry<K, V>(representativeKey, value));
	}
}
